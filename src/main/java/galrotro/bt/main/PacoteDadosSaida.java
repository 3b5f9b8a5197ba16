package galrotro.bt.main;

import galrotro.bt.Util;

/**
 * Pacote enviado ao Motoscan: [comando, dados..., checksum], em que o checksum é a soma dos bytes
 * anteriores módulo 256.
 */
abstract class PacoteDadosSaida {

    private final byte[] pacote;

    PacoteDadosSaida(int comando, byte[] dados) {
        int tamanho = (dados == null) ? 0 : dados.length;
        pacote = new byte[tamanho + 2];
        pacote[0] = Util.int8ToOneByte(comando);
        for (int i = 0; i < tamanho; i++) {
            pacote[i + 1] = dados[i];
        }
        pacote[tamanho + 1] = Util.int8ToOneByte(checksum(pacote, tamanho + 1));
    }

    public byte[] getPacoteSaidaBytes() {
        return pacote;
    }

    /**
     * Soma dos primeiros qtde bytes, sem sinal, módulo 256.
     */
    static int checksum(byte[] bytes, int qtde) {
        int soma = 0;
        for (int i = 0; i < qtde; i++) {
            soma += Util.oneByteToInt8(bytes[i]);
        }
        return soma % 256;
    }
}
