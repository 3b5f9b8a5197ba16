/*
 * Hosts a screen for editing an array of floats passed in the "ARRAY_VALORES" extra, titled from
 * the "TITULO" extra. The layout's fragment edits the values and reports each change through
 * fragmentListener into the static valoresReais. The save action returns that array as
 * "ARRAY_GRAVAR" with RESULT_OK, while Up returns RESULT_CANCELED with no data.
 */
package galrotro.bt.main.multiSeek;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import galrotro.bt.R;

public class MultiSeekActivity extends AppCompatActivity {

    MultiSeekActivityFragment.multiSeekFragmentListener fragmentListener = new MultiSeekActivityFragment.multiSeekFragmentListener() {
        @Override
        public void onAtualizarValor(int posicao, float novoValor) {
            // The fragment writes the same array before calling this, since it holds the reference
            // handed to criarSeekBars, so this store repeats that write.
            valoresReais[posicao] = novoValor;
        }
    };

    MultiSeekActivityFragment fragBarras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_multi_seek);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if( bundle != null ) {
            float[] arrayValores = (float[]) bundle.get("ARRAY_VALORES");
            valoresReais = arrayValores;

            String titulo = (String) bundle.get("TITULO");
            MultiSeekActivity.titulo = titulo;

            // The fragment is declared in the layout, so it exists only after setContentView; the
            // listener is set before criarSeekBars so the first changes already reach the
            // activity.
            fragBarras = (MultiSeekActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragBarras);

            fragBarras.setListener(fragmentListener);

            fragBarras.criarSeekBars( valoresReais );

        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.multiSeekToolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras, titulo keeps whatever a previous instance left in the static field.
        getSupportActionBar().setTitle(titulo);
    }

    /**
     * Static, so the values and title are shared by all instances and outlive this one within the
     * process.
     */
    static float[] valoresReais;
    static String titulo;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_saveall:

                Intent output = new Intent();

                output.putExtra("ARRAY_GRAVAR", valoresReais);

                setResult(RESULT_OK, output);

                finish();
                break;


            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_multi_seek, menu);

        return true;
    }

}
