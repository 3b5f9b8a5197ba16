/*
 * Boots the launcher activity under Robolectric with the simulated CDI already paired, then walks
 * the visible view tree, printing button labels, non-empty texts and WebView HTML as text, and
 * renders the decor view into a PNG.
 */
package galrotro.bt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host (README's start command): Bluetooth
 * on with the simulated CDI paired, the launcher activity from the manifest, then prints what the
 * screen shows and writes a screenshot to target/tela-inicial.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        // Pairing comes before the activity is built, so anything it does with Bluetooth while
        // starting finds the adapter on and the CDI bonded.
        CdiSimulado.parear();
        Context contexto = RuntimeEnvironment.getApplication();
        Intent inicio = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> classe = Class.forName(inicio.getComponent().getClassName()).asSubclass(Activity.class);
        Activity tela = Robolectric.buildActivity(classe, inicio).setup().get();
        // setup() runs create, start and resume; idling the main looper then runs the tasks they
        // posted before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View raiz = tela.getWindow().getDecorView();
        System.out.println("== " + classe.getSimpleName() + " ==");
        mostrar(raiz);
        // The bitmap takes the laid-out size of the decor view; createBitmap throws
        // IllegalArgumentException if either size is zero.
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        // FileOutputStream throws FileNotFoundException if the target directory does not exist.
        try (FileOutputStream arquivo = new FileOutputStream("target/tela-inicial.png")) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, arquivo);
        }
        System.out.println("Tela salva em target/tela-inicial.png");
    }

    private static void mostrar(View v) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is a ViewGroup and Button is a TextView, so each is tested before its parent
        // type; a Button prints as "[ text ]" rather than bare text.
        if (v instanceof WebView) {
            System.out.println(Html.fromHtml(shadowOf((WebView) v).getLastLoadData().data, 0));
        } else if (v instanceof Button) {
            System.out.println("[ " + ((Button) v).getText() + " ]");
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                mostrar(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
