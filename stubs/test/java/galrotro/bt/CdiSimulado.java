package galrotro.bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Motoscan CDI, a device that is not rebuilt here: it holds its own programming
 * and answers each packet of the wire protocol from that state, through the Bluetooth SPP socket
 * that the app opens (the two shadows below join ComunicacaoBluetooth's socket to it).
 */
public class CdiSimulado {

    public static final String NOME = "MOTOSCAN CDI";
    public static final String ENDERECO = "00:12:6F:4D:53:01";

    /** Programming as the read commands 0x03..0x08 give it: RPM max / 60, cut RPM / 60, cut type, flywheel, raw advance, spark power. */
    private static final int[] PROGRAMACAO_INICIAL = {167, 149, 1, 2, 40, 1};

    /** The simulated CDI that answers at ENDERECO, once paired. */
    private static CdiSimulado pareado;

    public final int[] programacao = PROGRAMACAO_INICIAL.clone();
    public int versaoHpi = 12;
    /** Raw battery reading and engine RPM, set by the caller. */
    public int bateria = 100;
    public int rpm = 0;
    /** When set, writes are not stored and are answered with the old value. */
    public boolean recusarGravacao = false;
    /** When set, the socket connects but cannot give its streams. */
    public boolean semStreams = false;
    public String nomeBt = "";
    public String pinBt = "";
    /** Every packet received, in order. */
    public final List<byte[]> recebidos = Collections.synchronizedList(new ArrayList<byte[]>());
    public boolean conectado = false;

    private final LinkedList<Byte> fila = new LinkedList<>();

    /** Bluetooth on, and this CDI among the paired devices. */
    public static CdiSimulado parear() {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(true);
        BluetoothDevice dispositivo = ShadowBluetoothDevice.newInstance(ENDERECO);
        shadowOf(dispositivo).setName(NOME);
        shadowOf(adaptador).setBondedDevices(Collections.singleton(dispositivo));
        return pareado = new CdiSimulado();
    }

    /** What the device sends, as the app reads it. */
    public final InputStream entrada = new InputStream() {
        @Override
        public int read() {
            synchronized (fila) {
                return fila.isEmpty() ? -1 : fila.removeFirst() & 0xFF;
            }
        }

        @Override
        public int available() {
            synchronized (fila) {
                return fila.size();
            }
        }
    };

    /** What the app writes; each write is one packet, answered at once. */
    public final OutputStream saida = new OutputStream() {
        @Override
        public void write(int b) {
            receber(new byte[]{(byte) b});
        }

        @Override
        public void write(byte[] b, int off, int len) {
            receber(Arrays.copyOfRange(b, off, off + len));
        }
    };

    /** Sends raw bytes to the app, as the device's radio would. */
    public void transmitir(int... bytes) {
        synchronized (fila) {
            for (int b : bytes) {
                fila.add((byte) b);
            }
        }
    }

    /** Sends [values..., checksum]. */
    private void responder(int... valores) {
        int[] pacote = Arrays.copyOf(valores, valores.length + 1);
        pacote[valores.length] = soma(pacote, valores.length);
        transmitir(pacote);
    }

    private static int soma(int[] bytes, int qtde) {
        int soma = 0;
        for (int i = 0; i < qtde; i++) {
            soma += bytes[i] & 0xFF;
        }
        return soma % 256;
    }

    private synchronized void receber(byte[] bytes) {
        recebidos.add(bytes);
        int[] p = new int[bytes.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = bytes[i] & 0xFF;
        }
        if (p.length < 3 || soma(p, p.length - 1) != p[p.length - 1]) {
            return;
        }
        if (p.length == 14 && p[0] == 1 && p[1] == 3) {
            nomeBt = new String(bytes, 2, 11, StandardCharsets.UTF_8).replace("\0", "");
            responder(101, 3, 1);
        } else if (p.length == 8 && p[0] == 1 && p[1] == 4) {
            StringBuilder pin = new StringBuilder();
            for (int i = 2; i < 7; i++) {
                pin.append(p[i]);
            }
            pinBt = pin.toString();
            responder(101, 4, 1);
        } else if (p.length == 3) {
            comandoCdi(p[0], p[1]);
        }
    }

    private void comandoCdi(int comando, int valor) {
        if (comando == 0x00) {
            responder(101, 0, rpm / 60, bateria, 0, programacao[0], programacao[1], programacao[2],
                    programacao[3], programacao[4], programacao[5]);
        } else if (comando == 0x01) {
            responder(101, 1, bateria, rpm / 60);
        } else if (comando == 0x02) {
            responder(101, 2, versaoHpi, 0);
        } else if (comando >= 0x03 && comando <= 0x08) {
            responder(101, comando, programacao[comando - 0x03], 0);
        } else if (comando >= 0x67 && comando <= 0x6C) {
            if (!recusarGravacao) {
                programacao[comando - 0x67] = valor;
            }
            responder(101, comando - 0x64, programacao[comando - 0x67], 0);
        } else if (comando == 0xC7) {
            System.arraycopy(PROGRAMACAO_INICIAL, 0, programacao, 0, programacao.length);
            responder(101, 0xC7, 1, 0);
        }
    }

    /** The paired device, whose SPP socket is the simulated CDI's. */
    @Implements(BluetoothDevice.class)
    public static class ShadowDispositivo extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice dispositivo;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((ShadowSocket) Shadow.extract(socket)).endereco = dispositivo.getAddress();
            return socket;
        }
    }

    /** A socket whose streams are the simulated CDI's; any other address does not answer. */
    @Implements(BluetoothSocket.class)
    public static class ShadowSocket {
        String endereco;
        CdiSimulado cdi;

        @Implementation
        protected void connect() throws IOException {
            if (pareado == null || !ENDERECO.equals(endereco)) {
                throw new IOException("Nenhum dispositivo respondeu em " + endereco);
            }
            cdi = pareado;
            cdi.conectado = true;
        }

        @Implementation
        protected InputStream getInputStream() {
            return cdi.entrada;
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            if (cdi.semStreams) {
                throw new IOException("Streams indisponíveis");
            }
            return cdi.saida;
        }

        @Implementation
        protected void close() {
            if (cdi != null) {
                cdi.conectado = false;
            }
        }
    }
}
