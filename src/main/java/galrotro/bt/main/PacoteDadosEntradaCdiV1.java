/*
 * Incoming CDI packet; all parsing and checks come from PacoteDadosEntrada.
 */
package galrotro.bt.main;

class PacoteDadosEntradaCdiV1 extends PacoteDadosEntrada {

    PacoteDadosEntradaCdiV1(byte[] bytes) {
        super(bytes);
    }
}
