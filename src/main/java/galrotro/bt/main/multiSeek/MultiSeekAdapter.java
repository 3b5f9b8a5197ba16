/*
 * Builds one grid cell per entry of a float array, each a vertical seek bar with a value label and
 * a title shown on some cells. The array is kept in step with the bars as they move. getView
 * inflates or recycles a cell, tags its bar, wrapper and label with "_" plus the position, and
 * records the cell in a position map. Tapping a wrapper disables every built bar and enables the
 * tapped one, so only one bar is adjustable at a time. Progress changes are converted to real
 * values, stored at the index parsed from the bar's tag, and passed to the listener.
 */
package galrotro.bt.main.multiSeek;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;

import galrotro.bt.R;

public class MultiSeekAdapter  extends BaseAdapter {
    private Context contexto;
    private Point screenSize;
    /**
     * Holds the caller's own array reference, so writes here are visible to the caller; its length
     * sets the number of cells.
     */
    private final float[] valoresSeeks;

    /**
     * Position of the last cell that got a title. It is static, so all adapters share it, and it
     * is reset only when position 0 is freshly inflated.
     */
    static int ultimoTitulo = 0;

    /**
     * Maps each position to the cell last built for it; getItem reads from here.
     */
    SparseArray<View> mMapaViews = new SparseArray<>();


    public MultiSeekAdapter(Context context, float[] _valoresSeeks, Point _screenSize, multiSeekFragmentListener mListener) {
        contexto = context;
        screenSize = _screenSize;
        valoresSeeks = _valoresSeeks;
        mainListener = mListener;
    }

    private View.OnTouchListener gridTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            view.getParent().requestDisallowInterceptTouchEvent(false);
            return false;// If return false, event continue to propagate down the view tree. If return true, consume the event to prevent further propagation of the action.
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label is updated only for drags, but the value below is stored on every change,
            // including setProgress calls from getView.
            if (fromUser)
                mainListener.setSeekLabelText(seekBar, progress);

            // The index comes from the bar's tag, so the value lands at the cell's current
            // position; a missing or unparsable tag gives -1 and nothing is stored.
            int pos = getSeekNumber(seekBar);
            if (pos >= 0)
            {
                float valor = MultiSeekActivityFragment.seekProgressToRealValue(progress);
                valoresSeeks[pos] = valor;
                mainListener.onAtualizarValorSeek(pos, valor);
            }
        }
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private View.OnTouchListener seekBarTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    private View.OnClickListener wrapperClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GridView grid = (GridView) v.getRootView().findViewById(R.id.gridSeeks);
            String id = (String) v.getTag();

            // ---- atualizando a thumb
            String[] tags = id.split("_");
            // Every position is tried, but only bars already built are found by tag.
            for (int i=0;i<grid.getCount();i++)
            {
                VerticalSeekBar seek = (VerticalSeekBar) v.getRootView().findViewWithTag("seekBar_"+i);
                // Rows not built yet have no bar here; getView builds them disabled.
                if (seek == null) continue;
                Drawable thumb = contexto.getResources().getDrawable(R.drawable.ball_disabled24);
                seek.setThumb(thumb);
                seek.setEnabled(false);

            }
            // tags[1] is the position taken from the wrapper tag, e.g. "wrapper_6" gives "6".
            String tagStr = "seekBar_"+tags[1];
            VerticalSeekBar seekBar = (VerticalSeekBar)grid.findViewWithTag(tagStr);
            // The loop above has just disabled this bar as well, so this branch normally runs,
            // enabling the bar, restoring its thumb and refreshing the label and footer.
            if (!seekBar.isEnabled())
            {
                seekBar.setEnabled(true);
                // Load the thumb image from the drawables.
                Drawable thumb = contexto.getResources().getDrawable(R.drawable.ball24);
                seekBar.setThumb(thumb);
                mainListener.setSeekLabelText(seekBar, seekBar.getProgress());
                mainListener.mostrarFooter();
            }

        }
    };

    private View.OnTouchListener wrapperTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
            return  false;// If return false, event continue to propagate down the view tree. If return true, consume the event to prevent further propagation of the action.
        }
    };
    /*
     (interface) multiSeekFragmentListener ==============
        interface responsavel por trazer os eventos dos seekBar e após repassar para quem a implementou
     */
    interface multiSeekFragmentListener {
        void onAtualizarValorSeek(int pos, float valor);
        void setSeekLabelText(SeekBar mSeekBar, int progress);
        void mostrarFooter();
    }

    private multiSeekFragmentListener mainListener;


    @Override
    public int getCount() {
        return valoresSeeks.length;
    }

    @Override
    public Object getItem(int position) {

        // Returns null for a position whose cell has not been built.
        return mMapaViews.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every item reports id 0.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) contexto.getSystemService(contexto.LAYOUT_INFLATER_SERVICE);
        View gridView;
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.vertical_seekbar_layout, null);

            VerticalSeekBarWrapper wrapper = (VerticalSeekBarWrapper) gridView.findViewById(R.id.seekWrapper);
            VerticalSeekBar seekBar = (VerticalSeekBar) gridView.findViewById(R.id.seekBar);
            TextView labelSeek = (TextView) gridView.findViewById(R.id.seekLabel);
            TextView labelTittle = (TextView) gridView.findViewById(R.id.seekTitle);


            // -- titulo/label
            int pos = position + 1;
            // Titles depend on cells being inflated in ascending order. Position 0 shows " 1 ",
            // then each cell four past the last title gets one: 5, 9, 13. One-digit numbers are
            // padded with spaces, giving " 5 " but "13". Recycled cells keep whatever title they
            // were inflated with.
            if (pos == 1) {
                labelTittle.setText(" 1 ");
                labelTittle.setVisibility(View.VISIBLE);
                ultimoTitulo = 1;
            } else if ((pos - ultimoTitulo) == 4) {
                ultimoTitulo = pos;
                String str = "" + pos;
                if (str.length() == 1) {
                    str = " " + str + " ";
                }
                labelTittle.setText(str);
                labelTittle.setVisibility(View.VISIBLE);
            }

            gridView.setOnTouchListener(gridTouchListener);
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            seekBar.setMax(MultiSeekActivityFragment.seekBarMaxValue);
            seekBar.setEnabled(false);
            seekBar.setClickable(true);
            seekBar.setFocusable(true);
            // The tags must be set before the setProgress below, because the change listener uses
            // the tag to decide which array slot to write.
            seekBar.setTag("seekBar_"+position);
            wrapper.setTag("wrapper_"+position);
            labelSeek.setTag("label_"+position);
            // The wrapper height is the screen height minus 300 pixels; a 1920-pixel screen gives
            // 1620.
            float offset = 300;
            float x = (screenSize.y - offset)  ;
            wrapper.getLayoutParams().height = (int) x;
            wrapper.getLayoutParams().width = MultiSeekActivityFragment.SEEKBAR_WIDTH;
            wrapper.requestLayout();
            wrapper.setOnClickListener(wrapperClickListener);
            wrapper.setOnTouchListener(wrapperTouchListener);

            // This call fires onProgressChanged with fromUser false, so the converted value is
            // written back into the array at this position.
            seekBar.setProgress(MultiSeekActivityFragment.realValueToSeekProgress(valoresSeeks[position]));

            String strLabel = valoresSeeks[position] + MultiSeekActivityFragment.sufixoValor;

            labelSeek.setText(strLabel);
        } else {
            gridView = convertView;
            // A recycled row is moved to this position: the map drops its old one, and the tags
            // change before the progress, so the value is stored at this index.
            int anterior = mMapaViews.indexOfValue(gridView);
            if (anterior >= 0) mMapaViews.removeAt(anterior);
            VerticalSeekBar seekBar = (VerticalSeekBar) gridView.findViewById(R.id.seekBar);
            TextView labelSeek = (TextView) gridView.findViewById(R.id.seekLabel);
            seekBar.setTag("seekBar_"+position);
            gridView.findViewById(R.id.seekWrapper).setTag("wrapper_"+position);
            labelSeek.setTag("label_"+position);
            seekBar.setProgress(MultiSeekActivityFragment.realValueToSeekProgress(valoresSeeks[position]));
            labelSeek.setText(valoresSeeks[position] + MultiSeekActivityFragment.sufixoValor);
        }

        // put replaces any cell mapped to this position before.
        mMapaViews.put(position, gridView);


        return gridView;
    }

    // ------------ utils
    private int getSeekNumber(SeekBar seekbar)
    {
        int saida = -1;
        try {
            String s = (String) seekbar.getTag();
            saida = Integer.parseInt(s.split("_")[1]);
        }
        catch (Exception ex) {
        }
        return saida;
    }
}
