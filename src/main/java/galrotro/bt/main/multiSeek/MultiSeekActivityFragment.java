/*
 * Shows one vertical seek bar per float value in a GridView, through MultiSeekAdapter, plus a
 * footer with plus and minus buttons that step the active bar. Bar progress maps to a real value
 * at 0.25 per step; changes from the adapter are written into valoresReais and passed on to the
 * host listener. Holding a footer button sets clicado and starts a threadOperarSeekBar task that
 * repeats steps on the UI thread, faster over time, until release clears the flag. criarSeekBars
 * must run after onAttach and onCreateView, since it reads contexto and v.
 */
package galrotro.bt.main.multiSeek;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;

import galrotro.bt.R;

public class MultiSeekActivityFragment extends Fragment {

    Context contexto;
    View v;

    Point screenSize;

    GridView gridSeeks;
    LinearLayout layoutSeeks;
    RelativeLayout layoutFooter;
    ImageButton footerMais;
    ImageButton footerMenos;
    TextView footerText;

    /**
     * Progress range used to clamp footer steps; 250 steps at 0.25 give real values 0 to 62.5.
     */
    public static int seekBarMaxValue = 250;
    public static int seekBarMinValue = 0;
    public static String sufixoValor = " º";
    /**
     * Real units per progress step; seekProgressToRealValue multiplies by it and
     * realValueToSeekProgress divides and truncates, so 10.3 gives progress 41, which reads back
     * as 10.25.
     */
    private static float seekBarRealEscala = 0.25f;

    float[] valoresReais;

    /**
     * Monitor held by operarSeekAtivo, so steps on the active bar run one at a time.
     */
    final Trava trava = new Trava();

    /**
     * Column width in pixels, also used to size the grid in criarSeekBars.
     */
    public static final int SEEKBAR_WIDTH = 100;

    multiSeekFragmentListener mListener;
    MultiSeekActivity mainListener;

    Boolean anexado = false;
    /**
     * True while a footer button is held; the repeat task loops on it, and release, cancel or
     * detach clears it.
     */
    Boolean clicado = false;
    int valor = 0;

    interface multiSeekFragmentListener {
        void onAtualizarValor(int posicao, float real);
    }

    MultiSeekAdapter.multiSeekFragmentListener adapterListener = new MultiSeekAdapter.multiSeekFragmentListener() {
        @Override
        public void onAtualizarValorSeek(int posicao, float novoValor) {
            // Keeps the fragment's copy current before telling the host; mListener must be set
            // through setListener before the adapter reports a change.
            valoresReais[posicao] = novoValor;
            mListener.onAtualizarValor(posicao, novoValor);
        }

        @Override
        public void mostrarFooter() {
            layoutFooter.setVisibility(View.VISIBLE);
        }

        @Override
        public void setSeekLabelText(SeekBar seekBar, int progress) {
            mudarTextoLabels(seekBar, progress);
        }
    };

    private View.OnClickListener footerMaisListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    private View.OnClickListener footerMenosListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            operarSeekAtivo(-1);
        }
    };

    private View.OnTouchListener footerMaisTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Only one press runs a repeat task at a time; the task reads clicado on each
                    // pass of its loop.
                    if (!clicado) {
                        clicado = true;

                        new threadOperarSeekBar(1).execute();

                        break;
                    }
                    // already pressed: falls through and releases
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    clicado = false;
                    break;
            }

            return true;
        }
    };

    private View.OnTouchListener footerMenosTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    if (!clicado) {
                        clicado = true;

                        new threadOperarSeekBar(-1).execute();

                        break;
                    }
                    // already pressed: falls through and releases
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    clicado = false;
                    break;
            }

            return true;
        }
    };

    Thread threadOperarSeek = new Thread(new Runnable() {
        @Override
        public void run() {
            synchronized (trava) {

                while (clicado) {

                    operarSeekAtivo(1);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_multi_seek, container, false);

        return v;
    }

    @Override
    public void onAttach( Context contexto ) {

        super.onAttach( contexto );

        this.contexto = contexto;

        mainListener = (MultiSeekActivity) getActivity();
        if( mainListener != null ) {
            anexado = true;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A held footer button no longer gets its release, so its repeat task ends here.
        clicado = false;
    }

    private void adicionarTodosSeeks(int qtdeSeeks) {
        // The adapter gets the values, the screen size and adapterListener, through which it
        // reports value changes, footer display and label updates.
        MultiSeekAdapter adapter = new MultiSeekAdapter(contexto, valoresReais, screenSize, adapterListener);
        gridSeeks.setAdapter(adapter);
    }

    private void adicionarSeek(int numeroItem) {
        GridLayout grid = new GridLayout(contexto);
        VerticalSeekBarWrapper wrapper = new VerticalSeekBarWrapper(contexto);
        LinearLayout.LayoutParams wparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapper.setLayoutParams(wparam);
        VerticalSeekBar seek = new VerticalSeekBar(contexto);
        seek.setRotationAngle(270);
        ViewGroup.LayoutParams sparam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView label = new TextView(contexto);
        label.setText( "Item " + numeroItem );

        layoutSeeks.addView( grid );

        grid.addView(wrapper);
        wrapper.addView(seek);
    }

    static float seekProgressToRealValue(int seekProgress) {
        return seekProgress * seekBarRealEscala;
    }

    static int realValueToSeekProgress(float realValue) {
        return (int) (realValue / seekBarRealEscala);
    }

    private void operarSeekAtivo( int somarValor ) {
        synchronized (trava) {
            VerticalSeekBar seek = null;
            // The active bar is the first, by index, whose tag seekBar_i is found in the grid and
            // that is enabled; findViewWithTag only finds views the grid currently holds.
            for( int i=0 ; i < valoresReais.length ; i++ ) {

                seek = (VerticalSeekBar) gridSeeks.findViewWithTag("seekBar_" + i);

                if(seek != null && seek.isEnabled())
                    break;

            }

            if (seek != null) {
                int progresso;
                try {
                    progresso = seek.getProgress() + somarValor;
                } catch( NullPointerException ex ) {
                    progresso = 0;
                }
                // Clamps to 0..seekBarMaxValue: at 248, a step of +8 gives 256, stored as 250.
                progresso = progresso <= 0 ? 0 : progresso;
                progresso = progresso >= seekBarMaxValue ? seekBarMaxValue : progresso;
                seek.setProgress( progresso );

                mudarTextoLabels(seek, progresso);

            }
        }
    }

    private void mudarTextoLabels(SeekBar seekBar, int progress) {

        String tag = (String) seekBar.getTag();
        // A tag seekBar_3 gives label_3; the tag must contain an underscore and a matching label
        // must be in the grid, or this throws.
        String[] tokens = tag.split("_");
        String tagLabel = "label_" + tokens[1];

        TextView seekLabel = (TextView) gridSeeks.findViewWithTag(tagLabel);

        // Display the current progress of SeekBar
        float valor = seekProgressToRealValue(progress);
        // Progress 3 shows as "0.75 º" on both the bar's label and the footer.
        String strText = valor + sufixoValor;
        seekLabel.setText(strText);
        footerText.setText(strText);
    }

    class threadOperarSeekBar extends AsyncTask<Void, Void, Void> {

        int valorSomar = 0;
        int sleep_time = 400;
        int i = 0;
        // Taken on the UI thread at the press, since getActivity() is null once detached.
        final Activity atividade = getActivity();

        threadOperarSeekBar(int valorSomar) {
            super();
            this.valorSomar = valorSomar;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a worker thread; each step is posted to the UI thread, where the views are
            // touched, and then the worker sleeps sleep_time.
            while (clicado) {

                atividade.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        operarSeekAtivo(valorSomar);
                        // Acceleration by step count: steps 1-4 use the starting amount about 400
                        // ms apart, steps 5-15 use four times it about 150 ms apart, and later
                        // steps eight times it about 50 ms apart. Holding plus therefore steps +1,
                        // then +4, then +8.
                        i++;
                        if (i == 4) {
                            sleep_time = 150;
                            valorSomar *= 4;
                        }
                        if (i == 15) {
                            sleep_time = 50;
                            valorSomar *= 2;
                        }
                    }
                });

                try
                {
                    Thread.sleep(sleep_time);
                }
                catch (InterruptedException e)
                {
                }

            }

            return  null;
        }
    }

    public void setListener( multiSeekFragmentListener listener ) {
        this.mListener = listener;
    }

    public void criarSeekBars( float[] valoresReais) {

        // Stores the caller's array reference without copying, so edits made here are seen by the
        // caller too.
        this.valoresReais = valoresReais;

        WindowManager wm = (WindowManager) contexto.getSystemService(Context.WINDOW_SERVICE);
        screenSize = new Point();

        Display display = wm.getDefaultDisplay();
        display.getSize(screenSize);

        layoutFooter = (RelativeLayout) v.findViewById(R.id.footer);
        footerMais = (ImageButton) v.findViewById(R.id.footerMais);
        footerMais.setOnClickListener(footerMaisListener);
        footerMais.setOnTouchListener(footerMaisTouchListener);

        footerMenos = (ImageButton) v.findViewById(R.id.footerMenos);
        footerMenos.setOnClickListener(footerMenosListener);
        footerMenos.setOnTouchListener(footerMenosTouchListener);

        footerText = (TextView) v.findViewById(R.id.footerText);

        gridSeeks = (GridView) v.findViewById(R.id.gridSeeks);
        // Width grows with the value count, e.g. 8 values give 8 * 100 + 50 = 850 pixels, room for
        // one 100-pixel column per value plus 50.
        gridSeeks.getLayoutParams().width = valoresReais.length * SEEKBAR_WIDTH + 50;
        gridSeeks.requestLayout();
        gridSeeks.setColumnWidth(SEEKBAR_WIDTH);

        adicionarTodosSeeks(29);

    }
}
