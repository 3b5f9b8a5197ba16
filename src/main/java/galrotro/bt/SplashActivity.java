/*
 * Shows the terms of use on first launch and, once they are accepted, hides them and fades in a
 * connect button that opens DeviceList. The accepted flag is kept in this activity's preferences:
 * onCreate reads it to pick which views to show, and the accept button writes it. The activity
 * finishes itself on pause, so leaving it for any reason ends it.
 */
package galrotro.bt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class SplashActivity extends Activity {

    WebView htmlTermosUso;
    ScrollView scrollTermo;
    Button btnConectar;
    Button btnAceito;
    TextView labelVersao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        /**
         * Obtendo referência para o WebView
         */
        htmlTermosUso = (WebView) findViewById(R.id.htmlTermosUso);
        scrollTermo   = (ScrollView) findViewById(R.id.scrollTermoUso);
        btnConectar   = (Button) findViewById(R.id.btnConectar);
        btnAceito     = (Button) findViewById(R.id.btnAceito);
        labelVersao   = (TextView) findViewById(R.id.splash_versao);
        labelVersao.setText(Util.versaoApp(this, false));

        /*
         * Ao clique do botão
         */
        btnConectar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final Intent intent = new Intent(SplashActivity.this, DeviceList.class);
                startActivity(intent);
            }
        });

        // Saves acceptance before hiding the terms, so the next launch takes the already-accepted
        // branch in onCreate.
        btnAceito.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                salvarTermoUsoAceito();
                scrollTermo.setVisibility(View.INVISIBLE);
                btnAceito.setVisibility(View.INVISIBLE);
                mostrarBotaoConectar();
            }
        });

        /**
         * Carregando o código HTML no WebView
         */
        if (termoUsoAceito() == false) {
            scrollTermo.setVisibility(View.VISIBLE);
            htmlTermosUso.loadData(getString(R.string.htmlTermoUso), "text/html; charset=utf-8", "utf-8");
        } else {
            scrollTermo.setVisibility(View.INVISIBLE);
            btnAceito.setVisibility(View.INVISIBLE);
            mostrarBotaoConectar();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means that after DeviceList starts, pressing back there does not
        // return to this screen.
        SplashActivity.this.finish();
    }

    /**
     * Salva nas preferências do celular que o termo de uso foi aceito
     */
    void salvarTermoUsoAceito() {
        // getPreferences is private to this activity, so the save and the load here must both go
        // through this class and the same key. commit writes synchronously, and its boolean result
        // is not checked.
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(this.getString(R.string.prefAceitoTermoUso), true);
        editor.commit();
    }

    /**
     * Carrega das preferências do celular se o termo de uso foi aceito
     *
     * @return valor salvo nas preferencias.
     */
    Boolean termoUsoAceito() {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        // The default of false makes a fresh install, or cleared data, show the terms.
        Boolean aceito = sharedPref.getBoolean(this.getString(R.string.prefAceitoTermoUso), false);
        return aceito;
    }

    private void mostrarBotaoConectar(){
        final Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        // mostra o botão de conectar após 2 segundos
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btnConectar.startAnimation(animFadeIn);
                btnConectar.setVisibility(View.VISIBLE);
            }
        }, 2000);
    }
}
