package galrotro.bt.main;

import android.content.Context;
import android.os.Bundle;

import galrotro.bt.ComunicacaoBluetooth;
import galrotro.bt.Globais;
import galrotro.bt.R;
import galrotro.bt.exceptions.MotoscanComunicacaoException;
import galrotro.bt.exceptions.MotoscanEnviarProgramacaoException;
import galrotro.bt.exceptions.MotoscanMonitorException;
import galrotro.bt.exceptions.MotoscanReceberProgramacaoException;

class MotoscanCdi extends Motoscan {

    // Parâmetros
    private static final int CMD_MOTOSCAN_RESPONDE_OK = 0x01;
    private static final int CMD_APP_SOLICITAR_TODOS_DADOS = 0x00;
    private static final int CMD_APP_SOLICITAR_BATERIA_ATUAL = 0x01;
    private static final int CMD_APP_SOLICITAR_VERSAO_HPI = 0x02;
    private static final int CMD_APP_SOLICITAR_RPM_MAXIMO = 0x03;
    private static final int CMD_APP_SOLICITAR_RPM_CORTE = 0x04;
    private static final int CMD_APP_SOLICITAR_TIPO_CORTE = 0x05;
    private static final int CMD_APP_SOLICITAR_VOLANTE = 0x06;
    private static final int CMD_APP_SOLICITAR_AVANCO = 0x07;
    private static final int CMD_APP_SOLICITAR_POTENCIA_FAISCA = 0x08;
    private static final int CMD_APP_ALTERAR_RPM_MAX = 0x67;
    private static final int CMD_APP_ALTERAR_RPM_CORTE = 0x68;
    private static final int CMD_APP_ALTERAR_TIPO_CORTE = 0x69;
    private static final int CMD_APP_ALTERAR_VOLANTE = 0x6A;
    private static final int CMD_APP_ALTERAR_AVANCO = 0x6B;
    private static final int CMD_APP_ALTERAR_POTENCIA_FAISCA = 0x6C;
    private static final int CMD_APP_RESET_PROGRAMACAO = 0xC7;

    MotoscanCdi(
            Context contextoAtual,
            ComunicacaoBluetooth comunicacaoBt,
            int versaoHpi,
            ApiMotoscanListener listener) throws MotoscanComunicacaoException {
        super(contextoAtual, comunicacaoBt, versaoHpi, listener);
    }

    @Override
    public void enviarProgramacao(final DadosMotoscan programacoes) {
        // Runs on its own thread and holds the comunicacaoBt lock for the whole write. This keeps
        // monitoring, reading and reset exchanges from interleaving with it.
        Thread cmdThread = new Thread(new Runnable() {
            public void run() {
                synchronized (comunicacaoBt) {
                    try {
                        mHandler.obtainMessage(MSG_MOTOSCAN_BEFORE_ENVIAR_PROG).sendToTarget();
                        try {
                            enviarTodaProgramacaoCdi(programacoes);
                        } catch (MotoscanComunicacaoException e) {
                            // One retry on failure. Fields already confirmed before the failure
                            // were copied into dadosRecebidos, so the retry only resends fields
                            // that still differ. A second failure falls through to the outer catch
                            // and reports erroEnviarProg.
                            enviarTodaProgramacaoCdi(programacoes);
                        }
                        mHandler.obtainMessage(MSG_MOTOSCAN_PROG_GRAVADA).sendToTarget();
                    } catch (MotoscanComunicacaoException e) {
                        MotoscanEnviarProgramacaoException erro = new MotoscanEnviarProgramacaoException(contexto.getString(R.string.erroEnviarProg));
                        mHandler.obtainMessage(MSG_MOTOSCAN_ERROR, erro).sendToTarget();
                    }
                }
            }
        });
        cmdThread.start();
    }

    /**
     * Envia ao CDI apenas os campos da programação que diferem dos dados
     * recebidos, atualizando ambos com o valor confirmado pelo CDI.
     *
     * @param dadosAenviar
     * @throws MotoscanComunicacaoException
     */
    protected void enviarTodaProgramacaoCdi(final DadosMotoscan dadosAenviar) throws MotoscanComunicacaoException {

        // The CDI stores RPM in units of 60. For example, 8000 rpm is sent as 133, and a confirmed
        // 133 is stored back as 7980. So both objects hold the rounded value after the write, not
        // what the caller asked for.
        final int multiplicacao = Globais.CDI_RPM_MULTIPLICADOR_ESCALA_MENOR;
        final int timeOutGrande = Globais.CDI_TIMEOUT_ALTERAR_PARAM;
        int rpm;
        int resposta;
        if (dadosAenviar.motor.getRpmMaximo() != dadosRecebidos.motor.getRpmMaximo()) {
            rpm = dadosAenviar.motor.getRpmMaximo() / multiplicacao;
            resposta = ajustarDadoCdi(CMD_APP_ALTERAR_RPM_MAX, CMD_APP_SOLICITAR_RPM_MAXIMO, rpm, timeOutGrande);
            dadosRecebidos.motor.setRpmMaximo(resposta * multiplicacao);
            dadosAenviar.motor.setRpmMaximo(resposta * multiplicacao);
        }

        if (dadosAenviar.motor.getRpmCorte() != dadosRecebidos.motor.getRpmCorte()) {
            rpm = dadosAenviar.motor.getRpmCorte() / multiplicacao;
            resposta = ajustarDadoCdi(CMD_APP_ALTERAR_RPM_CORTE, CMD_APP_SOLICITAR_RPM_CORTE, rpm, timeOutGrande);
            dadosRecebidos.motor.setRpmCorte(resposta * multiplicacao);
            dadosAenviar.motor.setRpmCorte(resposta * multiplicacao);
        }

        if (dadosAenviar.motor.getTipoCorte() != dadosRecebidos.motor.getTipoCorte()) {
            resposta = ajustarDadoCdi(CMD_APP_ALTERAR_TIPO_CORTE, CMD_APP_SOLICITAR_TIPO_CORTE, dadosAenviar.motor.getTipoCorte(), timeOutGrande);
            dadosRecebidos.motor.setTipoCorte(resposta);
            dadosAenviar.motor.setTipoCorte(resposta);
        }

        if (dadosAenviar.avancado.getVolante() != dadosRecebidos.avancado.getVolante()) {
            resposta = ajustarDadoCdi(CMD_APP_ALTERAR_VOLANTE, CMD_APP_SOLICITAR_VOLANTE, dadosAenviar.avancado.getVolante(), timeOutGrande);
            dadosRecebidos.avancado.setVolante(resposta);
            dadosAenviar.avancado.setVolante(resposta);
        }

        if (dadosAenviar.avancado.getPotenciaFaisca() != dadosRecebidos.avancado.getPotenciaFaisca()) {
            resposta = ajustarDadoCdi(CMD_APP_ALTERAR_POTENCIA_FAISCA, CMD_APP_SOLICITAR_POTENCIA_FAISCA, dadosAenviar.avancado.getPotenciaFaisca(), timeOutGrande);
            dadosRecebidos.avancado.setPotenciaFaisca(resposta);
            dadosAenviar.avancado.setPotenciaFaisca(resposta);
        }

        // The change is detected with getAvancoCdi, but the value sent and stored back uses the
        // int8 form.
        if (dadosAenviar.avancado.getAvancoCdi() != dadosRecebidos.avancado.getAvancoCdi()) {
            resposta = ajustarDadoCdi(CMD_APP_ALTERAR_AVANCO, CMD_APP_SOLICITAR_AVANCO, dadosAenviar.avancado.getAvancoCdiInt8(), timeOutGrande);
            dadosRecebidos.avancado.setAvancoCdiInt8(resposta);
            dadosAenviar.avancado.setAvancoCdiInt8(resposta);
        }

    }

    /**
     * Writes one value and expects a 5-byte reply. The reply's command must equal the matching
     * request command (for example, a write with 0x67 expects 0x03 back), and its first value must
     * be within ±1 of what was sent. Anything else throws.
     */
    private int ajustarDadoCdi(int cmdEnviar, int cmdReceber, int valorEnviar, int timeOutEnviar) throws MotoscanComunicacaoException {
        byte[] respostaBytes = enviarEreceberMotoscanCdi(cmdEnviar, valorEnviar, true, timeOutEnviar, Globais.CDI_TAMANHO_PACOTE_DADO_GRAVADO);
        PacoteDadosEntrada resposta = processarPacoteRecebido(respostaBytes);
        int valorResposta = resposta.getDadosInt()[0];
        if (((valorResposta == valorEnviar) || (valorResposta == valorEnviar + 1) || (valorResposta == valorEnviar - 1))) {
            if (resposta.getComando() == cmdReceber) {
                return valorResposta;
            }
        }
        throw new MotoscanComunicacaoException(this.contexto.getString(R.string.erroEnviarProg));
    }


    /*** MONITORAMENTO *************************************************************** ****/
    @Override
    public void iniciarThreadMonitor() {
        // The error counter restarts only here. A successful read does not reset it, so the limit
        // of 500 counts every failure since monitoring began.
        monitor_erros_comunicacao = 0;
        final Globais globais = Globais.getInstance();
        final int tempoEntreComandos = globais.MONITOR_TEMPO_ENTRE_COMANDOS;
        monitorThread = new Thread(new Runnable() {
            public void run() {
                // The loop holds the comunicacaoBt lock only for one exchange and releases it
                // during the sleep, which gives other commands a turn between polls.
                monitorandoRpm = true;
                while (monitorandoRpm) {
                    Bundle b = new Bundle();
                    synchronized (comunicacaoBt) {
                        try {
                            receberDadosMonitoramento();
                            int rpm = dadosRecebidos.escaner.getRpm();
                            float bateria = dadosRecebidos.escaner.getBateria();
                            b.putString("BATERIA", "" + bateria);
                            b.putString("RPM", "" + rpm);
                            mHandler.obtainMessage(MSG_MOTOSCAN_MONITOR_MESSAGE, b).sendToTarget();
                        } catch (MotoscanComunicacaoException e) {
                            monitor_erros_comunicacao++;
                            if (monitor_erros_comunicacao >= Globais.MONITOR_MAX_ERROS) {
                                MotoscanMonitorException erro = new MotoscanMonitorException(contexto.getString(R.string.erroMonParadoExcessoErros), true);
                                mHandler.obtainMessage(MSG_MOTOSCAN_ERROR, erro).sendToTarget();
                                // Ends the loop after reporting. The error is built with true as
                                // its second argument.
                                monitorandoRpm = false;
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                    try {
                        Thread.sleep(tempoEntreComandos);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        monitorThread.start();
    }

    /*** RECEPÇÃO DE DADOS A PARTIR DO MOTOSCAN *************************************** ******/
    public void receberProgramacao() {
        // Runs synchronously on the caller's thread. When called from the constructor, it blocks
        // construction for up to the 8 s reply timeout.
        synchronized (comunicacaoBt) {
            try {
                mHandler.obtainMessage(MSG_MOTOSCAN_BEFORE_RECEB_PROG).sendToTarget();
                receberTodaProgramacaoCdi();
                Globais.addLog("Programação recebida OK.");
                mHandler.obtainMessage(MSG_MOTOSCAN_PROG_RECEBIDA, dadosRecebidos).sendToTarget();
            } catch (Exception e) {
                MotoscanReceberProgramacaoException erro = new MotoscanReceberProgramacaoException(contexto.getString(R.string.erroReceberProg));
                mHandler.obtainMessage(MSG_MOTOSCAN_ERROR, erro).sendToTarget();
            }
        }
    }

    /**
     * Faz monitoramento de bateria e rpm com dados do cdi
     *
     * @throws MotoscanComunicacaoException
     * @throws InterruptedException
     */
    private void receberDadosMonitoramento() throws MotoscanComunicacaoException,
            InterruptedException {
        int respostaLen = Globais.CDI_TAMANHO_PACOTE_DADO_SOLICITADO;
        // The reply is 5 bytes with a 500 ms timeout. resp[0] is the raw battery reading and
        // resp[1] is RPM in units of 60, e.g. 140 gives 8400 rpm.
        int[] resp = solicitarDadosCdi(CMD_APP_SOLICITAR_BATERIA_ATUAL, respostaLen, true, Globais.CDI_TIMEOUT_MONITOR);
        int batInt = resp[0];
        int rpm = resp[1];
        rpm = rpm * Globais.CDI_RPM_MULTIPLICADOR_ESCALA_MENOR;
        dadosRecebidos.escaner.setRpm(rpm);
        float bateria = bateriaIntParaFloatCdi(batInt);
        dadosRecebidos.escaner.setBateria(Math.abs(bateria));
    }

    /**
     * Converte um inteiro com leitura da bateria do Motoscan CDI e converte aplicando-se uma fórmula
     * para que convertendo para float seja possível mostrar o valor em volts resultante.
     *
     * @param bateriaCdi Inteiro obtido do CDI representando o valor de leitura da bateria.
     * @return O float representando o valor em volts calculado da bateria.
     */
    private float bateriaIntParaFloatCdi(int bateriaCdi) {
        // Divides the raw reading by 8.1, e.g. 100 gives about 12.35 V. Negative results are made
        // positive.
        return Math.abs(bateriaCdi / Globais.BATERIA_CDI_ESCALA - Globais.BATERIA_CDI_MINIMO);
    }

    /**
     * Obtém todos os dados/variáveis da programação do cdi e os grava em dadosRecebidos
     *
     * @throws MotoscanComunicacaoException
     * @throws InterruptedException
     */
    protected void receberTodaProgramacaoCdi() throws MotoscanComunicacaoException, InterruptedException {
        int mult = Globais.CDI_RPM_MULTIPLICADOR_ESCALA_MENOR;
        try {
            // Clears the input buffer first, so leftover bytes from an earlier exchange are not
            // read as this 12-byte reply.
            comunicacaoBt.limparBufferEntrada();
            // The full-data reply is read by index. Position 2 is not used, and positions 3 and 4
            // are RPM in units of 60.
            int[] dados = solicitarDadosCdi(CMD_APP_SOLICITAR_TODOS_DADOS, Globais.CDI_TAMANHO_PACOTE_REC_PROG, true, Globais.CDI_TIMEOUT_RECEBER_TODA_PROG);
            dadosRecebidos.escaner.setRpm(dados[0]);
            dadosRecebidos.escaner.setBateria(bateriaIntParaFloatCdi(dados[1]));
            int rpmMax = dados[3] * mult;
            dadosRecebidos.motor.setRpmMaximo(rpmMax);
            int rpmCorte = dados[4] * mult;
            dadosRecebidos.motor.setRpmCorte(rpmCorte);
            dadosRecebidos.motor.setTipoCorte(dados[5]);
            dadosRecebidos.avancado.setVolante(dados[6]);
            dadosRecebidos.avancado.setAvancoCdiInt8(dados[7]);
            dadosRecebidos.avancado.setPotenciaFaisca(dados[8]);
        } catch (Exception e) {
            throw new MotoscanComunicacaoException(contexto.getString(R.string.erroReceberProg));
        }
    }

    /**
     * Solicita dados do Motoscan de acordo com o comando informado.
     *
     * @param cmdSolicitar          Comando a solicitar ao Motoscan (Constante)
     * @param tamanhoPacoteResposta Tamanho da resposta em BYTES esperada a receber
     * @param zeroAceito            Especificar true para aceitar opcionalmente o valor 0 no retorno
     * @param timeOutMs
     * @return array de valores recebidos
     * @throws MotoscanComunicacaoException
     */
    private int[] solicitarDadosCdi(int cmdSolicitar, int tamanhoPacoteResposta, Boolean zeroAceito, int timeOutMs)
            throws MotoscanComunicacaoException {
        try {
            byte[] respostaBytes = enviarEreceberMotoscanCdi(cmdSolicitar, -1, true, timeOutMs, tamanhoPacoteResposta);
            PacoteDadosEntrada pacoteResposta = processarPacoteRecebido(respostaBytes);
            // Every failure, including this command/checksum check, leaves the method wrapped with
            // the generic communication-error message.
            if (pacoteResposta.getComando() != cmdSolicitar || !pacoteResposta.isConferenciaOk()) {
                throw new MotoscanComunicacaoException(this.contexto.getString(R.string.erroReceberProg));
            }
            return pacoteResposta.getDadosInt();
        } catch (Exception e) {
            throw new MotoscanComunicacaoException(this.contexto.getString(R.string.erroComunicacaoMotoscan));
        }
    }

    /**
     * @param tamanhoPacoteResposta Tamanho do pacote esperado de retorno
     * @param timeOutRespostaMs     Tempo em milissegundos para espera de resposta
     * @return Os dados recebidos. Deve-se processar o objeto do tipo
     * PacoteDadosEntrada. No mesmo objeto tem o comando (1 byte) do retorno e os dados
     * (n bytes).
     * @throws MotoscanComunicacaoException
     */
    private byte[] receberRespostaCdi(int tamanhoPacoteResposta, int timeOutRespostaMs)
            throws MotoscanComunicacaoException {
        // tentar receber resposta
        long inicio = System.currentTimeMillis();
        long tempoAtual = 0;
        // tempoAtual starts at 0, so at least one attempt is always made. Any exception is retried
        // until timeOutRespostaMs has passed since the start.
        while ((tempoAtual - inicio) < timeOutRespostaMs) {
            try {
                return comunicacaoBt.receberRespostaComando(tamanhoPacoteResposta, true, timeOutRespostaMs);
            } catch (Exception e) {
                // tentar novamente até esgotar o tempo
            }
            tempoAtual = System.currentTimeMillis();
        }
        throw new MotoscanComunicacaoException(this.contexto.getString(R.string.erroTimeout));
    }

    /**
     * Envia um comando e, se solicitado, aguarda a resposta.
     *
     * @param comandoEnviar       Comando em byte a enviar ao Motoscan
     * @param esperarResposta     true para esperar resposta do Motoscan
     * @param timeoutRespostaMs   Tempo máximo de espera para repostas. Se não houver,
     *                            lançará exceção.
     * @param tamanhoPacoteResposta Tamanho da resposta ESPERADA. Deve ser exato, e deve ser a
     *                            quantidade de bytes, logo, se o retorno for de 4 bytes, deve ser
     *                            declarado como 4 e não como 1. Ou seja, deve refletir o tamanho
     *                            de bytes exatos de retorno.
     * @return a resposta recebida em byte[]
     * @throws MotoscanComunicacaoException Erro na comunicação
     */
    private byte[] enviarEreceberMotoscanCdi(
            int comandoEnviar,
            int dadoAenviar,
            Boolean esperarResposta,
            int timeoutRespostaMs,
            int tamanhoPacoteResposta) throws MotoscanComunicacaoException {

        // Any failure, including a null packet from gerarPacoteSaida, is rethrown as
        // MotoscanComunicacaoException with the generic communication message.
        try {
            // Gerar Packet de envio
            PacoteDadosSaida pacoteSaida = gerarPacoteSaida(comandoEnviar, dadoAenviar);
            byte[] cmdBytes = pacoteSaida.getPacoteSaidaBytes();
            if (cmdBytes == null) {
                throw new MotoscanComunicacaoException(this.contexto.getString(R.string.erroEnviarCmd));
            }
            // Enviar dados e receber resposta se solicitado.
            comunicacaoBt.enviarComando(cmdBytes);
            return (esperarResposta) ? receberRespostaCdi(tamanhoPacoteResposta, timeoutRespostaMs) : null;
        } catch (Exception e) {
            throw new MotoscanComunicacaoException(this.contexto.getString(R.string.erroComunicacaoMotoscan));
        }
    }

    @Override
    public byte[] dadosMotoscanToByteArray(DadosMotoscan programacao) {
        // Returns null for the CDI.
        return null;    // Não aplicável ao CDI
    }

    @Override
    protected void solicitarModeloVersao() {
    }

    @Override
    void resetarProgramacao() {
        Thread cmdThread = new Thread(new Runnable() {
            public void run() {
                Bundle b = new Bundle();
                synchronized (comunicacaoBt) {
                    try {
                        // The reset counts as done only when the first returned value equals
                        // CMD_MOTOSCAN_RESPONDE_OK (0x01). Any other value, or any exception,
                        // reports erroReset.
                        int retorno = solicitarDadosCdi(CMD_APP_RESET_PROGRAMACAO, Globais.CDI_TAMANHO_PACOTE_DADO_SOLICITADO, false, Globais.BT_TIMEOUT_DEFAULT)[0];
                        if (retorno != CMD_MOTOSCAN_RESPONDE_OK) {
                            MotoscanEnviarProgramacaoException erro = new MotoscanEnviarProgramacaoException(contexto.getString(R.string.erroReset));
                            mHandler.obtainMessage(MSG_MOTOSCAN_ERROR, erro).sendToTarget();
                        } else {
                            mHandler.obtainMessage(MSG_MOTOSCAN_PROG_RESETADA).sendToTarget();
                        }
                    } catch (Exception e) {
                        MotoscanEnviarProgramacaoException erro = new MotoscanEnviarProgramacaoException(contexto.getString(R.string.erroReset));
                        mHandler.obtainMessage(MSG_MOTOSCAN_ERROR, erro).sendToTarget();
                    }
                }
            }
        });
        cmdThread.start();
    }
}
