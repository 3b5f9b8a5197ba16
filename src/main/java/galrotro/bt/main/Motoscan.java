/*
 * Base class for talking to a Motoscan device over a shared Bluetooth link. Subclasses read, write
 * and reset the programming and run the monitor loop; this class builds outgoing packets, parses
 * incoming ones and relays results to one listener. Worker threads do not call the listener
 * themselves: they post messages to MessagesHandler, which runs the matching callback on the
 * thread whose Looper the handler was bound to. Construction posts a connected message and then
 * reads the current programming at once. Monitoring is a start/stop pair driven by the
 * monitorandoRpm flag, which is shared with the subclass thread.
 */
package galrotro.bt.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import galrotro.bt.ComunicacaoBluetooth;
import galrotro.bt.R;
import galrotro.bt.Util;
import galrotro.bt.exceptions.MotoscanMonitorException;
import galrotro.bt.exceptions.RecursoInvalidoException;

/**
 * Classe de comunicação com a MotoScan
 *
 */
abstract class Motoscan {

    // Mensagens-ID para o Handler
    protected static final int MSG_MOTOSCAN_CONNECTED = 1;
    protected static final int MSG_MOTOSCAN_MONITOR_MESSAGE = 2;
    protected static final int MSG_MOTOSCAN_ERROR = 3;
    protected static final int MSG_MOTOSCAN_PROG_GRAVADA = 4;
    protected static final int MSG_MOTOSCAN_PROG_RECEBIDA = 5;
    protected static final int MSG_MOTOSCAN_COMANDO_INVALIDO = 6;
    protected static final int MSG_MOTOSCAN_BEFORE_ENVIAR_PROG = 7;
    protected static final int MSG_MOTOSCAN_PROG_RESETADA = 8;
    protected static final int MSG_MOTOSCAN_BEFORE_RECEB_PROG = 9;
    /**
     * Multiplied by 75 in pararMonitoramento, giving a 150 ms grace period for the monitor thread
     * to notice the cleared flag.
     */
    private static final int PARAM_TIMEOUT_INTERROMPER_THREAD = 2;

    /**
     * Static, so one error count is shared by every instance; the subclass resets it to 0 when a
     * monitor thread starts and stops monitoring once it reaches the maximum.
     */
    protected static int monitor_erros_comunicacao = 0;

    /**
     * Loop condition of the monitor thread. It is set here before the thread starts, and cleared
     * by pararMonitoramento or by the thread itself after too many errors.
     */
    protected Boolean monitorandoRpm = false;
    protected Thread monitorThread;
    protected ApiMotoscanListener mListener;
    protected MessagesHandler mHandler;
    protected int modelo;
    protected int versaoPrincipal;
    protected int versaoSecundaria;
    protected DadosMotoscan dadosRecebidos;

    /**
     * Objeto de comunicação bluetooth
     */
    protected final ComunicacaoBluetooth comunicacaoBt;

    /**
     * Classe de Acesso a recursos da API
     **/
    protected Context contexto;

    private int versaoHpi;

    Motoscan(Context contextoAtual,
             ComunicacaoBluetooth comunicacaoBt,
             int versaoHpi,
             ApiMotoscanListener listener) {

        setListener(listener);
        // The Handler is created on the constructing thread and bound to its Looper, so that
        // thread must have one, and every listener callback runs there.
        mHandler = new MessagesHandler(this);
        dadosRecebidos = new DadosMotoscan();
        this.contexto = contextoAtual;
        this.comunicacaoBt = comunicacaoBt;
        this.versaoHpi = versaoHpi;
        Bundle b = new Bundle();
        b.putInt("VERSAOHPI", versaoHpi);
        // Queued before receberProgramacao runs, so onConnected reaches the listener ahead of the
        // before-receive and received messages that call posts.
        mHandler.obtainMessage(MSG_MOTOSCAN_CONNECTED, b).sendToTarget();
        // Runs during the base constructor, before any subclass field initializers or constructor
        // body, so the subclass implementation may only use state set above.
        receberProgramacao();
    }

    public DadosMotoscan getDadosMotoscan() {
        return this.dadosRecebidos;
    }

    public String getNomeModelo(Context contexto) throws RecursoInvalidoException {
        Util util = new Util();
        try {
            // For example, modelo 3 looks up the string resource named modMotoscan3; a missing
            // resource is rethrown with the localized invalid-model message.
            return util.getRecursoString("modMotoscan" + modelo, contexto);
        } catch (RecursoInvalidoException e) {
            throw new RecursoInvalidoException(contexto.getString(R.string.erroModInvalido));
        }
    }

    public String getVersao() {
        // Plain concatenation with no padding, so 2 and 5 give "2.5" and 1 and 10 give "1.10".
        return versaoPrincipal + "." + versaoSecundaria;
    }

    /***** MÉTODOS DE MONITORAMENTO **************************************************** *******/

    /**
     * Pararoperação de monitoramento de RPM do Motoscan
     */
    public void pararMonitoramento() {
        if (monitorandoRpm) {
            monitorandoRpm = false;
            // dar tempo da thread finalizar
            try {
                // Gives the loop time to finish its current request and exit on its own before
                // resorting to interrupt; any exception during the sleep is ignored.
                Thread.sleep(PARAM_TIMEOUT_INTERROMPER_THREAD * 75);
            } catch (Exception e) {
            }
            // Interrupt only if the loop is still running after the grace period, for example
            // while blocked in a sleep.
            if (monitorThread.isAlive()) {
                monitorThread.interrupt();
            }
            // Discards bytes that arrived for the last monitor request, so they are not read as
            // the reply to the next command.
            comunicacaoBt.limparBufferEntrada();
        }
    }

    public void desconectar() throws MotoscanMonitorException {
        pararMonitoramento();
    }


    /*** METODOS ABSTRATIVOS **************************************************************/

    public abstract byte[] dadosMotoscanToByteArray(DadosMotoscan dados);

    /**
     * Inicia operação de monitoramento de RPM no Motoscan
     */
    public void iniciarMonitoramento() {
        // The flag is set before the thread starts, so a second call while monitoring does not
        // start another thread.
        if (!monitorandoRpm) {
            monitorandoRpm = true;
            iniciarThreadMonitor();
        }
    }

    /**
     * Enviar ao Motoscan a programação atual
     */
    abstract void enviarProgramacao(DadosMotoscan programacoes);

    /**
     * Receber programação atual
     */
    abstract void receberProgramacao();

    abstract void resetarProgramacao();

    public Boolean isMonitorando() {
        if (monitorandoRpm) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean isMotoscanCdi() {
        // Fixed at true here, so processarPacoteRecebido and both gerarPacoteSaida overloads pick
        // the CDI packet types unless a subclass overrides this.
        return true;
    }

    public float getVersaoHpi() {
        return versaoHpi;
    }

    protected abstract void iniciarThreadMonitor();

    abstract void solicitarModeloVersao();

    /**
     * Interpreta os bytes recebidos do Motoscan como pacote de entrada CDI ou ECU.
     *
     * @param bytesRecebido bytes recebidos do Motoscan
     * @return pacote de entrada correspondente ao tipo do Motoscan
     */
    protected final PacoteDadosEntrada processarPacoteRecebido(byte[] bytesRecebido) {
        return (isMotoscanCdi() == true) ? new PacoteDadosEntradaCdiV1(bytesRecebido) : new PacoteDadosEntradaEcuV1(bytesRecebido);
    }

    protected final PacoteDadosSaida gerarPacoteSaida(int comandoInt8, byte[] dados) {
        PacoteDadosSaida pacote;
        if (isMotoscanCdi()) {
            // A CDI packet carries one data value, so only the first byte is used; dados must hold
            // at least one byte on this path.
            int dadoInt8 = Util.oneByteToInt8(dados[0]);
            pacote = new PacoteDadosSaidaCdiV1(comandoInt8, dadoInt8);
        } else {
            pacote = new PacoteDadosSaidaEcuV1(comandoInt8, dados);
        }
        return pacote;
    }

    public final PacoteDadosSaida gerarPacoteSaida(int comandoInt8, int dadoAenviar) {
        PacoteDadosSaida pacote;
        if (isMotoscanCdi()) {
            pacote = new PacoteDadosSaidaCdiV1(comandoInt8, dadoAenviar);
        } else {
            // ECU packets take a byte array, so the single value is wrapped as a one-byte array.
            byte[] dados = new byte[]{Util.int8ToOneByte(dadoAenviar)};
            pacote = new PacoteDadosSaidaEcuV1(comandoInt8, dados);
        }
        return pacote;
    }


    public final PacoteDadosSaida gerarPacoteSaida(int comandoInt8) {
        // A command without data sends -1 as the CDI value or a null data array for ECU; the null
        // literal can only match the byte[] overload.
        return (isMotoscanCdi() == true) ? gerarPacoteSaida(comandoInt8, -1) : gerarPacoteSaida(comandoInt8, null);
    }

    /*** Listener para MENSAGENS DA API NAS CLASSES ANDROID ****/

    private void setListener(ApiMotoscanListener listener) {
        // Keeps the first listener given; later calls cannot replace it. The constructor is the
        // only caller.
        if (mListener == null) {
            mListener = listener;
        }
    }

    protected void onMotoscanProgramacaoGravada() {
        // Every on/before relay below checks for a missing listener, so a null listener just
        // discards events.
        if (mListener != null) {
            mListener.onProgramacaoGravada();
        }
    }

    protected void onMotoscanProgramacaoResetada() {
        if (mListener != null) {
            mListener.onProgramacaoResetada();
        }
    }

    protected void onMotoscanConnected(int versaoHpi) {
        if (mListener != null) {
            mListener.onConnected(versaoHpi);
        }
    }

    protected void onMotoscanError(Exception erro) {
        if (mListener != null) {
            mListener.onError(erro);
        }
    }

    protected void onMotoscanMonitorMessage(String valorBateria, String valorRpm) {
        if (mListener != null) {
            mListener.onMonitorMessage(valorBateria, valorRpm);
        }
    }

    protected void onMotoscanComandoInvalido(String mensagem) {
        if (mListener != null) {
            mListener.onComandoInvalido(mensagem);
        }
    }

    protected void onMotoscanProgramacaoRecebida(DadosMotoscan dadosMotoscan) {
        if (mListener != null) {
            mListener.onProgramacaoRecebida(dadosMotoscan);
        }
    }

    protected void beforeMotoscanEnviarProgramacao() {
        if (mListener != null) {
            mListener.beforeEnviarProgramacao();
        }
    }

    protected void beforeMotoscanReceberProgramacao() {
        if (mListener != null) {
            mListener.beforeReceberProgramacao();
        }
    }

    /**
     * Interface listener para recebimento de mensagens e dados do Motoscan
     */
    interface ApiMotoscanListener {
        void onConnected(int versao);

        void onMonitorMessage(String valorBateria, String valorRpm);

        void onError(Exception erro);

        void onComandoInvalido(String mensagem);

        void onProgramacaoRecebida(DadosMotoscan dadosMotoscan);

        void beforeEnviarProgramacao();

        void beforeReceberProgramacao();

        void onProgramacaoGravada();

        void onProgramacaoResetada();
    }


    /***** HANDLER PÚBLICO PARA RETORNO DE MENSAGENS/CALLBACKS DAS CLASSES ANDROID ***********/

    /**
     * Handler para processamento das mensagens geradas na classe Motoscan
     */
    protected static class MessagesHandler extends Handler {

        private WeakReference<Motoscan> mMotoscanGenerico; // weak reference to avoid mem leaks

        public MessagesHandler(Motoscan motoscan) {
            mMotoscanGenerico = new WeakReference<Motoscan>(motoscan);
        }

        @Override
        public void handleMessage(Message message) {
            // If the Motoscan has already been garbage collected, pending messages are dropped
            // silently.
            Motoscan motoscan = mMotoscanGenerico.get();
            if (motoscan != null) {
                // Each code expects a specific obj: Exception for errors, String for invalid
                // commands, DadosMotoscan for received programming, a Bundle for monitor and
                // connected, and nothing for the rest. Codes not listed are ignored.
                switch (message.what) {

                    case MSG_MOTOSCAN_ERROR:
                        Exception erro = (Exception) message.obj;
                        motoscan.onMotoscanError(erro);
                        break;
                    case MSG_MOTOSCAN_COMANDO_INVALIDO:
                        motoscan.onMotoscanComandoInvalido((String) message.obj);
                        break;
                    case MSG_MOTOSCAN_PROG_RECEBIDA:
                        motoscan.onMotoscanProgramacaoRecebida((DadosMotoscan) message.obj);
                        break;
                    case MSG_MOTOSCAN_MONITOR_MESSAGE:
                        // The monitor thread puts battery and rpm in the Bundle already formatted
                        // as strings, under the keys BATERIA and RPM.
                        Bundle bMon = (Bundle) message.obj;
                        String valorBateria = bMon.getString("BATERIA");
                        String valorRpm = bMon.getString("RPM");
                        motoscan.onMotoscanMonitorMessage(valorBateria, valorRpm);
                        break;
                    case MSG_MOTOSCAN_PROG_GRAVADA:
                        motoscan.onMotoscanProgramacaoGravada();
                        break;
                    case MSG_MOTOSCAN_PROG_RESETADA:
                        motoscan.onMotoscanProgramacaoResetada();
                        break;
                    case MSG_MOTOSCAN_CONNECTED:
                        Bundle b = (Bundle) message.obj;
                        // Reads the key the constructor wrote; if the key were absent, getInt
                        // would return 0.
                        int versaoHpi = b.getInt("VERSAOHPI");
                        motoscan.onMotoscanConnected(versaoHpi);
                        break;
                    case MSG_MOTOSCAN_BEFORE_ENVIAR_PROG:
                        motoscan.beforeMotoscanEnviarProgramacao();
                        break;
                    case MSG_MOTOSCAN_BEFORE_RECEB_PROG:
                        motoscan.beforeMotoscanReceberProgramacao();
                        break;
                }
            }
        }
    }
}
