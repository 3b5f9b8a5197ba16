package galrotro.bt;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Esta é uma classe Singleton. Usada para manter as constantes do app.
 */
public class Globais {
    /**
     * Tempo em milisegundos que demore para intervalo em que será lida a resposta de uma do envio de um comando do Monitor na BT
     */
    public int MONITOR_TEMPO_ENTRE_COMANDOS = 20;

    /**
     * Shared log of Bluetooth traffic, written from the monitor and send threads. It grows until
     * limparLog is called.
     */
    public static List< String> logEx = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Time of the last entry in ms; 0 means no entry yet.
     */
    public static long ultimoLog = 0;
    public static int TEMPO_APOS_ALTERAR_PARAM = 80;
    public final static int CDI_TIMEOUT_ALTERAR_PARAM = 15000;
    public final static int CDI_TAMANHO_PACOTE_MODO_PROG = 1;
    public final static int CDI_TAMANHO_PACOTE_DADO_SOLICITADO = 5;
    public final static int CDI_TAMANHO_PACOTE_DADO_GRAVADO = 5;
    public final static int CDI_TAMANHO_PACOTE_REC_PROG = 12;
    public final static int ECU_TAMANHO_PACOTE_REC_PROG = 63;
    public final static int ECU_TAMANHO_PACOTE_RESPOSTA_CURTA = 5;
    public final static int CDI_ENVIAR_PROG_SLEEP_ANTES = 20;
    public final static int CDI_ENVIAR_PROG_SLEEP_MODO_PROGRAMACAO_CDI = 20;
    public final static int CDI_ENVIAR_PROG_SLEEP_DEPOIS = 10;
    public final static int CDI_ANTES_RECEBER_PROG_SLEEP = 80;
    public final static int CDI_RECEBER_PROG_SLEEP_DEPOIS = 80;
    /**
     * Divisor for the smaller RPM scale used in Util, e.g. 3000 rpm becomes 50.
     */
    public final static int CDI_RPM_MULTIPLICADOR_ESCALA_MENOR = 60;
    public final static int CDI_RPM_MULTIPLICADOR_SEEKBAR = 2;
    public int CDI_TEMPO_ENTRE_COMANDOS_GRAVACAO = 20;
    public final static float BATERIA_CDI_ESCALA = 8.1f;
    public final static float BATERIA_CDI_MINIMO = 0;
    public final static int NO_TENTATIVAS_ENVIAR_PROG = 3;
    public static final int VERSAO_HPI_INICIAL_ECU = 30;
    public final static int RPM_CORTE_ALERTA = 15000;
    public final static int RPM_MAXIMO_ALERTA = 11000;
    /**
     * Sugestão de tempo de timeout para as chamadas que enviam comandos na Bluetooth
     */
    public final static int BT_TIMEOUT_DEFAULT = 10000;
    public final static int CDI_TIMEOUT_RECEBER_TODA_PROG = 8000;
    public final static int MONITOR_MAX_ERROS = 500;
    public final static int CDI_TIMEOUT_MONITOR = 500;

    public final static int RPM_MAX_POSSIVEL = 15000;
    public final static int RPM_PASSO_MOSTRADOR = 3000;
    public final static int RPM_MINIMO_ESCALA_MENOR = 75;
    /**
     * Multiplicador do RPM mostrado no display
     */
    public final static float RPM_MULTIPLICADOR_DISPLAY = 1000;

    /**
     * Instancia o singleton das globais
     */
    private static Globais ourInstance = new Globais();

    /**
     * Retorna a estancia válida do singleton
     */
    public static Globais getInstance() {
        // Created eagerly when the class loads, so every caller shares one instance and its
        // non-final fields such as MONITOR_TEMPO_ENTRE_COMANDOS.
        return ourInstance;
    }

    /**
     * Construtores do singleton
     */
    private Globais() {

    }

/****************************************************
 * LOG COMUNIC_MOTO
 ****************************************************/
/**
 * Adiciona uma entrada ao log com o tempo decorrido desde a anterior
 */

        public static void addLog(String texto) {

        long agora = System.currentTimeMillis();

        // The first entry after start or after a zero reset shows a gap of 0 ms.
        if (ultimoLog == 0) {
            ultimoLog = agora;
        }

        long diff = agora - ultimoLog;
        Date dh = new Date();
        // Fields are unpadded, so 9 h 5 min 3 s 7 ms shows as 9:5:3:7.
        SimpleDateFormat sdf = new SimpleDateFormat("H:m:s:S");
        logEx.add(sdf.format(dh) + " (" + diff + "ms): " + texto);
        ultimoLog = agora;
    }


    public static void limparLog() {
        logEx.clear();
    }

    public static void getLogToClipboard(Context contexto) {
        String teste = "";

        synchronized (logEx) {
            for (int i = 0; i < logEx.size(); i++) {
                // Each entry ends with the platform line separator, including the last one.
                teste += logEx.get(i) + System.getProperty("line.separator");
            }
        }

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                contexto.getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts the whole log as plain text on the system clipboard, replacing its current content.
        android.content.ClipData clip = android.content.ClipData.newPlainText("mensagem", teste);
        clipboard.setPrimaryClip(clip);
    }

}
