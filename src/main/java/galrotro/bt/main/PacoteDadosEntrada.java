package galrotro.bt.main;

import galrotro.bt.Util;

/**
 * Pacote recebido do Motoscan: [101, comando, valores..., checksum], em que o checksum é a soma
 * dos bytes anteriores módulo 256. Os bytes são lidos sem sinal (0..255).
 */
abstract class PacoteDadosEntrada {

    private final byte[] bytes;

    PacoteDadosEntrada(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getComando() {
        return Util.oneByteToInt8(bytes[1]);
    }

    /**
     * Os valores entre o comando e o checksum.
     */
    public int[] getDadosInt() {
        int[] dados = new int[bytes.length - 3];
        for (int i = 0; i < dados.length; i++) {
            dados[i] = Util.oneByteToInt8(bytes[i + 2]);
        }
        return dados;
    }

    public boolean isConferenciaOk() {
        return Util.oneByteToInt8(bytes[bytes.length - 1]) == PacoteDadosSaida.checksum(bytes, bytes.length - 1);
    }
}
