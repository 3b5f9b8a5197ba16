/*
 * Drives the bar editor: it opens with 29 values, selects a bar by tapping its wrapper, steps that
 * bar with + and - buttons that keep repeating while held, and saves or cancels. It also checks
 * that a cancelled touch or a destroyed screen stops the repeat, and that a grid taller than the
 * screen recycles its rows. The touch helpers both sleep in real time and idle the main looper,
 * and each press waits for exactly one visible step.
 */
package galrotro.bt.main.multiSeek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import galrotro.bt.R;

@RunWith(RobolectricTestRunner.class)
public class MultiSeekActivityTest {

    /**
     * Bar i holds i * 0.5, so bar 3 starts at 1.5 and bar 20 at 10.0.
     */
    private final float[] valores = new float[29];
    private ActivityController<MultiSeekActivity> controle;

    private MultiSeekActivity abrir() {
        for (int i = 0; i < valores.length; i++) {
            valores[i] = i * 0.5f;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiSeekActivity.class)
                .putExtra("ARRAY_VALORES", valores.clone()).putExtra("TITULO", "Avanço");
        controle = Robolectric.buildActivity(MultiSeekActivity.class, intent).setup();
        // Runs the work posted during setup, so the grid's views exist before the tests look them
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return controle.get();
    }

    /** Presses and holds the button until its first step shows, then lets go. */
    private static void pressionar(View botao, MultiSeekActivityFragment barras) throws Exception {
        segurar(botao, barras);
        soltar(botao, MotionEvent.ACTION_UP);
    }

    private static void segurar(View botao, MultiSeekActivityFragment barras) throws Exception {
        // Takes the footer text as a baseline; the loop ends once the first step changes it.
        String antes = barras.footerText.getText().toString();
        botao.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Gives the step at most 5 s of real time; if none shows by then, the assertion fails the
        // test instead of letting it hang.
        long fim = System.currentTimeMillis() + 5000;
        while (barras.footerText.getText().toString().equals(antes)) {
            assertTrue(System.currentTimeMillis() < fim);
            Thread.sleep(5);
            // Each round sleeps 5 ms of real time and also moves the paused looper 10 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets go with the given action, then waits past the next repeat. */
    private static void soltar(View botao, int acao) throws Exception {
        botao.dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, 0, 0, 0));
        // Waits 500 ms so that any further repeat would be due, then runs it. The tests that
        // follow detect an extra step through the footer text.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void barraEscolhidaMudaComMaisEMenosEGrava() throws Exception {
        MultiSeekActivity tela = abrir();
        MultiSeekActivityFragment barras = tela.fragBarras;
        // Tapping the wrapper selects bar 3. Only its seek bar is enabled, and the footer appears
        // showing its value with the degree suffix.
        barras.gridSeeks.findViewWithTag("wrapper_3").performClick();
        assertTrue(barras.gridSeeks.findViewWithTag("seekBar_3").isEnabled());
        assertFalse(barras.gridSeeks.findViewWithTag("seekBar_0").isEnabled());
        assertEquals(View.VISIBLE, barras.layoutFooter.getVisibility());
        assertEquals("1.5 º", barras.footerText.getText().toString());

        pressionar(barras.footerMais, barras);
        // One step is 0.25: 1.5 becomes 1.75, and two minus steps bring it to 1.25. Exact values
        // also show that releasing the button stopped the repeat.
        assertEquals("1.75 º", barras.footerText.getText().toString());
        pressionar(barras.footerMenos, barras);
        pressionar(barras.footerMenos, barras);
        assertEquals("1.25 º", barras.footerText.getText().toString());

        shadowOf(tela).clickMenuItem(R.id.action_saveall);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        valores[3] = 1.25f;
        // The delta is 0 because 1.25 and the i * 0.5 values are exact in float. Every bar but bar
        // 3 must come back unchanged.
        assertArrayEquals(valores, shadowOf(tela).getResultIntent().getFloatArrayExtra("ARRAY_GRAVAR"), 0f);
    }

    @Test
    public void voltarNaoDevolveNada() {
        MultiSeekActivity tela = abrir();
        // Up navigation cancels: the result is RESULT_CANCELED, there is no result intent, and the
        // activity finishes.
        shadowOf(tela).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tela).getResultCode());
        assertNull(shadowOf(tela).getResultIntent());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void botaoCanceladoOuTelaFechadaParaDeRepetir() throws Exception {
        MultiSeekActivityFragment barras = abrir().fragBarras;
        barras.gridSeeks.findViewWithTag("wrapper_3").performClick();
        segurar(barras.footerMais, barras);
        // ACTION_CANCEL must stop the repeat as ACTION_UP does, so after the wait the value is
        // still the single step, 1.75.
        soltar(barras.footerMais, MotionEvent.ACTION_CANCEL);
        assertEquals("1.75 º", barras.footerText.getText().toString());

        final List<Throwable> erros = new ArrayList<>();
        Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught errors from any thread, so a repeat that fires after the screen is
        // destroyed and then throws still fails the test. The finally block puts back the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, erro) -> erros.add(erro));
        try {
            segurar(barras.footerMais, barras);
            // The screen is torn down while the button is still held, with no release event.
            controle.pause().stop().destroy();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            String depois = barras.footerText.getText().toString();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // The text is read after one wait and compared after a second. Equal texts mean no
            // step ran after destroy.
            assertEquals(depois, barras.footerText.getText().toString());
            assertTrue(erros.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(anterior);
        }
    }

    @Test
    public void gradeMaiorQueATelaTrocaDeBarraEReaproveitaLinhas() throws Exception {
        MultiSeekActivityFragment barras = abrir().fragBarras;
        // With one column the 29 rows exceed the screen, so bar 20 has no view until the grid
        // scrolls to it.
        barras.gridSeeks.setNumColumns(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(barras.gridSeeks.findViewWithTag("seekBar_20"));
        barras.gridSeeks.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        // After the scroll, bar 0's row is no longer found by its tag, because the tags follow the
        // positions the rows now show.
        assertNull(barras.gridSeeks.findViewWithTag("seekBar_0"));
        barras.gridSeeks.findViewWithTag("wrapper_20").performClick();
        SeekBar vinte = barras.gridSeeks.findViewWithTag("seekBar_20");
        assertTrue(vinte.isEnabled());
        // A progress of 40 matches 10.0 counted in 0.25 steps, and one plus step then gives 10.25.
        assertEquals(40, vinte.getProgress());
        pressionar(barras.footerMais, barras);
        assertEquals("10.25 º", barras.footerText.getText().toString());
    }
}
