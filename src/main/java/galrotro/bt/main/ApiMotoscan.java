/*
 * Wraps a Bluetooth-connected Motoscan device. The constructor logs the app version, sends the HPI
 * version request and reads the reply, then builds a MotoscanCdi or MotoscanEcu depending on
 * isMotoscanCdi. Each public operation then logs a message and delegates to that instance, so none
 * of them can run unless construction succeeded. Any setup failure, Bluetooth errors included,
 * reaches the caller as a MotoscanComunicacaoException with the localized model-detection message.
 */
package galrotro.bt.main;

import android.content.Context;

import galrotro.bt.ComunicacaoBluetooth;
import galrotro.bt.Globais;
import galrotro.bt.R;
import galrotro.bt.Util;
import galrotro.bt.exceptions.BluetoothException;
import galrotro.bt.exceptions.MotoscanComunicacaoException;
import galrotro.bt.exceptions.MotoscanMonitorException;

public class ApiMotoscan {
    private static final int CMD_MOTOSCAN_RESPONDE_VERSAO_HPI = 101;
    private static final int CMD_APP_SOLICITAR_VERSAO_HPI = 2;

    /**
     * Fixed request sent unchanged; its first byte is the version request command.
     */
    private static final byte[] PACOTE_PADRAO_SOLICITAR_VERSAO_HPI = {CMD_APP_SOLICITAR_VERSAO_HPI, 2, 4};
    /**
     * Stays zero until solicitarVersaoHpi parses the reply; it is then logged and passed to the
     * chosen device object.
     */
    private int versaoHpi = 0;
    private Motoscan equipamento;
    private Motoscan.ApiMotoscanListener mApiMotoscanListener;

    /**
     * Ler a versao HPI, e identificar o equipamento. Cria uma instancia de primeira ordem do motoscan.
     */
    public ApiMotoscan(Context contextoAtual, ComunicacaoBluetooth comunicacaoBt, Motoscan.ApiMotoscanListener listener) throws MotoscanComunicacaoException {
        // The catch wraps every exception, including those thrown while building the device
        // object, so callers see only the model-detection message and the original cause is
        // dropped.
        try {
            Globais.addLog("SmartScan " + Util.versaoApp(contextoAtual, true) + " log.");
            // Must run before the branch, because versaoHpi is logged and handed to the device
            // constructors.
            solicitarVersaoHpi(contextoAtual, comunicacaoBt);
            if (isMotoscanCdi()) {
                Globais.addLog("Motoscan CDI v. " + versaoHpi + " conectado.");
                equipamento = new MotoscanCdi(contextoAtual, comunicacaoBt, versaoHpi, listener);
            } else {
                Globais.addLog("Motoscan ECU v. " + versaoHpi + " conectado.");
                equipamento = new MotoscanEcu(contextoAtual, comunicacaoBt, versaoHpi, listener);
            }
        } catch (Exception e) {
            throw new MotoscanComunicacaoException(contextoAtual.getString(R.string.erroDeterminarModelo));
        }
    }

    public void enviarProgramacao(DadosMotoscan programacoes) {
        Globais.addLog("Enviando programação...");
        equipamento.enviarProgramacao(programacoes);
    }

    public void resetarProgramacao() {
        Globais.addLog("Resetando programação...");
        equipamento.resetarProgramacao();
    }

    public void iniciarMonitoramento() {
        Globais.addLog("Monitoramento iniciado.");
        equipamento.iniciarMonitoramento();
    }

    public void receberProgramacao() {
        Globais.addLog("Recebendo programação...");
        equipamento.receberProgramacao();
    }

    public void pararMonitoramento() {
        equipamento.pararMonitoramento();
        Globais.addLog("Monitoramento parado.");

    }

    /**
     * Declares MotoscanMonitorException so that a disconnect failure from the device object
     * reaches the caller instead of being wrapped.
     */
    public void desconectar() throws MotoscanMonitorException {
        Globais.addLog("Desconectando...");
        equipamento.desconectar();

    }

    public Boolean isMonitorando() {
        return equipamento.isMonitorando();
    }

    public DadosMotoscan getDadosMotoscan() {
        return equipamento.getDadosMotoscan();
    }

    /**
     * Obtem a versao de hpi do motoscan usado para determinar qual programacao / aplicacao sera usado
     *
     * @param contexto      Contexto da aplicacao
     * @param com           Instancia de controle de comunicacao na bluetooth
     * @throws MotoscanComunicacaoException Excessao lancada em caso de motoscanbt nao responder comandos
     */

    private void solicitarVersaoHpi(Context contexto, ComunicacaoBluetooth com) throws MotoscanComunicacaoException, BluetoothException {
        // Holds the connection's lock across send and receive, so other code synchronized on the
        // same object cannot interleave a command between this request and its reply.
        synchronized (com) {
            try {
                com.enviarComando(PACOTE_PADRAO_SOLICITAR_VERSAO_HPI);
                // The reply length comes from the CDI packet-size constant, even though the model
                // is not yet known at this point.
                byte[] pacote = com.receberRespostaComando(Globais.CDI_TAMANHO_PACOTE_DADO_SOLICITADO, false);
                versaoHpi = Util.oneByteToInt8(pacote[2]); // terceiro byte do pacote informa versao
            } catch (BluetoothException e) {
                // The connection-error message set here is replaced by the constructor's own
                // catch, which rewraps every exception.
                throw new MotoscanComunicacaoException(contexto.getString(R.string.erroConexao));
            }
        }
    }

    public Boolean isMotoscanCdi() {
        return true;
    }

    public int getVersaoHpi() {
        return versaoHpi;
    }

    /**
     * Operation set matching the delegating methods above; desconectar and resetarProgramacao are
     * not part of it.
     */
    interface interfaceMotoscan {
        void enviarProgramacao(DadosMotoscan programacoes);

        void iniciarMonitoramento();

        void pararMonitoramento();

        void receberProgramacao();

        DadosMotoscan getDadosMotoscan();

        Boolean isMonitorando();
    }
}
