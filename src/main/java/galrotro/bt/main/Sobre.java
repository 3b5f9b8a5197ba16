package galrotro.bt.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import galrotro.bt.R;
import galrotro.bt.Util;

/**
 * Mostra o modelo e a versão HPI do equipamento conectado e a versão do app.
 */
public class Sobre extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView texto = new TextView(this);
        texto.setText(getString(R.string.textoSobre,
                getIntent().getStringExtra("EQUIP_MODELO"),
                getIntent().getIntExtra("EQUIP_VERSAO_HPI", 0),
                Util.versaoApp(this, true)));
        setContentView(texto);
    }
}
