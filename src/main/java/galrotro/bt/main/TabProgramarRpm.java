/*
 * Lets the user set an engine's maximum and cut RPM with two seek bars and pick a cut type with a
 * spinner, while a speedometer gauge shows the live RPM over three coloured bands. Dragging a bar
 * only previews the change: its label and the gauge bands follow the finger. The rpmMax and
 * rpmCorte fields and the host activity change only when the finger lifts, through alterarRpmMax
 * or alterarRpmCorte, which keep the cut below the maximum. The host must be MainActivity. It
 * receives the committed values and sends back readings through displayRpm and stored settings
 * through carregarDadosIniciais.
 */
package galrotro.bt.main;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cardiomood.android.controls.gauge.SpeedometerGauge;

import galrotro.bt.Globais;
import galrotro.bt.R;
import galrotro.bt.Util;

public class TabProgramarRpm extends Fragment {

    SpeedometerGauge rpmMonitor;
    Spinner spinnerTipoCorte;

    TextView labelRpmAtual;
    TextView labelRpmCorte;
    TextView labelRpmMax;

    SeekBar seekRpmMax;
    SeekBar seekRpmCorte;

    /**
     * Host activity, cast in onAttach; the listeners call it without a null check, so they rely on
     * the fragment being attached.
     */
    MainActivity mainListener;
    Boolean anexado = false;

    LinearLayout layoutForm;
    /**
     * Committed limits, as last accepted or loaded; the alterar methods keep rpmCorte below
     * rpmMax, and these defaults give the first gauge bands before any data arrives.
     */
    int rpmMax = 12000;
    int rpmCorte = 8000;

    Boolean carregandoValoresIniciais = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_programar_rpm, container, false);

        rpmMonitor = (SpeedometerGauge) v.findViewById(R.id.rpmMonitor);
        // Runs before the seek bars are looked up, so the gauge draws its first bands from the
        // field defaults, 8000 and 12000.
        prepararMedidorRpm();

        layoutForm = (LinearLayout) v.findViewById(R.id.rpmLayoutForm);

        labelRpmAtual = (TextView) v.findViewById(R.id.labelRpmAtual);
        labelRpmMax = (TextView) v.findViewById(R.id.labelRpmMax);
        labelRpmCorte = (TextView) v.findViewById(R.id.labelRpmCorte);

        seekRpmCorte = (SeekBar) v.findViewById(R.id.rpmCorte);
        seekRpmMax   = (SeekBar) v.findViewById(R.id.rpmMax);

        spinnerTipoCorte = (Spinner) v.findViewById(R.id.spinnerTipoCorte);

        /*INFORMANDO LISTENERS*/

        seekRpmMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Preview only: this also fires for setProgress calls made by the code, such as a
                // revert or carregarDadosIniciais, so the label and bands always follow the bar
                // while rpmMax stays unchanged.
                int rpm = seekProgressToRpm(progress);
                displayRpmLabel(rpm, labelRpmMax, "");
                atualizarRangesMonitorRpm(rpmCorte, rpm);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int rpm = seekProgressToRpm(seekRpmMax.getProgress());
                // Commits only on release, so one drag makes one check and at most one call to the
                // host.
                alterarRpmMax( rpm, true );
            }
        });

        seekRpmCorte.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                int rpm = seekProgressToRpm(progress);
                displayRpmLabel(rpm, labelRpmCorte, "");
                atualizarRangesMonitorRpm(rpm, rpmMax);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int rpm = seekProgressToRpm(seekRpmCorte.getProgress());
                alterarRpmCorte(rpm, true);
            }
        });

        spinnerTipoCorte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Skips the first selection, which Android's Spinner reports on its own after layout,
            // so opening the tab sends nothing to the host.
            Boolean isLoaded = false;

            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {

                int tag = -1;
                // The tag holds the last position known to the host; with no tag set, unboxing
                // null throws, tag stays -1, and any position then counts as a change.
                try { tag = (int) spinnerTipoCorte.getTag(); } catch (Exception ex) { }

                // A position equal to the tag came from carregarDadosIniciais, which sets the tag
                // before selecting, so it is not echoed back to the host.
                if( tag != position  &&  isLoaded ) {

                    spinnerTipoCorte.setTag(position);
                    mainListener.setTipoCorte(spinnerTipoCorte.getSelectedItemPosition());
                }
                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        /*FIM LISTENERS*/

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if( mainListener != null ) {

        }
    }

    @Override
    public void onAttach(Context contexto) {
        super.onAttach(contexto);

        // getActivity() is cast to MainActivity, so hosting this fragment in any other activity
        // throws ClassCastException.
        mainListener = (MainActivity) getActivity();
        if( mainListener != null ) {
            anexado = true;
        }
    }

    protected void prepararMedidorRpm() {

        rpmMonitor.setLabelConverter(new SpeedometerGauge.LabelConverter() {
            @Override
            public String getLabelFor(double progress, double maxProgress) {
                // Tick labels are whole RPM numbers, e.g. 1999.6 is shown as 2000.
                return String.valueOf((int) Math.round(progress));
            }
        });

        rpmMonitor.setMaxSpeed(Globais.RPM_MAX_POSSIVEL);
        rpmMonitor.setMajorTickStep(Globais.RPM_PASSO_MOSTRADOR);
        rpmMonitor.setMinorTicks(2);

        atualizarRangesMonitorRpm(rpmCorte, rpmMax);

        rpmMonitor.setDefaultColor( getResources().getColor( R.color.rpm_normal ) );
        rpmMonitor.setLabelTextSize(12);
        rpmMonitor.setActivated(true);


    }

    public void displayRpm(String bateria, String rpm, Boolean monitor) {

        // The reading arrives as text; text that is not a number makes parseFloat throw
        // NumberFormatException before the needle or label change.
        Float rpmFloat = Float.parseFloat(rpm);
        rpmMonitor.setSpeed(rpmFloat);

        displayRpmLabel( rpmFloat, labelRpmAtual, "" );

    }

    /**
     * Calls with fromUser false change nothing. The maximum must be above the current cut value,
     * and one of 11000 or more also needs confirmation in a dialog.
     */
    private void alterarRpmMax( final int seekPos , Boolean fromUser ) {
        Util u = new Util();

        if (fromUser) {
            // A valid maximum at or above the alert threshold is held until the user confirms; the
            // fields and the host change only in listenerOk.
            if(seekPos >= Globais.RPM_MAXIMO_ALERTA && seekPos > rpmCorte) {

                DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        rpmMax = seekPos;
                        displayRpmLabel(seekPos, labelRpmMax, "");
                        atualizarRangesMonitorRpm(rpmCorte, rpmMax);
                        mainListener.setRpmMaximo(seekPos);
                    }
                };

               DialogInterface.OnClickListener listenerCancelar = new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                        // Cancel moves the bar back to the committed maximum; that setProgress
                        // fires onProgressChanged, which restores the label and bands the drag had
                        // previewed.
                        seekRpmMax.setProgress(rpmToSeekProgress(rpmMax));
                   }
               };

               u.msgDialogConfirmacaoCiencia(getContext(), "Atenção", getString(R.string.msgAlertaRpmMaximo), listenerOk, listenerCancelar );

            } else {
               // A maximum equal to or below the cut is refused, e.g. cut 8000 and a drag to 8000;
               // the bar snaps back and an error toast is shown.
               if (seekPos <= rpmCorte) {

                   seekRpmMax.setProgress(rpmToSeekProgress(rpmMax));
                   mainListener.msg(getString(R.string.erroRpmCorteMaiorRpmMax), Toast.LENGTH_LONG);

               } else {
                   rpmMax = seekPos;
                   displayRpmLabel(seekPos, labelRpmMax, "");
                   atualizarRangesMonitorRpm(rpmCorte, rpmMax);
                   mainListener.setRpmMaximo(seekPos);
               }
            }
        }
    }

    private void alterarRpmCorte( final int seekPos , Boolean fromUser ) {
        if (fromUser) {

            // The cut must stay strictly below the maximum: with max 12000, a cut of 12000 is
            // refused and the bar returns to the old cut.
            if (seekPos >= rpmMax) {

                seekRpmCorte.setProgress(rpmToSeekProgress(rpmCorte));

                mainListener.msg(getString(R.string.erroRpmCorteMaiorRpmMax), Toast.LENGTH_LONG);

            } else {
                rpmCorte = seekPos;
                displayRpmLabel(seekPos, labelRpmCorte, "");
                atualizarRangesMonitorRpm(rpmCorte, rpmMax);
                mainListener.setRpmCorte(seekPos);

            }

        }
    }

    protected void atualizarRangesMonitorRpm(int valorRpmCorte, int valorRpmMax) {

        // Cleared first because this runs on every drag step; otherwise the bands would pile up.
        rpmMonitor.clearColoredRanges();

        // Three bands: normal colour from zero to the cut, cut colour from cut to max, max colour
        // from max to RPM_MAX_POSSIVEL, each skipped when empty or inverted. With cut 8000 and max
        // 12000 the bands are 0-8000, 8000-12000 and 12000 to the gauge top, if that is higher.
        if( valorRpmCorte > 0 )
            rpmMonitor.addColoredRange( 0, valorRpmCorte, getResources().getColor( R.color.rpm_normal ) );

        if( valorRpmMax > valorRpmCorte )
            rpmMonitor.addColoredRange(valorRpmCorte, valorRpmMax, getResources().getColor(R.color.rpm_corte));

        int maximoRpm = Globais.RPM_MAX_POSSIVEL;
        if( maximoRpm > valorRpmMax )
            rpmMonitor.addColoredRange( valorRpmMax, maximoRpm, getResources().getColor( R.color.rpm_maximo ) );
    }

    private int seekProgressToRpm(int progresso) {
        final int multiplicador = Globais.CDI_RPM_MULTIPLICADOR_ESCALA_MENOR;
        final int minimo = Globais.RPM_MINIMO_ESCALA_MENOR;

        // Progress is scaled by the seek multiplier, offset by the scale minimum, then scaled
        // again; e.g. with multipliers 2 and 100 and minimum 10, progress 5 gives (5*2+10)*100 =
        // 2000 RPM.
        return (progresso * Globais.CDI_RPM_MULTIPLICADOR_SEEKBAR + minimo) * multiplicador;
    }

    private int rpmToSeekProgress(int rpm) {
        final int multiplicador = Globais.CDI_RPM_MULTIPLICADOR_ESCALA_MENOR;
        final int minimo = Globais.RPM_MINIMO_ESCALA_MENOR;

        final int semMinimo = (rpm - (minimo * multiplicador));

        // Inverse of seekProgressToRpm using integer division, so RPM between steps rounds down;
        // with the same example numbers 2150 gives (2150-1000)/100/2 = 5, which maps back to 2000.
        return ( (semMinimo / multiplicador) / Globais.CDI_RPM_MULTIPLICADOR_SEEKBAR );

    }

    private void displayRpmLabel(float rpm, TextView label, String sufixo) {
        Util u = new Util();
        String rpmStr = u.formatarDecimal(rpm);
        if( sufixo != "" )
            rpmStr += " " + sufixo;

        label.setText( rpmStr );
    }

    public void carregarDadosIniciais(DadosMotoscan dados) {
        // The fields are set before any setProgress, since the onProgressChanged handlers read
        // rpmCorte and rpmMax to draw the bands. setProgress never reaches the alterar methods, so
        // loading sends nothing back to the host and skips the cut-below-max check.
        rpmMax = dados.motor.getRpmMaximo();
        rpmCorte = dados.motor.getRpmCorte();

        // Only visible controls are moved; a hidden bar keeps its old progress while the fields
        // already hold the loaded values.
        if( seekRpmMax.getVisibility() == View.VISIBLE )
            seekRpmMax.setProgress(rpmToSeekProgress(dados.motor.getRpmMaximo()));

        if( seekRpmCorte.getVisibility() == View.VISIBLE )
            seekRpmCorte.setProgress(rpmToSeekProgress(dados.motor.getRpmCorte()));

        if( spinnerTipoCorte.getVisibility() == View.VISIBLE ) {
            int tipoCorte = dados.motor.getTipoCorteToSpin();

            // Tag first, so onItemSelected sees the tag equal to the position and does not report
            // this selection as a user change.
            spinnerTipoCorte.setTag( tipoCorte );
            spinnerTipoCorte.setSelection(tipoCorte);

        }

    }

    /**
     * Calls the host receives when the user commits a cut, a maximum or a cut type; the fragment
     * invokes them through its MainActivity reference.
     */
    interface interfaceProgramarRpm  {
        void setRpmCorte( int valor  );
        void setRpmMaximo( int valor );
        void setTipoCorte( int valor );

    }
}
