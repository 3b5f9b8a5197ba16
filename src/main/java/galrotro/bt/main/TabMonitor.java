/*
 * Shows live battery voltage and engine RPM as text, on a speedometer gauge and, while monitoring,
 * as a scrolling two-line chart. onCreateView builds the gauge and chart with fixed bands and
 * limit lines at 8 and 12 on the scaled RPM axis. displayBateriaRpm then feeds each reading into
 * all three, dividing RPM by RPM_MULTIPLICADOR_DISPLAY so the gauge, chart and bands share one
 * unit. Monitoring itself is held by the host MainActivity. The floating button toggles it there,
 * and setUserVisibleHint syncs the button icon and resumes monitoring paused by a tab change.
 */
package galrotro.bt.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cardiomood.android.controls.gauge.SpeedometerGauge;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;

import galrotro.bt.Globais;
import galrotro.bt.R;
import galrotro.bt.Util;

public class TabMonitor extends Fragment {

    Context contexto;
    LineChart grafico;
    SpeedometerGauge speedometer;
    FloatingActionButton fab;
    TextView msBateria;
    TextView msRpm;
    /**
     * Host activity set in onAttach; null until then, which is why setUserVisibleHint checks it.
     */
    MainActivity mainActivityListener;

    Boolean anexado = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_main, container, false);

        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mudarMonitor();
            }
        });

        // Motor RPM
        speedometer = (SpeedometerGauge) v.findViewById(R.id.speedometer);
        // Cut-off at 8 and maximum at 12, in the same scaled unit as the gauge readings.
        prepararMedidorRpm(8.0f, 12.0f);

        // GRAFICO
        grafico = (LineChart) v.findViewById(R.id.grafico);

        prepararGrafico();

        // Reuses the gauge's 8 and 12 thresholds so the chart's dashed lines match the gauge's
        // coloured bands.
        graficoSetLimitLines(8.0f, 12.0f);

        // Tensao Bateria
        msBateria = (TextView) v.findViewById(R.id.msBateria);
        msRpm = (TextView) v.findViewById(R.id.msRpm);

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before attachment or view creation, so both the host and the button
        // are checked for null before use.
        if (isVisibleToUser) {
            if (mainActivityListener != null) {
                Boolean monitorando = mainActivityListener.isMonitorando();
                atualizarImagemBotaoFab(monitorando);

                // If monitoring was paused because the user left this tab, the host resumes it and
                // the icon is forced to pause, since monitoring is running again.
                if (mainActivityListener.isMonitorPausadoMudancaAba()) {
                    mainActivityListener.retornarMonitorMudancaAba();
                    atualizarImagemBotaoFab(true);
                }
            }
        }
    }

    @Override
    public void onAttach(Context contexto) {
        super.onAttach(contexto);
        this.contexto = contexto;
        mainActivityListener = (MainActivity) getActivity();

        if (mainActivityListener != null) {
            anexado = true;
        }
    }

    /**
     * Shows the pause icon while monitoring runs and the play icon while stopped, so the button
     * always offers the opposite action.
     */
    protected void atualizarImagemBotaoFab(Boolean monitorando) {
        if (fab != null) {
            if (monitorando) {
                fab.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                fab.setImageResource(android.R.drawable.ic_media_play);
            }
        }
    }

    public void mudarMonitor() {
        Boolean monitorando = mainActivityListener.isMonitorando();
        if (!monitorando) {
            mainActivityListener.setMonitorState(true);
        } else {
            mainActivityListener.setMonitorState(false);
        }
        // Uses the negated old state because that is the state just requested from the host.
        atualizarImagemBotaoFab(!monitorando);
    }

    public void displayBateriaRpm(String bateria, String rpm, Boolean monitor) {
        // Readings arrive as strings, and Float.parseFloat throws NumberFormatException on text
        // that is not a number.
        Float batFloat = Float.parseFloat(bateria);
        Float rpmFloat = Float.parseFloat(rpm);

        String labelBat = Util.formatarDecimal(batFloat) + " V";

        msBateria.setText(labelBat);

        String rpmStr = Util.formatarDecimal(rpmFloat) + " RPM";
        msRpm.setText(rpmStr);
        float rpmEscalaMil = rpmFloat / Globais.RPM_MULTIPLICADOR_DISPLAY;
        speedometer.setSpeed(rpmEscalaMil);

        // Labels and gauge always update, but a chart point is added only when monitor is true, so
        // the chart does not grow while idle.
        if (monitor) {
            adicionarEntradaGrafico(rpmEscalaMil, batFloat);
        }

    }

    private void prepararGrafico() {

        // no data text
        grafico.setDescription("");
        grafico.setNoDataTextDescription(getResources().getString(R.string.msgSemDados));

        // enable touch gestures
        grafico.setTouchEnabled(true);
        grafico.setDragEnabled(true);
        grafico.setScaleEnabled(true);
        grafico.setDrawGridBackground(false);
        grafico.setPinchZoom(true);

        // set an alternative background color
        grafico.setBackgroundColor(Color.TRANSPARENT);

        int corRpm = getResources().getColor(R.color.grafico_linha_rpm);
        int corRpmFill = getResources().getColor(R.color.grafico_linha_rpm_fill);
        LineDataSet setRpm = createSet("motor" + " (rpm x 1000)", corRpm, corRpmFill); //RPM
        LineDataSet setBateria = createSet("bateria" + " (V)", getResources().getColor(R.color.grafico_linha_bateria), Color.TRANSPARENT); // Bateria

        // Starts with no x values; adicionarEntradaGrafico adds one empty label per sample to keep
        // the x count equal to the entry count.
        ArrayList<String> graficoXvals = new ArrayList<String>();
        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(setRpm);
        dataSets.add(setBateria);

        // create a data object with the datasets
        LineData data = new LineData(graficoXvals, dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        // set data
        grafico.setData(data);

        // get the legend (only possible after setting data)
        Legend l = grafico.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.SQUARE);
        l.setTextColor(Color.BLACK);

        XAxis xl = grafico.getXAxis();
        xl.setTextColor(Color.BLACK);
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setSpaceBetweenLabels(5);
        xl.setEnabled(true);

        YAxis leftAxis = grafico.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        // A fixed 0–15 left axis carries both scaled RPM and volts, and the right axis is
        // disabled, so both lines share one scale.
        leftAxis.setAxisMaxValue(15f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setStartAtZero(false);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = grafico.getAxisRight();
        rightAxis.setEnabled(false);
    }

    private void adicionarEntradaGrafico(Float rpmAtual, Float bateriaAtual) {

        LineData data = grafico.getData();

        if (data != null) {

            LineDataSet setBateria = data.getDataSetByIndex(0);
            LineDataSet setRpm = data.getDataSetByIndex(1);
            // Grows the x-value list by one so the new entries have an x slot; the labels
            // themselves are left blank.
            data.addXValue(""); // Apenas para aumentar o tamanho arraylist

            // Each entry's x index is the data set's current entry count, so every sample lands
            // one step right of the previous one.
            data.addEntry(new Entry(rpmAtual, setRpm.getEntryCount()), 0);
            data.addEntry(new Entry(bateriaAtual, setBateria.getEntryCount()), 1);

            grafico.notifyDataSetChanged();

            // limit the number of visible entries
            grafico.setVisibleXRangeMaximum(120f); // Visualiza os últimos 120 comandos

            // move to the latest entry
            grafico.moveViewToX(data.getXValCount() - 121);
        }
    }

    private LineDataSet createSet(String label, int cor, int fillColor) {
        // Starts with no entries; points are only ever added by adicionarEntradaGrafico.
        LineDataSet set = new LineDataSet(null, label);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(cor);
        if (fillColor > 0) {
            set.setFillColor(fillColor);
        }
        set.setCircleColor(Color.TRANSPARENT);
        set.setLineWidth(2f);
        // Zero-size transparent circles and hidden values leave only the line itself, which keeps
        // a dense live chart readable.
        set.setCircleSize(0f);
        set.setFillAlpha(65);
        set.setFillColor(ColorTemplate.getHoloBlue());
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(9f);
        set.setDrawValues(false);
        return set;
    }

    void graficoSetLimitLines(float rpmCorte, float rpmMax) {

        LimitLine ll1 = new LimitLine(rpmMax, "RPM Máximo");
        ll1.setLineWidth(1f);
        ll1.enableDashedLine(10f, 10f, 0f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll1.setTextSize(10f);
        ll1.setLineColor(getResources().getColor(R.color.grafico_rpm_max));

        LimitLine ll2 = new LimitLine(rpmCorte, "RPM Corte");
        ll2.setLineWidth(1f);
        ll2.enableDashedLine(10f, 10f, 0f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll2.setLineColor(getResources().getColor(R.color.grafico_rpm_corte));
        ll2.setTextSize(10f);

        YAxis leftAxis = grafico.getAxisLeft();
        // Clears old limit lines first, so repeated calls replace the thresholds instead of
        // stacking duplicates.
        leftAxis.removeAllLimitLines(); // reset line
        leftAxis.addLimitLine(ll1);
        leftAxis.addLimitLine(ll2);
        leftAxis.setDrawLimitLinesBehindData(true);
    }


    /**
     * Colours the gauge in up to three bands: normal up to rpmCorte, cut-off up to rpmMax, and
     * maximum up to the gauge's top. Each band is added only when it is non-empty. With 8 and 12
     * this gives 0–8, 8–12 and 12 to the top, the last only if the top exceeds 12.
     */
    protected void prepararMedidorRpm(float rpmCorte, float rpmMax) {
        // Medidor RPM
        float rpmMaxPossivel = Globais.RPM_MAX_POSSIVEL / Globais.RPM_MULTIPLICADOR_DISPLAY;

        speedometer.setLabelConverter(new SpeedometerGauge.LabelConverter() {
            @Override
            public String getLabelFor(double progress, double maxProgress) {
                // Tick labels show the scaled value rounded to a whole number.
                return String.valueOf((int) Math.round(progress));
            }
        });


        speedometer.setMaxSpeed(rpmMaxPossivel);
        speedometer.setMajorTickStep(3);
        speedometer.setMinorTicks(2);

        // RPM Regular
        speedometer.clearColoredRanges(); // para nao sobrepor os criados anteriormente

        // Add colored ranges
        if (rpmCorte > 0) {
            speedometer.addColoredRange(0, rpmCorte, getResources().getColor(R.color.rpm_normal));
        }

        // RPM corte caso exista
        if (rpmMax > rpmCorte) {
            speedometer.addColoredRange(rpmCorte, rpmMax, getResources().getColor(R.color.rpm_corte));
        }

        // RPM maximo
        if (rpmMaxPossivel > rpmMax) {
            speedometer.addColoredRange(rpmMax, rpmMaxPossivel, getResources().getColor(R.color.rpm_maximo));
        }

        speedometer.setDefaultColor(Color.BLUE);
        speedometer.setLabelTextSize(12);
        speedometer.setActivated(true);
    }

    /**
     * Lists the monitoring calls this fragment makes on its host: reading and setting the monitor
     * state, and checking or resuming a pause caused by a tab change.
     */
    interface principal {
        Boolean isMonitorando();

        void setMonitorState(Boolean monitor);

        Boolean isMonitorPausadoMudancaAba();

        void retornarMonitorMudancaAba();
    }

}
