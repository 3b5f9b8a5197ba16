/*
 * Shows the advanced ECU settings tab and forwards every user change to the host MainActivity,
 * which is captured in onAttach and used by all listeners. onCreateView looks up the widgets and
 * wires listeners. carregarDadosIniciais then fills them from a DadosMotoscan; it must run after
 * the view exists. Each spinner's tag holds the last applied position, so a selection is forwarded
 * only when it differs from the tag. Seek bars update their label while dragging and send the
 * value only on release. The two ECU tables are edited in MultiSeekActivity, and the result comes
 * back through onActivityResult, which stores it and calls enviarProgramacoes.
 */
package galrotro.bt.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import galrotro.bt.Globais;
import galrotro.bt.R;
import galrotro.bt.Util;
import galrotro.bt.main.multiSeek.MultiSeekActivity;

public class TabAvancado extends Fragment {

    /**
     * Context received in onAttach; used as the Intent origin when opening MultiSeekActivity.
     */
    Context contexto;
    /**
     * Host activity, set in onAttach; every listener and onActivityResult call it without a null
     * check, so they rely on the fragment being attached.
     */
    MainActivity mainListener;
    LinearLayout layoutForm;

    TextView labelAvanco;
    TextView labelCarburacaoCP;
    TextView labelAlterarAvancoEcu;
    TextView labelAlterarTempoInjecao;

    Spinner spinVolante;
    Spinner spinPotenciaFaisca;
    Spinner spinModeloMoto;

    SeekBar seekAvanco;
    SeekBar seekCarburacaoCP;

    // Controles para alterar o nome e senha do bluetooth da ECU
    EditText edtNovoNome;
    EditText edtNovoPin;
    Button btnNovoNome;
    Button btnNovoPin;

    /**
     * Becomes true in onAttach once getActivity() returned a non-null host.
     */
    Boolean anexado = false;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to decide which
     * ECU table the returned array replaces.
     */
    private static final int REQUEST_CODE_AVANCO = 1;
    private static final int REQUEST_CODE_TEMPO_INJECAO = 2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_avancado, container, false);

        layoutForm = (LinearLayout) v.findViewById(R.id.layoutForm);
        // Labels
        labelAvanco = (TextView) v.findViewById(R.id.labelAvanco);
        labelCarburacaoCP = (TextView) v.findViewById(R.id.labelCarburacaoCP);
        labelAlterarAvancoEcu = (TextView) v.findViewById(R.id.alterarAvancoEcu);
        labelAlterarTempoInjecao = (TextView) v.findViewById(R.id.alterarTempoInjecao);
        // Comboboxes
        spinVolante = (Spinner) v.findViewById(R.id.spinVolante);
        spinPotenciaFaisca = (Spinner) v.findViewById(R.id.spinPotenciaFaisca);
        spinModeloMoto = (Spinner) v.findViewById(R.id.spinModeloMoto);
        // Seekbar
        seekAvanco = (SeekBar) v.findViewById(R.id.seekAvanco);
        seekCarburacaoCP = (SeekBar) v.findViewById(R.id.seekCarburacaoCP);

        // Controles para alterar o nome e senha do bluetooth da ECU
        edtNovoNome = (EditText) v.findViewById(R.id.edtNovoNomeBt);
        edtNovoPin = (EditText) v.findViewById(R.id.edtNovoPin);
        btnNovoNome = (Button) v.findViewById(R.id.btnEnviarNomeBt);
        btnNovoPin = (Button) v.findViewById(R.id.btnEnviarPin);

        btnNovoNome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarNome();
            }
        });
        btnNovoPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarPin();
            }
        });

        spinVolante.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Skips the first callback, which Android fires when the spinner is laid out, so
            // opening the tab never sends a value.
            Boolean isLoaded = false;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int pos = position;
                int tag = -1;
                // An unset tag is null, and unboxing it throws, so the catch leaves tag at -1 and
                // any real position counts as a change.
                try {
                    tag = (Integer) spinVolante.getTag();
                } catch (Exception e) {
                }

                // Example: tag 2 and the user picks 3, so the tag becomes 3 and setVolante(3) is
                // sent; picking 2 again sends nothing.
                if (tag != pos) {
                    if (isLoaded) { // Evitar que rode ao ser carregada a interface
                        spinVolante.setTag(pos);
                        mainListener.setVolante(pos);
                    }
                }
                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) { // Obriga a implementacao ao usar o listener
            }

        });

        spinModeloMoto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            Boolean isLoaded = false;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int pos = position;
                int tag = -1;
                try {
                    tag = (Integer) spinModeloMoto.getTag();
                } catch (Exception e) {
                }

                // Same tag and first-load rule as the flywheel spinner; it sends the selected
                // position, which equals pos here.
                if (tag != pos) {
                    if (isLoaded) { // Evitar que rode ao ser carregada a interface
                        spinModeloMoto.setTag(pos);
                        mainListener.setModeloMoto(spinModeloMoto.getSelectedItemPosition());
                    }
                }
                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) { // Obriga a implementacao ao usar o listener
            }

        });

        spinPotenciaFaisca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            Boolean isLoaded = false;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                final int pos = position;
                final int itemSelecioando = spinPotenciaFaisca.getSelectedItemPosition();
                int tag = -1;
                try {
                    tag = (Integer) spinPotenciaFaisca.getTag();
                } catch (Exception e) {
                }

                // On confirmation, records the new position as applied and sends it.
                DialogInterface.OnClickListener listenerAlertaOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        spinPotenciaFaisca.setTag(pos);
                        mainListener.setPotenciaFaisca(spinPotenciaFaisca.getSelectedItemPosition());
                    }
                };

                // On cancel, puts the spinner back on the position stored in the data to send. The
                // callback this triggers finds pos equal to the tag and does nothing.
                DialogInterface.OnClickListener listenerAlertaCancelar = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        spinPotenciaFaisca.setSelection(mainListener.getDadosAenviar().avancado.getPotenciaFaiscaToSpin());
                    }
                };

                if (tag != pos) {
                    if (isLoaded) { // Evitar que rode ao ser carregada a interface
                        // Positions 1 and 2 need the user's confirmation before they are applied;
                        // any other position is applied at once.
                        if ((pos == 1 || pos == 2)) {
                            // Pede confirmacao antes de aplicar estas opcoes
                            Util.msgDialogConfirmacaoCiencia(
                                    getContext(),
                                    "Atenção",
                                    getString(R.string.msgAlertaPotenciaFaisca),
                                    listenerAlertaOk,
                                    listenerAlertaCancelar
                            );
                        } else {
                            spinPotenciaFaisca.setTag(pos);
                            mainListener.setPotenciaFaisca(spinPotenciaFaisca.getSelectedItemPosition());
                        }
                    }
                }
                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) { // Obriga a implementacao ao usar o listener
            }

        });

        seekAvanco.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is sent only on release, so dragging does not send a stream of
                // commands while the finger moves.
                float avanco = DadosMotoscan.avancoCdiInt8ParaFloat(seekBar.getProgress(), true);
                alterarAvanco(avanco, true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every step, including setProgress calls from carregarDadosIniciais, but
                // only refreshes the label; nothing is sent here.
                float avanco = DadosMotoscan.avancoCdiInt8ParaFloat(progress, true);
                displayLabel(avanco, labelAvanco, "º");
            }
        });

        seekCarburacaoCP.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float carbCP = DadosMotoscan.carburacaCpInt8ParaFloat(seekBar.getProgress());
                alterarCarbCP(carbCP, true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Label-only preview while dragging, like the advance bar.
                float carbCP = DadosMotoscan.carburacaCpInt8ParaFloat(progress);
                displayLabel(carbCP, labelCarburacaoCP, "º");
            }
        });

        labelAlterarAvancoEcu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the multi-value editor with the ECU advance table currently held in the
                // data to send.
                abrirTelaMultiSeek(
                        mainListener.getDadosAenviar().avancado.getAvancoEcu(),
                        REQUEST_CODE_AVANCO,
                        "Avanço"
                );
            }
        });

        labelAlterarTempoInjecao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirTelaMultiSeek(
                        mainListener.getDadosAenviar().avancado.getTempoInjecaoEcu(),
                        REQUEST_CODE_TEMPO_INJECAO,
                        "Tempo de Injeção"
                );
            }
        });

        return v;
    }

    /**
     * Loads saved values into the visible controls only; hidden ones are left alone. Each
     * spinner's tag is set before setSelection, so the callback that follows sees tag equal to
     * position and does not send the value back.
     */
    public void carregarDadosIniciais(DadosMotoscan dados) {
        if (spinVolante.getVisibility() == View.VISIBLE) {
            int volante = dados.avancado.getVolante();
            spinVolante.setTag(volante);
            spinVolante.setSelection(volante);
        }
        if (spinPotenciaFaisca.getVisibility() == View.VISIBLE) {
            int potenciaFaisca = dados.avancado.getPotenciaFaiscaToSpin();
            spinPotenciaFaisca.setTag(potenciaFaisca);
            spinPotenciaFaisca.setSelection(potenciaFaisca);
        }
        if (seekAvanco.getVisibility() == View.VISIBLE) {
            // The bar's zero is AVANCO_CDI_MINIMO_UI, so the stored value is offset. A stored
            // value equal to that minimum puts the bar at progress 0.
            int avanco = dados.avancado.getAvancoCdiInt8() - DadosMotoscan.AVANCO_CDI_MINIMO_UI;
            seekAvanco.setProgress(avanco);
        }
        if (spinModeloMoto.getVisibility() == View.VISIBLE) {
            int modMoto = dados.avancado.getModeloMoto();
            spinModeloMoto.setTag(modMoto);
            spinModeloMoto.setSelection(modMoto);
        }
        if (seekCarburacaoCP.getVisibility() == View.VISIBLE) {
            // Unlike the advance bar, the short-term carburation value is used as progress with no
            // offset.
            int carbCP = dados.avancado.getCarburacaoCurtoPrazoInt8();
            seekCarburacaoCP.setProgress(carbCP);
        }
    }

    /**
     * Updates the label to the final value and sends it to the host, but only when fromUser is
     * true; both seek-bar callers pass true.
     */
    private void alterarAvanco(float novoAvanco, Boolean fromUser) {
        if (fromUser) {
            displayLabel(novoAvanco, labelAvanco, "º");
            mainListener.setAvanco(novoAvanco);
        }
    }

    private void alterarCarbCP(float novoCarbCP, Boolean fromUser) {
        if (fromUser) {
            displayLabel(novoCarbCP, labelCarburacaoCP, "º");
            mainListener.setCarburacaoCP(novoCarbCP);
        }
    }

    /**
     * Formats the value with Util.formatarDecimal and appends a space and the suffix unless the
     * suffix is empty; every caller passes "º".
     */
    private void displayLabel(float valor, TextView label, String sufixo) {
        String texto = Util.formatarDecimal(valor);
        if (!sufixo.equals("")) {
            texto += " "+sufixo;
        }
        label.setText(texto);
    }

    @Override
    public void onAttach(Context contexto) {
        super.onAttach(contexto);

        this.contexto = contexto;

        // The cast throws ClassCastException if the host is not a MainActivity.
        mainListener = (MainActivity) getActivity();
        if (mainListener != null) {
            anexado = true;
        }
    }

    private void abrirTelaMultiSeek(float[] arrayValores, int requestCode, String titulo) {
        Intent intent = new Intent(contexto, MultiSeekActivity.class);
        intent.putExtra("ARRAY_VALORES", arrayValores);
        intent.putExtra("TITULO", titulo);
        // Started from the fragment rather than the activity so the result is delivered to this
        // fragment's onActivityResult with the same request code.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and results without an Intent are ignored, so the stored tables are
        // not changed.
        if(resultCode == Activity.RESULT_OK){
            if (data != null) {
                // A null array leaves the stored table as it was, yet enviarProgramacoes is still
                // called for both known request codes; unknown codes do nothing.
                float[] array = data.getFloatArrayExtra("ARRAY_GRAVAR");

                switch (requestCode) {
                    case TabAvancado.REQUEST_CODE_AVANCO:
                        if (array != null) {
                            mainListener.getDadosAenviar().avancado.setAvancoEcu(array);
                        }
                        mainListener.enviarProgramacoes();
                        break;

                    case TabAvancado.REQUEST_CODE_TEMPO_INJECAO:
                        array = data.getFloatArrayExtra("ARRAY_GRAVAR");
                        if (array != null) {
                            mainListener.getDadosAenviar().avancado.setTempoInjecaoEcu(array);
                        }
                        mainListener.enviarProgramacoes();
                        break;

                    default:
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Writes straight to the Globais singleton, so the new delay is seen by any code that reads
     * that field afterwards.
     */
    public void alterarTempoGravacao(int tempo) {
        Globais globais = Globais.getInstance();
        globais.CDI_TEMPO_ENTRE_COMANDOS_GRAVACAO = tempo;
    }

    public void alterarTempoMonitor(int tempo) {
        Globais globais = Globais.getInstance();
        globais.MONITOR_TEMPO_ENTRE_COMANDOS = tempo;
    }

    private void enviarPin() {
        mainListener.enviarNovoPinBt(edtNovoPin.getText().toString());
    }

    private void enviarNome() {
        mainListener.enviarNovoNomeBt(edtNovoNome.getText().toString());
    }

    /**
     * Declares part of the host calls this fragment makes; the field above is typed as
     * MainActivity directly, and the Bluetooth name and PIN calls are not listed here.
     */
    public interface interfaceAvancado {
        DadosMotoscan getDadosAenviar();
        void setPotenciaFaisca(int potenciaFaisca);
        void setVolante(int volante);
        void setAvanco(float valor);
        void setModeloMoto(int modeloMoto);
        void setCarburacaoCP(float valor);
        void enviarProgramacoes();
    }

}
