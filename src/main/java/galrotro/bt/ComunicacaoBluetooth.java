package galrotro.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

import galrotro.bt.exceptions.BluetoothException;
import galrotro.bt.exceptions.DadosBtException;

/**
 * Owns one RFCOMM link to a device using the serial port profile UUID, with blocking sends and
 * polled receives. Callers get failures as BluetoothException or DadosBtException carrying
 * localized messages.
 */
public class ComunicacaoBluetooth {

    private Context contexto;
    /**
     * Bluetooth Fields
     */
    BluetoothAdapter myBluetooth = null;
    BluetoothDevice dispositivoRemoto;
    private BluetoothSocket btSocket = null;
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;
    /**
     * Indica se o socket está ativo
     */
    private boolean isBtConnected = false;
    /**
     * SPP UUID
     */
    final static UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    ComBluetoothServerListener mListener;
    /**
     * Handler of incoming messages from clients.
     */
    private MessagesHandler mHandler;

    private static final int MSG_BT_ONOPENED = 1;
    private static final int MSG_BT_ONCONNECTED = 2;
    private static final int MSG_BT_ONERROR = 3;
    private static final int MSG_BT_ONDATA = 4;

    /**
     * Construtor
     */
    public ComunicacaoBluetooth(Context contexto) {
        myBluetooth = BluetoothAdapter.getDefaultAdapter();
        this.contexto = contexto;
        // Each new instance starts with an empty traffic log, so the clipboard export covers only
        // this connection.
        Globais.limparLog();
    }

    /**
     * Conecta por bluetooth a um dispositivo
     *
     * @param address
     * @throws BluetoothException
     */
    public void conectar(String address) throws BluetoothException {
        try {
            // Does nothing when a socket exists and is marked connected, so repeated calls keep
            // the current link.
            if (btSocket == null || !isBtConnected) {
                myBluetooth = BluetoothAdapter.getDefaultAdapter();
                dispositivoRemoto = myBluetooth.getRemoteDevice(address);//connects to the device's address and checks if it's available
                btSocket = dispositivoRemoto.createInsecureRfcommSocketToServiceRecord(myUUID);//create a RFCOMM (SPP) connection
                // Discovery is cancelled before connect because an ongoing scan slows down or
                // disrupts RFCOMM connection setup.
                myBluetooth.cancelDiscovery();
                btSocket.connect();//start connection
                isBtConnected = true;
                // onConnected sets the streams. The input buffer can only be cleared after that,
                // which discards bytes the device sent before any command. If the streams could
                // not be had, onConnected has disconnected and there is nothing to clear.
                onConnected(btSocket);
                if (isBtConnected) limparBufferEntrada();
            }
        } catch (IOException e) {
            throw new BluetoothException(contexto.getString(R.string.erroConectar));
        }
    }

    /**
     * Desconecta
     *
     * @throws BluetoothException
     */
    public void desconectar() throws BluetoothException {
        try {
            isBtConnected = false;
            if (btSocket != null) {
                // The socket is closed before the listener is told, so onStopped sees the link
                // already down.
                btSocket.close();
            }
            myBluetooth = null;
            mHandler = null;
            if (mListener != null) {
                mListener.onStopped();
            }
        } catch (Exception e) {
            throw new BluetoothException(contexto.getString(R.string.erroDesconectar));
        }
    }

    /**
     * Retorna se o socket está conectado
     *
     * @return true se o socket está conectado
     */
    public Boolean isConnected() {
        if ((btSocket == null) || (isBtConnected == false)) {
            return false;
        }
        return true;
    }

    /**
     * Envia um comando
     *
     * @exception BluetoothException
     * @param cmd Comando a ser enviado
     */
    public void enviarComando(byte[] cmd) throws BluetoothException {
        if (btSocket == null) {
            throw new BluetoothException(contexto.getString(R.string.erroSemConexaoBt));
        }

        try {
            // Logged as comma separated unsigned values, e.g. {-1, 5} becomes "[TX] 255, 5".
            Globais.addLog("[TX] " + Util.byteParaStringInt(cmd));
            mOutputStream.write(cmd);
        } catch (IOException e) {
            throw new BluetoothException(contexto.getString(R.string.erroEnviarCmd));
        }
    }

    public byte[] receberRespostaComando(int qtdeBytesResposta, Boolean zeroAceito) {
        return receberRespostaComando(qtdeBytesResposta, zeroAceito, Globais.BT_TIMEOUT_DEFAULT);
    }

    /**
     * Recebe uma resposta de um comando. Deve ser iniciado em uma thread para não tranvar a UI.
     *
     * @param qtdeBytesResposta
     * @param zeroAceito
     */
    public byte[] receberRespostaComando(int qtdeBytesResposta, Boolean zeroAceito, int timeOut) {

        //resposta final (vai ter a qtdeBytes e será retornada)
        byte[] resposta = new byte[qtdeBytesResposta];
        // Count of bytes received so far. It may exceed qtdeBytesResposta when the device sends
        // extra bytes.
        int bytesAteAgora = 0;

        long tempo = 0;
        long startTime = System.currentTimeMillis();

        // Polls available() in a loop instead of blocking on read, so the timeout is checked on
        // every pass. Call this off the UI thread.
        while (tempo < timeOut) {
            try {
                /*
                 * Lê o que está chegando na entrada
                 */
                int availableBytes = mInputStream.available();
                byte[] buffer = new byte[availableBytes];
                int bytes = mInputStream.read(buffer);
                if (bytes > 0) {
                    Log.d("mInputStream.read(buffer);", new String(buffer));

                    int iBuffer = 0;
                    for (int i = bytesAteAgora; i < bytesAteAgora + availableBytes; i++) {
                        // Bytes past the expected length are dropped. Example: expecting 5 with 3
                        // held, a chunk of 4 copies 2 and the count becomes 7.
                        if(i < qtdeBytesResposta){
                            resposta[i] = buffer[iBuffer];
                            iBuffer++;
                        }
                    }

                    /*
                     * Total de bytes recebidos
                     */
                    bytesAteAgora += bytes;

                    /*
                     * Recebi todos os bytes da resposta?
                     */
                    if (bytesAteAgora >= qtdeBytesResposta) {
                        /*
                         * Se a resposta é somente um byte e já veio e, agora, tenho que validar a situação em que o valor do byte recebido for 0 (zero)
                         */
                        if (resposta[0] == 0 && qtdeBytesResposta == 1 && !zeroAceito) {
                            // A lone zero byte is rejected when zeroAceito is false. It is logged
                            // as RX_DESC and the count is reset, so the wait goes on for another
                            // byte until the timeout.
                            Globais.addLog("[RX_DESC] " + Util.byteParaStringInt(resposta));
                            bytesAteAgora = 0;
                        } else {
                        /*
                         * Se tiver mais de um byte na resposta ou o que chegou for diferente de 0 (zero)
                         * então, dou a resposta como válida -> SAIR DO WHILE
                         */


                            Globais.addLog("[RX] " + Util.byteParaStringInt(resposta));

                            break;
                        }
                    }
                }
            } catch (IOException e) {
                String msg = contexto.getString(R.string.erroLeituraBt);
                Log.d(msg, "");
                // Read failures end the wait at once; any other exception is only logged and
                // polling continues.
                throw new DadosBtException(msg);
            } catch (Exception e) {
                Log.d("Erro", e.getMessage());
            }
            tempo = System.currentTimeMillis() - startTime;
        }

        // No byte at all before the timeout gives the "no response" message. A partial answer at
        // timeout gives the timeout message instead.
        if (tempo >= timeOut && bytesAteAgora <= 0) {
            Globais.addLog("[Time out: " + timeOut + "ms]");

            String msg = contexto.getString(R.string.erroSemResposta);
            throw new DadosBtException(msg);

        } else if (tempo >= timeOut || bytesAteAgora <= 0) {
            String msg = contexto.getString(R.string.erroTimeout);
            throw new DadosBtException(msg);
        }

        return resposta;
    }

    public void limparBufferEntrada() {
        try {
            long availableBytes = mInputStream.available();
            // Skips only what is already buffered; bytes arriving after this call are kept.
            mInputStream.skip(availableBytes);

        } catch (IOException e) {
            String msg = contexto.getString(R.string.erroComunicacaoMotoscan);
            throw new DadosBtException(msg);
        }
    }

    /*****************************************************************************
     **************************** LISTENER & HANDLER *****************************
     *****************************************************************************/

    /*
     * BluetoothServer -> Listener
     */
    public interface ComBluetoothServerListener {
        public void onConnected();

        public void onError(String message);

        /**
         * Server was stopped by Cliente
         */
        public void onStopped();
    }

    /**
     * Seta o Listener para receber as mensagens
     *
     * @param listener
     */
    public void setListener(ComBluetoothServerListener listener) {
        mListener = listener;
    }

    /*
     * BluetoothServer -> Handler
     */

    /**
     * Handler of incoming messages from clients.
     */
    private static class MessagesHandler extends Handler {

        /**
         * A weak reference to the Server Service
         */
        private WeakReference<ComunicacaoBluetooth> mBluetoothServer;

        /**
         * Constructor
         *
         * @param bluetoothServer
         */
        public MessagesHandler(ComunicacaoBluetooth bluetoothServer) {
            // Weak reference so queued messages don't keep this object alive. Messages that arrive
            // after it is collected are ignored.
            mBluetoothServer = new WeakReference<ComunicacaoBluetooth>(bluetoothServer);
        }

        @Override
        public void handleMessage(Message message) {

            ComunicacaoBluetooth bluetoothServer = mBluetoothServer.get();

            if (bluetoothServer != null) {
                // Only the connected and error codes are dispatched; any other what value is
                // ignored.
                switch (message.what) {

                    case MSG_BT_ONCONNECTED:
                        bluetoothServer.onConnected((BluetoothSocket) message.obj);
                        break;

                    case MSG_BT_ONERROR:
                        bluetoothServer.onError((String) message.obj);
                        break;
                }
            }
        }
    }

    /**
     * Server was connected to a remote client
     */
    private void onConnected(BluetoothSocket socket) {

        // The streams must be taken here, before any send, receive or buffer clear uses them.
        btSocket = socket;

        try {
            mOutputStream = btSocket.getOutputStream();
            mInputStream = btSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            onError("Unable to get socket stream: " + e);
            return;
        }

        if (mListener != null) {
            mListener.onConnected();
        }
    }

    /**
     * Desconecta e repassa o erro ao listener
     */
    private void onError(String message) {
        try {
            // Disconnect comes first. If it fails, the listener gets that error and then the
            // original message, so onError can be called twice.
            desconectar();
        } catch (BluetoothException e) {
            if (mListener != null) {
                mListener.onError(e.getMessage());
            }
        }
        if (mListener != null) {
            mListener.onError(message);
        }
    }

}
