/*
 * Checks the splash flow. The terms stay on screen until accepted. The connect button appears
 * after two seconds of main-looper time and opens DeviceList. A second launch skips the terms
 * because the acceptance is kept.
 */
package galrotro.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void termosAceitosUmaVezAbremConexao() {
        SplashActivity tela = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, tela.scrollTermo.getVisibility());
        assertTrue(shadowOf((WebView) tela.htmlTermosUso).getLastLoadData().data.contains("Termos de uso"));
        // The connect button stays hidden while the terms are shown.
        assertEquals(View.INVISIBLE, tela.btnConectar.getVisibility());

        tela.btnAceito.performClick();
        assertEquals(View.INVISIBLE, tela.scrollTermo.getVisibility());
        // The button appears only after delayed work on the main looper, so the clock is advanced
        // two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, tela.btnConectar.getVisibility());
        tela.btnConectar.performClick();
        assertEquals(DeviceList.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());

        // A new instance sees the earlier acceptance: the terms and the accept button are hidden,
        // and the connect button shows after the same delay.
        SplashActivity outra = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.INVISIBLE, outra.scrollTermo.getVisibility());
        assertEquals(View.INVISIBLE, outra.btnAceito.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, outra.btnConectar.getVisibility());
    }
}
