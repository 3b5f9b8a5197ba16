package galrotro.bt.main;

import galrotro.bt.Util;

/**
 * [comando, dado, checksum]; um pedido sem dado leva -1 (byte 255).
 */
class PacoteDadosSaidaCdiV1 extends PacoteDadosSaida {

    PacoteDadosSaidaCdiV1(int comando, int dado) {
        super(comando, new byte[]{Util.int8ToOneByte(dado)});
    }
}
