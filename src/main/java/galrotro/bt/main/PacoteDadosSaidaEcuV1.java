/*
 * Outgoing ECU packet carrying a byte array, built by PacoteDadosSaida.
 */
package galrotro.bt.main;

class PacoteDadosSaidaEcuV1 extends PacoteDadosSaida {

    PacoteDadosSaidaEcuV1(int comando, byte[] dados) {
        super(comando, dados);
    }
}
