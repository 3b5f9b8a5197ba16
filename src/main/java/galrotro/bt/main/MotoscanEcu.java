/*
 * Talks to the ECU model by reusing its parent's CDI flow and replacing only the transfer of the
 * whole programming and its byte layout. A read sends command 0x00 with -1 and decodes the raw
 * reply from byte 0. A write encodes DadosMotoscan with dadosMotoscanToByteArray, sends it under
 * command 0x64, checks a short reply, then decodes the same bytes into dadosRecebidos. Both
 * directions go through trocarPacote, which turns any failure into MotoscanComunicacaoException.
 */
package galrotro.bt.main;

import android.content.Context;

import galrotro.bt.ComunicacaoBluetooth;
import galrotro.bt.Globais;
import galrotro.bt.R;
import galrotro.bt.Util;
import galrotro.bt.exceptions.MotoscanComunicacaoException;

/**
 * Motoscan ECU: monitoramento e reset como no CDI, mas a programação inteira vai e volta num só
 * pacote, um valor por byte, nesta ordem: RPM máximo / 60, RPM de corte / 60, tipo de corte,
 * carburação de curto prazo, modelo da moto, as 29 posições do avanço e as 29 do tempo de injeção.
 */
class MotoscanEcu extends MotoscanCdi {

    /**
     * Value the ECU puts in the first data byte of the write reply when it accepts the
     * programming.
     */
    private static final int CMD_MOTOSCAN_RESPONDE_OK = 0x01;
    private static final int CMD_APP_SOLICITAR_TODOS_DADOS = 0x00;
    private static final int CMD_APP_GRAVAR_TODOS_DADOS = 0x64;
    private static final int MULT_RPM = Globais.CDI_RPM_MULTIPLICADOR_ESCALA_MENOR;
    /**
     * Indexes 0 to 4 hold the single values and the advance table starts at 5; the injection table
     * follows right after it, so both tables share the length AVANCO_ECU_TAMANHO.
     */
    private static final int POS_AVANCO = 5;
    private static final int POS_TEMPO_INJECAO = POS_AVANCO + DadosMotoscan.AVANCO_ECU_TAMANHO;

    MotoscanEcu(Context contextoAtual, ComunicacaoBluetooth comunicacaoBt, int versaoHpi,
                ApiMotoscanListener listener) throws MotoscanComunicacaoException {
        super(contextoAtual, comunicacaoBt, versaoHpi, listener);
    }

    @Override
    public Boolean isMotoscanCdi() {
        return false;
    }

    @Override
    protected void receberTodaProgramacaoCdi() throws MotoscanComunicacaoException {
        // Stale bytes in the input buffer are dropped first, so the reply is read from its start.
        comunicacaoBt.limparBufferEntrada();
        byte[] programacao = trocarPacote(gerarPacoteSaida(CMD_APP_SOLICITAR_TODOS_DADOS, -1),
                Globais.ECU_TAMANHO_PACOTE_REC_PROG, Globais.CDI_TIMEOUT_RECEBER_TODA_PROG);
        // The reply bytes are decoded from index 0, in the same layout that
        // dadosMotoscanToByteArray writes.
        lerProgramacao(programacao, dadosRecebidos);
    }

    @Override
    protected void enviarTodaProgramacaoCdi(DadosMotoscan dadosAenviar) throws MotoscanComunicacaoException {
        byte[] programacao = dadosMotoscanToByteArray(dadosAenviar);
        PacoteDadosEntrada resposta = processarPacoteRecebido(trocarPacote(
                gerarPacoteSaida(CMD_APP_GRAVAR_TODOS_DADOS, programacao),
                Globais.ECU_TAMANHO_PACOTE_RESPOSTA_CURTA, Globais.CDI_TIMEOUT_ALTERAR_PARAM));
        // The write counts as accepted only if the reply echoes command 0x64, its checksum matches
        // and its first data value is CMD_MOTOSCAN_RESPONDE_OK; in any other case it throws before
        // dadosRecebidos is touched.
        if (resposta.getComando() != CMD_APP_GRAVAR_TODOS_DADOS || !resposta.isConferenciaOk()
                || resposta.getDadosInt()[0] != CMD_MOTOSCAN_RESPONDE_OK) {
            throw new MotoscanComunicacaoException(contexto.getString(R.string.erroEnviarProg));
        }
        // Decoding the bytes that were sent, rather than copying dadosAenviar, makes
        // dadosRecebidos hold exactly what the ECU stores, RPM truncation included.
        lerProgramacao(programacao, dadosRecebidos);
    }

    @Override
    public byte[] dadosMotoscanToByteArray(DadosMotoscan dados) {
        byte[] programacao = new byte[Globais.ECU_TAMANHO_PACOTE_REC_PROG];
        // Integer division drops the remainder, so an RPM that is not a multiple of MULT_RPM comes
        // back rounded down after lerProgramacao multiplies it again.
        programacao[0] = Util.int8ToOneByte(dados.motor.getRpmMaximo() / MULT_RPM);
        programacao[1] = Util.int8ToOneByte(dados.motor.getRpmCorte() / MULT_RPM);
        programacao[2] = Util.int8ToOneByte(dados.motor.getTipoCorte());
        programacao[3] = Util.int8ToOneByte(dados.avancado.getCarburacaoCurtoPrazoInt8());
        programacao[4] = Util.int8ToOneByte(dados.avancado.getModeloMoto());
        int[] avanco = dados.avancado.getAvancoEcuInt8();
        int[] tempoInjecao = dados.avancado.getTempoInjecaoEcuInt8();
        for (int i = 0; i < DadosMotoscan.AVANCO_ECU_TAMANHO; i++) {
            programacao[POS_AVANCO + i] = Util.int8ToOneByte(avanco[i]);
            programacao[POS_TEMPO_INJECAO + i] = Util.int8ToOneByte(tempoInjecao[i]);
        }
        return programacao;
    }

    /**
     * Inverse of dadosMotoscanToByteArray: it reads the same positions and multiplies the two RPM
     * bytes back by MULT_RPM.
     */
    private static void lerProgramacao(byte[] programacao, DadosMotoscan dados) {
        dados.motor.setRpmMaximo(Util.oneByteToInt8(programacao[0]) * MULT_RPM);
        dados.motor.setRpmCorte(Util.oneByteToInt8(programacao[1]) * MULT_RPM);
        dados.motor.setTipoCorte(Util.oneByteToInt8(programacao[2]));
        dados.avancado.setCarburacaoCurtoPrazoInt8(Util.oneByteToInt8(programacao[3]));
        dados.avancado.setModeloMoto(Util.oneByteToInt8(programacao[4]));
        for (int i = 0; i < DadosMotoscan.AVANCO_ECU_TAMANHO; i++) {
            dados.avancado.setAvancoEcuInt8PorIndex(i, Util.oneByteToInt8(programacao[POS_AVANCO + i]));
            dados.avancado.setTempoInjecaoEcuInt8PorIndex(i, Util.oneByteToInt8(programacao[POS_TEMPO_INJECAO + i]));
        }
    }

    /**
     * Envia o pacote e espera a resposta do tamanho dado; qualquer falha vira erro de comunicação.
     */
    private byte[] trocarPacote(PacoteDadosSaida pacote, int tamanhoResposta, int timeOut) throws MotoscanComunicacaoException {
        try {
            comunicacaoBt.enviarComando(pacote.getPacoteSaidaBytes());
            return comunicacaoBt.receberRespostaComando(tamanhoResposta, true, timeOut);
        } catch (Exception e) {
            throw new MotoscanComunicacaoException(contexto.getString(R.string.erroComunicacaoMotoscan));
        }
    }
}
