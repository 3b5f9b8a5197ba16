/*
 * Exercises ComunicacaoBluetooth against the simulated CDI: replies split over time, a lone zero
 * byte, timeouts with and without partial data, reconnection, and a connection whose streams fail.
 * Each test starts with the simulator paired and the client connected to its address, and ends by
 * disconnecting.
 */
package galrotro.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import galrotro.bt.exceptions.DadosBtException;

@RunWith(RobolectricTestRunner.class)
public class ComunicacaoBluetoothTest {

    private CdiSimulado cdi;
    private ComunicacaoBluetooth com;

    @Before
    public void conectar() throws Exception {
        cdi = CdiSimulado.parear();
        com = new ComunicacaoBluetooth(RuntimeEnvironment.getApplication());
        com.conectar(CdiSimulado.ENDERECO);
    }

    @After
    public void desconectar() throws Exception {
        com.desconectar();
    }

    /**
     * Sends the bytes from another thread after 100 ms, so they arrive while
     * receberRespostaComando is already waiting.
     */
    private void transmitirDepois(int... bytes) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            cdi.transmitir(bytes);
        }).start();
    }

    /**
     * Asks for 5 bytes with a 100 ms limit and expects a DadosBtException whose message is the
     * given string resource.
     */
    private void esgotaTempo(int erro) {
        try {
            com.receberRespostaComando(5, true, 100);
            fail();
        } catch (DadosBtException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(erro), e.getMessage());
        }
    }

    @Test
    public void respostaEmPartesEhJuntada() {
        cdi.transmitir(101, 2);
        transmitirDepois(12, 0, 115);
        // 101 + 2 + 12 + 0 = 115, so the joined reply carries a valid trailing checksum.
        assertArrayEquals(new byte[]{101, 2, 12, 0, 115}, com.receberRespostaComando(5, false, 2000));
    }

    @Test
    public void zeroSozinhoSoValeQuandoAceito() {
        // With the flag false the leading 0 is skipped and the later 7 is returned; with it true
        // the 0 itself is the reply.
        cdi.transmitir(0);
        transmitirDepois(7);
        assertArrayEquals(new byte[]{7}, com.receberRespostaComando(1, false, 2000));
        cdi.transmitir(0);
        assertArrayEquals(new byte[]{0}, com.receberRespostaComando(1, true, 2000));
    }

    @Test
    public void semRespostaOuRespostaCurtaEsgotaOTempo() {
        // Receiving nothing gives erroSemResposta, while receiving two of the five bytes gives
        // erroTimeout.
        esgotaTempo(R.string.erroSemResposta);
        cdi.transmitir(101, 2);
        esgotaTempo(R.string.erroTimeout);
    }

    @Test
    public void reconectaDepoisDeDesconectar() throws Exception {
        com.desconectar();
        assertFalse(cdi.conectado);
        com.conectar(CdiSimulado.ENDERECO);
        assertTrue(cdi.conectado);
        assertTrue(com.isConnected());
        // 2 + 2 = 4, so this request has a valid checksum and the simulator answers it.
        com.enviarComando(new byte[]{2, 2, 4});
        assertArrayEquals(new byte[]{101, 2, 12, 0, 115}, com.receberRespostaComando(5, false, 2000));
    }

    @Test
    public void streamsQueFalhamNaoDaoConexao() throws Exception {
        final List<String> eventos = new ArrayList<>();
        ComunicacaoBluetooth outra = new ComunicacaoBluetooth(RuntimeEnvironment.getApplication());
        outra.setListener(new ComunicacaoBluetooth.ComBluetoothServerListener() {
            public void onConnected() { eventos.add("conectado"); }
            public void onError(String message) { eventos.add("erro"); }
            public void onStopped() { eventos.add("parado"); }
        });
        // The simulator fails to open its streams; the listener must report the stop before the
        // error, and the client must stay disconnected.
        cdi.semStreams = true;
        outra.conectar(CdiSimulado.ENDERECO);
        assertFalse(outra.isConnected());
        assertEquals("[parado, erro]", eventos.toString());
    }
}
