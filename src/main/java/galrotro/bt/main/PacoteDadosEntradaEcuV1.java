/*
 * Incoming ECU packet; all parsing and checks come from PacoteDadosEntrada.
 */
package galrotro.bt.main;

class PacoteDadosEntradaEcuV1 extends PacoteDadosEntrada {

    PacoteDadosEntradaEcuV1(byte[] bytes) {
        super(bytes);
    }
}
