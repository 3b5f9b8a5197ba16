/*
 * Runs MainActivity end to end against the simulated CDI. It covers connecting and loading the
 * programming, failed connections, the live monitor, and writing RPM, cut type, flywheel, spark
 * and advance. It also covers the rule that cut stays below maximum, retries on refused writes,
 * the Bluetooth name and PIN, the menu items, and the command and checksum checks on replies.
 * Communication runs off the main thread, so the tests poll with esperar and then inspect the
 * simulator's bytes, the toasts and the views.
 */
package galrotro.bt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import galrotro.bt.CdiSimulado;
import galrotro.bt.DeviceList;
import galrotro.bt.Globais;
import galrotro.bt.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private CdiSimulado cdi;
    private MainActivity tela;

    @Before
    public void parear() {
        cdi = CdiSimulado.parear();
    }

    /**
     * Back press disconnects the simulator, so the next test starts from a fresh connection; it is
     * skipped when no API object was ever created.
     */
    @After
    public void desconectar() {
        if (tela != null && tela.apiMotoscan != null) {
            tela.onBackPressed();
        }
    }

    private void abrir(String endereco) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(DeviceList.EXTRA_ADDRESS, endereco);
        tela = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Opening ends either when the connection fails and the screen finishes, or when the
        // advanced tab exists; the extra pass with an always-true condition lets pending
        // main-looper work run once more.
        esperar(() -> tela.isFinishing() || tela.tabAvancado != null);
        esperar(() -> true);
    }

    /**
     * Each round advances the main looper 20 ms and then checks the condition, so posted UI work
     * runs before the test looks. It fails after 10 s of wall time and sleeps 5 ms between rounds
     * so that background threads make progress.
     */
    static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condicao.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > fim) {
                fail("tempo esgotado");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void arrastar(SeekBar barra, int progresso) {
        // setProgress does not call onStopTrackingTouch, so the test calls it by hand, as a finger
        // lifting off the bar would.
        barra.setProgress(progresso);
        shadowOf(barra).getOnSeekBarChangeListener().onStopTrackingTouch(barra);
    }

    private static void confirmar() {
        // Waits for an alert dialog to exist, then presses its positive button.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Counts the three-byte packets the simulator received whose first byte, read unsigned, equals
     * the given command; the list is read under its own lock.
     */
    private int enviados(int comando) {
        int qtde = 0;
        synchronized (cdi.recebidos) {
            for (byte[] pacote : cdi.recebidos) {
                if (pacote.length == 3 && (pacote[0] & 0xFF) == comando) {
                    qtde++;
                }
            }
        }
        return qtde;
    }

    private static String texto(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void conectarCarregaProgramacaoDoCdi() {
        abrir(CdiSimulado.ENDERECO);
        assertTrue(ShadowToast.showedToast("Conectado ao Motoscan CDI"));

        // The simulator's default programming shows 10,020 as the maximum RPM and 8,940 as the cut
        // RPM.
        assertEquals("10,020", texto(tela.tabProgRpm.labelRpmMax));
        assertEquals("8,940", texto(tela.tabProgRpm.labelRpmCorte));
        assertEquals(2, tela.tabProgRpm.spinnerTipoCorte.getSelectedItemPosition());
        assertEquals(2, tela.tabAvancado.spinVolante.getSelectedItemPosition());
        assertEquals(0, tela.tabAvancado.spinPotenciaFaisca.getSelectedItemPosition());
        assertEquals("14.69 º", texto(tela.tabAvancado.labelAvanco));

        TabMonitor monitor = (TabMonitor) tela.adapter.getFragment(0);
        // The chart's limit lines carry the same two values in thousands: 10020 becomes 10.02 and
        // 8940 becomes 8.94.
        assertEquals(10.02f, monitor.grafico.getAxisLeft().getLimitLines().get(0).getLimit(), 0.001f);
        assertEquals(8.94f, monitor.grafico.getAxisLeft().getLimitLines().get(1).getLimit(), 0.001f);
        assertEquals(10020, tela.tabProgRpm.rpmMonitor.getColoredRanges().get(1).end, 0);

        LinearLayout form = tela.tabAvancado.layoutForm;
        // For this CDI the ECU-only grid is removed, while the CDI grids and the grid shared by
        // CDI and ECU stay visible.
        assertNull(form.findViewWithTag("grid_ecu_v30+"));
        assertEquals(View.VISIBLE, form.findViewWithTag("grid_cdi_v1+").getVisibility());
        assertEquals(View.VISIBLE, form.findViewWithTag("grid_cdi_v1+_ecu_v30+").getVisibility());
        assertEquals(View.VISIBLE, tela.tabProgRpm.layoutForm.findViewWithTag("grid_cdi_v1+").getVisibility());

        tela.onBackPressed();
        assertFalse(cdi.conectado);
        assertTrue(tela.isFinishing());
    }

    @Test
    public void enderecoSemRespostaAvisaEFecha() {
        // An address that no device answers and a malformed address both end in erroConexao and a
        // finished screen.
        abrir("00:12:6F:00:00:99");
        assertTrue(tela.isFinishing());
        assertEquals(tela.getString(R.string.erroConexao), ShadowToast.getTextOfLatestToast());

        abrir("endereço inválido");
        assertTrue(tela.isFinishing());
        assertEquals(tela.getString(R.string.erroConexao), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void monitorMostraBateriaERpmEPausa() {
        // Raw battery 120 is expected to show as 14.81 V, and 6000 RPM to show as 6.0 on the
        // speedometer.
        cdi.bateria = 120;
        cdi.rpm = 6000;
        abrir(CdiSimulado.ENDERECO);
        TabMonitor monitor = (TabMonitor) tela.adapter.getFragment(0);
        esperar(() -> texto(monitor.msRpm).equals("6,000 RPM"));
        assertEquals("14.81 V", texto(monitor.msBateria));
        assertEquals(6.0, monitor.speedometer.getSpeed(), 0.001);
        assertTrue(monitor.grafico.getData().getDataSetByIndex(0).getEntryCount() > 0);

        // The floating button toggles monitoring: the first click pauses it with a toast, and the
        // second click resumes it.
        monitor.fab.performClick();
        assertFalse(tela.isMonitorando());
        assertEquals("Monitor pausado.", ShadowToast.getTextOfLatestToast());
        monitor.fab.performClick();
        assertTrue(tela.isMonitorando());

        // Moving to the third tab stops monitoring, and returning to the first tab resumes it.
        tela.pager.setCurrentItem(2);
        esperar(() -> !tela.isMonitorando());
        tela.pager.setCurrentItem(0);
        esperar(() -> tela.isMonitorando());
    }

    @Test
    public void motorGravaMaximoCorteETipo() {
        abrir(CdiSimulado.ENDERECO);
        // Seek positions 50 and 40 must be stored as bytes 175 and 155, and spinner position 3 as
        // cut type 2, as in DadosMotoscanTest.
        arrastar(tela.tabProgRpm.seekRpmMax, 50);
        esperar(() -> cdi.programacao[0] == 175 && ShadowToast.showedToast("Programação gravada."));
        arrastar(tela.tabProgRpm.seekRpmCorte, 40);
        esperar(() -> cdi.programacao[1] == 155);
        tela.tabProgRpm.spinnerTipoCorte.setSelection(3);
        esperar(() -> cdi.programacao[2] == 2);

        // A jump to 55 needs confirmation in a dialog before byte 185 is written.
        arrastar(tela.tabProgRpm.seekRpmMax, 55);
        confirmar();
        esperar(() -> cdi.programacao[0] == 185);
    }

    @Test
    public void corteNaoPassaDoMaximo() {
        abrir(CdiSimulado.ENDERECO);
        // Starting from maximum 46 and cut 37, a cut equal to the maximum is refused and its bar
        // returns to 37. A maximum below the cut is then refused and its bar returns to 46.
        arrastar(tela.tabProgRpm.seekRpmCorte, 46);
        assertEquals(tela.getString(R.string.erroRpmCorteMaiorRpmMax), ShadowToast.getTextOfLatestToast());
        assertEquals(37, tela.tabProgRpm.seekRpmCorte.getProgress());

        arrastar(tela.tabProgRpm.seekRpmMax, 34);
        assertEquals(tela.getString(R.string.erroRpmCorteMaiorRpmMax), ShadowToast.getTextOfLatestToast());
        assertEquals(46, tela.tabProgRpm.seekRpmMax.getProgress());
        esperar(() -> true);
        // After these refusals, no packet with command 0x67 or 0x68 may have reached the
        // simulator.
        assertEquals(0, enviados(0x67) + enviados(0x68));

        arrastar(tela.tabProgRpm.seekRpmMax, 60);
        confirmar();
        // With the maximum at 60 and the cut at 58, a maximum of 56 is refused again, and the
        // stored byte stays 195.
        esperar(() -> cdi.programacao[0] == 195);
        arrastar(tela.tabProgRpm.seekRpmCorte, 58);
        esperar(() -> cdi.programacao[1] == 191);
        arrastar(tela.tabProgRpm.seekRpmMax, 56);
        assertEquals(tela.getString(R.string.erroRpmCorteMaiorRpmMax), ShadowToast.getTextOfLatestToast());
        assertEquals(60, tela.tabProgRpm.seekRpmMax.getProgress());
        esperar(() -> true);
        assertEquals(195, cdi.programacao[0]);
    }

    @Test
    public void gravacaoRecusadaTentaTresVezesEReleProgramacao() {
        abrir(CdiSimulado.ENDERECO);
        // The simulator refuses every write. The screen makes three attempts, with 0x67 sent six
        // times in all, then rereads the programming twice with 0x00. It also resets its attempt
        // counter and shows the device's unchanged 10,020 and position 46 again.
        cdi.recusarGravacao = true;
        arrastar(tela.tabProgRpm.seekRpmMax, 50);
        esperar(() -> ShadowToast.showedToast("Erro ao enviar a programação. Tentativa 3…"));
        esperar(() -> enviados(0x00) == 2);
        assertEquals(6, enviados(0x67));
        assertEquals(0, tela.tentativasEnviarProg);
        assertEquals(167, cdi.programacao[0]);
        esperar(() -> texto(tela.tabProgRpm.labelRpmMax).equals("10,020"));
        assertEquals(46, tela.tabProgRpm.seekRpmMax.getProgress());
    }

    @Test
    public void avancadoGravaVolanteFaiscaEAvanco() {
        abrir(CdiSimulado.ENDERECO);
        TabAvancado avancado = tela.tabAvancado;
        avancado.spinVolante.setSelection(3);
        esperar(() -> cdi.programacao[3] == 3);
        avancado.spinPotenciaFaisca.setSelection(2);
        confirmar();
        // Spark position 2 asks for confirmation and is stored as 3; advance seek 20 is stored as
        // 28.
        esperar(() -> cdi.programacao[5] == 3);
        arrastar(avancado.seekAvanco, 20);
        esperar(() -> cdi.programacao[4] == 28);
    }

    @Test
    public void nomeEPinDoModuloBluetoothESair() {
        abrir(CdiSimulado.ENDERECO);
        // The name and PIN are set only after monitoring has stopped on the advanced tab.
        tela.pager.setCurrentItem(2);
        esperar(() -> !tela.isMonitorando());
        tela.tabAvancado.edtNovoNome.setText("MOTO CB 300");
        tela.tabAvancado.btnNovoNome.performClick();
        assertEquals("MOTO CB 300", cdi.nomeBt);
        assertEquals("Novo nome foi gravado.", ShadowToast.getTextOfLatestToast());
        tela.tabAvancado.edtNovoPin.setText("54321");
        tela.tabAvancado.btnNovoPin.performClick();
        assertEquals("54321", cdi.pinBt);
        assertEquals("Novo PIN foi gravado.", ShadowToast.getTextOfLatestToast());

        shadowOf(tela).clickMenuItem(R.id.menu_sair);
        assertFalse(cdi.conectado);
        assertTrue(tela.isFinishing());
    }

    @Test
    public void menuResetLogSobreEDesconectar() {
        abrir(CdiSimulado.ENDERECO);
        arrastar(tela.tabProgRpm.seekRpmMax, 50);
        esperar(() -> cdi.programacao[0] == 175);
        // Reset must bring the device's byte 0 back to 167 and the label back to 10,020.
        shadowOf(tela).clickMenuItem(R.id.menu_reset);
        esperar(() -> cdi.programacao[0] == 167 && texto(tela.tabProgRpm.labelRpmMax).equals("10,020"));
        assertTrue(ShadowToast.showedToast(tela.getString(R.string.resetOk)));

        shadowOf(tela).clickMenuItem(R.id.menu_copiarLog);
        ClipboardManager clipboard = (ClipboardManager) tela.getSystemService(Context.CLIPBOARD_SERVICE);
        String log = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The log shows the read request as 0, 255, 255, because 0 + 255 gives checksum 255, and
        // shows replies starting with 101, 0.
        assertTrue(log.contains("[TX] 0, 255, 255") && log.contains("[RX] 101, 0, "));
        ((TabMonitor) tela.adapter.getFragment(0)).fab.performClick();
        // Monitoring was paused just before, so no new traffic refills the log between clearing it
        // and checking it.
        shadowOf(tela).clickMenuItem(R.id.menu_limparLog);
        assertTrue(Globais.logEx.isEmpty());

        shadowOf(tela).clickMenuItem(R.id.menu_sobre);
        // About receives the model name and HPI version 12 as extras.
        Intent sobre = shadowOf(tela).getNextStartedActivity();
        assertEquals(Sobre.class.getName(), sobre.getComponent().getClassName());
        assertEquals("Motoscan CDI", sobre.getStringExtra("EQUIP_MODELO"));
        assertEquals(12, sobre.getIntExtra("EQUIP_VERSAO_HPI", 0));

        shadowOf(tela).clickMenuItem(R.id.menu_desconectar);
        assertFalse(cdi.conectado);
        assertTrue(tela.isFinishing());
    }

    @Test
    public void respostaComComandoOuChecksumErradoEhRecusada() {
        abrir(CdiSimulado.ENDERECO);
        ((TabMonitor) tela.adapter.getFragment(0)).fab.performClick();
        // 101 + 5 + 1 + 0 = 107 is a valid checksum, so only the command check can reject this
        // reply; monitoring was paused so that the reset reads this planted reply.
        cdi.transmitir(101, 0x05, 1, 0, 107);
        shadowOf(tela).clickMenuItem(R.id.menu_reset);
        esperar(() -> ShadowToast.showedToast(tela.getString(R.string.erroReset)));

        // Leftover bytes are discarded and the toasts cleared, so the second case is judged on its
        // own.
        tela.comunicacaoBt.limparBufferEntrada();
        ShadowToast.reset();
        // 101 + 199 + 1 + 0 = 301, which is 45 modulo 256, so the trailing 46 fails the checksum.
        cdi.transmitir(101, 0xC7, 1, 0, 46);
        shadowOf(tela).clickMenuItem(R.id.menu_reset);
        esperar(() -> ShadowToast.showedToast(tela.getString(R.string.erroReset)));
        assertFalse(ShadowToast.showedToast(tela.getString(R.string.resetOk)));
    }

    @Test
    public void camposFicamConformeModeloEVersao() {
        abrir(CdiSimulado.ENDERECO);
        // The tags cover CDI version 12, other CDI versions, the ECU-only tag, a tag shared by ECU
        // and CDI, and a tag matching no pattern.
        String[] tags = {"grid_cdi_v1+", "grid_cdi_v12", "grid_cdi_v11", "grid_cdi_v13+", "grid_ecu_v30+",
                "grid_ecu_v1+_cdi_v10+", "outro"};
        LinearLayout form = new LinearLayout(tela);
        for (String tag : tags) {
            GridLayout linha = new GridLayout(tela);
            linha.setTag(tag);
            linha.setVisibility(View.GONE);
            form.addView(linha);
        }
        TextView naoGrid = new TextView(tela);
        naoGrid.setTag("grid_ecu_v30+");
        form.addView(naoGrid);

        // Grids for other versions or the other model are removed, and the v1+, v12, shared and
        // unmatched rows remain. The shared row becomes visible while the unmatched row stays
        // gone. The TextView stays because only GridLayouts are filtered.
        tela.organizarTelaPorVersao(form);
        assertEquals(5, form.getChildCount());
        assertEquals("grid_cdi_v1+", form.getChildAt(0).getTag());
        assertEquals("grid_cdi_v12", form.getChildAt(1).getTag());
        assertEquals("grid_ecu_v1+_cdi_v10+", form.getChildAt(2).getTag());
        assertEquals(View.VISIBLE, form.getChildAt(2).getVisibility());
        assertEquals(View.GONE, form.getChildAt(3).getVisibility());
        assertEquals(naoGrid, form.getChildAt(4));
    }
}
