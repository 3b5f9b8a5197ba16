/*
 * Checks that the about screen's text shows the equipment model and HPI version taken from the
 * intent extras, followed by the app's version.
 */
package galrotro.bt.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SobreTest {

    @Test
    public void mostraModeloVersaoHpiEVersaoDoApp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Sobre.class)
                .putExtra("EQUIP_MODELO", "Motoscan CDI").putExtra("EQUIP_VERSAO_HPI", 12);
        Sobre tela = Robolectric.buildActivity(Sobre.class, intent).setup().get();
        // The assertion reads the first child of the content frame as a TextView, so it depends on
        // the screen putting that text view there.
        ViewGroup conteudo = tela.findViewById(android.R.id.content);
        // The last line follows the app's version, so a change of version means this string must
        // be updated.
        assertEquals("Equipamento: Motoscan CDI\nVersão HPI: 12\nVersão do aplicativo: 1.0-1",
                ((TextView) conteudo.getChildAt(0)).getText().toString());
    }
}
