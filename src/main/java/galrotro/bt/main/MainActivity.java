package galrotro.bt.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import galrotro.bt.ComunicacaoBluetooth;
import galrotro.bt.DeviceList;
import galrotro.bt.Globais;
import galrotro.bt.R;
import galrotro.bt.SlidingTabLayout;
import galrotro.bt.Util;
import galrotro.bt.exceptions.BluetoothException;
import galrotro.bt.exceptions.MotoscanComunicacaoException;
import galrotro.bt.exceptions.MotoscanEnviarProgramacaoException;
import galrotro.bt.exceptions.MotoscanMonitorException;
import galrotro.bt.exceptions.MotoscanReceberProgramacaoException;

public class MainActivity extends AppCompatActivity implements
        TabMonitor.principal, TabProgramarRpm.interfaceProgramarRpm, TabAvancado.interfaceAvancado {

    Toolbar toolbar;
    ViewPagerAdapter adapter;
    SlidingTabLayout tabs;
    ViewPager pager;

    private ProgressDialog progress;

    ComunicacaoBluetooth comunicacaoBt; // Controle da comunicacao com bluetooth (baixo nivel)
    ApiMotoscan apiMotoscan; // Controle da organizacao informacoes (alto nivel)

    static Context contexto; // Contexto principal
    private String enderecoBt; // endereco bluetooth do modulo remoto
    static Toast mToast; // Controle da apresentacao de mensagens

    // Interface para interacao com o usuario no Tab RPM
    private TabProgramarRpm.interfaceProgramarRpm interfaceProgRpm;

    // Dados que serao enviados
    private DadosMotoscan dadosMotoscanEnviar;

    public int tentativasEnviarProg = 0;
    TabProgramarRpm tabProgRpm; // Referencia para o fragmento de Programacao
    TabAvancado tabAvancado; // Referencia para fragmento avancado
    Boolean progResetada = false;

    /**
     * Callbacks from ApiMotoscan. Programming edits live in dadosMotoscanEnviar, while the
     * device's own copy stays in apiMotoscan.
     */
    private Motoscan.ApiMotoscanListener mApiMotoscanListener = new Motoscan.ApiMotoscanListener() {
        @Override
        public void onProgramacaoResetada() {
            msg(getString(R.string.resetOk));
            // After a reset, the programming is read again. The flag below makes the next
            // onProgramacaoRecebida replace the pending edits with that fresh copy.
            apiMotoscan.receberProgramacao();
            progResetada = true;
        }

        @Override
        public void beforeReceberProgramacao() {
        }

        @Override
        public void beforeEnviarProgramacao() {
            msg(getString(R.string.enviandoProg), Toast.LENGTH_SHORT);
        }

        @Override
        public void onConnected(int versaoHpi) {
            // The device type is known only once the connection is made, so the gauge limits are
            // set here.
            String modelo;
            if (apiMotoscan.isMotoscanCdi()) {
                modelo = getString(R.string.equipamentoCdi);
            } else {
                modelo = getString(R.string.equipamentoEcu);
            }
            String mensagem = contexto.getString(R.string.conectadoAo, modelo);
            msg(mensagem);
            atualizarLimitesDisplays();
        }

        @Override
        public void onError(Exception erro) {
            // Registra o erro no log e exibe a mensagem de acordo com o tipo de erro.
            Globais.addLog("Erro: " + erro.getMessage());

            // Erros de monitoramento
            if (erro instanceof MotoscanMonitorException) {
                MotoscanMonitorException meuErro = (MotoscanMonitorException) erro;
                if (meuErro.isFatal()) {
                    msg(getString(R.string.erroDesconectadoErrosComunicacao), Toast.LENGTH_LONG);
                    desconectar();
                }
            }

            // Erro enviar programacao
            if (erro instanceof MotoscanEnviarProgramacaoException) {
                // The counter counts failed sends and returns to 0 in onProgramacaoGravada or after
                // the third failure. The first send plus two resends makes three attempts. The
                // message shows the number of the next attempt, so the first failure reports
                // attempt 2.
                tentativasEnviarProg += 1;
                if (tentativasEnviarProg < Globais.NO_TENTATIVAS_ENVIAR_PROG) {
                    msg(getString(R.string.erroEnviarProgTentando, tentativasEnviarProg + 1));
                    apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
                } else {
                    msg(getString(R.string.erroEnviarProg));
                    // After the third failure, the device's programming is read back so the screen
                    // can return to what is actually stored.
                    tentativasEnviarProg = 0;
                    apiMotoscan.receberProgramacao();
                    progResetada = true;
                }
            }

            // Erro no recebimento da programacao
            if (erro instanceof MotoscanReceberProgramacaoException) {
                msg(getString(R.string.erroReceberProg));
            }

            // Erros de comunicacao
            if (erro instanceof MotoscanComunicacaoException) {
                msg(erro.getMessage());
            }
        }

        @Override
        public void onProgramacaoGravada() {
            tentativasEnviarProg = 0;
            msg(getString(R.string.msgProgGravada), Toast.LENGTH_SHORT);
            atualizarLimitesDisplays();
            Globais.addLog("Programação gravada.");
        }

        @Override
        public void onMonitorMessage(String bateria, String rpm) {
            displayBateriaRpmFrag(bateria, rpm, true);
        }

        @Override
        public void onComandoInvalido(String comando) {
            String mensagem = getString(R.string.erroComandoInvalido, comando);
            msg(mensagem);
        }

        @Override
        public void onProgramacaoRecebida(DadosMotoscan dadosMotoscan) {
            // Only a reception asked for after a reset or a failed send overwrites
            // dadosMotoscanEnviar. Other receptions leave unsent edits untouched.
            if (progResetada) {
                progResetada = false;
                clonarProgramacaoOriginal();
                carregarDadosIniciais();
            }
        }
    };

    Boolean monitorPausadoMudancaAba = false;

    /**
     * Cria a tela e inicia a conexao com o motoscan.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recebe o endereco do bluetooth remoto
        Intent newint = getIntent();
        enderecoBt = newint.getStringExtra(DeviceList.EXTRA_ADDRESS);

        // Informa que a activity usa o layout estabelecido
        setContentView(R.layout.activity_main);

        // Contexto global
        this.contexto = this;

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Cria as abas do programa e associa o view pager a elas.
        // Assim que sincroniza o view pager com os scroll das abas.
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Mantem carregadas as abas vizinhas da atual.
        pager.setOffscreenPageLimit(3);

        // Abas
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabsScrollColor);
            }
        });
        tabs.setViewPager(pager);

        // Conecta no modulo bluetooth
        new ConnectBT().execute();
    }

    /**
     * Estabelece que a acao de voltar, deve desconectar do Bluetooth.
     */
    @Override
    public void onBackPressed() {
        // super is not called. Back always goes through desconectar, which closes the activity
        // itself.
        desconectar();
    }

    /**
     * Cria o menu da activity MainActivity
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Infla o menu; adiciona itens na action bar, se presente.
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    /**
     * Seleciona um item do menu
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_reset:
                apiMotoscan.resetarProgramacao();
                break;
            case R.id.menu_copiarLog:
                Globais.getLogToClipboard(this);
                break;
            case R.id.menu_limparLog:
                Globais.limparLog();
                msg("Log limpo.");
                break;
            case R.id.menu_sobre:
                abrirTelaSobre();
                break;
            case R.id.menu_desconectar:
                desconectar();
                break;
            case R.id.menu_sair:
                sairAplicativo();
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
        }
        return retorno;
    }

    /**
     * Exibe a mensagem <i>s</i> na tela do aplicativo.
     *
     * @param s
     */
    public static void msg(String s) {
        msg(s, Toast.LENGTH_LONG);
    }

    /**
     * Exibe a mensagem na tela, pelo tempo indicado.
     *
     * @param s
     * @param tempo
     */
    public static void msg(String s, int tempo) {
        // The previous toast is cancelled so that a new message replaces it instead of waiting in
        // the queue.
        if (mToast != null)
            mToast.cancel();
        // contexto is set in onCreate, so msg may only be called after the activity has been
        // created.
        mToast = Toast.makeText(contexto, s, tempo);
        mToast.show();
    }

    @Override
    public void setMonitorState(Boolean ligar) {
        if (!ligar) {
            apiMotoscan.pararMonitoramento();
            msg(getString(R.string.monitorPausado));
        } else {
            apiMotoscan.iniciarMonitoramento();
            msg(getString(R.string.monitorIniciado));
        }
    }

    /**
     * Encerra a conexao bluetooth.
     */
    private void desconectar() {
        // Monitoring is stopped before the protocol layer is closed, and that layer is closed
        // before the Bluetooth link. If any step throws, the activity stays open and keeps its
        // references.
        try {
            apiMotoscan.pararMonitoramento();
            apiMotoscan.desconectar();
            comunicacaoBt.desconectar();
            apiMotoscan = null;
            comunicacaoBt = null;
            finish();
        } catch (BluetoothException e) {
            msg(e.getMessage());
        } catch (MotoscanMonitorException e) {
            msg(e.getMessage());
        }
    }

    /**
     * Exibe informacao de bateria e rpm do motor nos medidores do fragmento.
     *
     * @param bateria
     * @param rpm
     * @param monitorando
     */
    protected void displayBateriaRpmFrag(String bateria, String rpm, Boolean monitorando) {
        Fragment tab = adapter.getCurrentFragment();
        if (tab instanceof TabMonitor) {
            TabMonitor tabMonitor = (TabMonitor) tab;
            tabMonitor.displayBateriaRpm(bateria, rpm, monitorando);
        } else if (tab instanceof TabProgramarRpm) {
            TabProgramarRpm tabRpm = (TabProgramarRpm) tab;
            tabRpm.displayRpm(bateria, rpm, monitorando);
        } else {
            // The current tab has no gauge, so monitoring is paused. The flag lets that tab resume
            // it through retornarMonitorMudancaAba.
            apiMotoscan.pararMonitoramento();
            monitorPausadoMudancaAba = true;
        }
    }

    /**
     * Retorna se o monitoramento do motoscan estah ligado ou nao.
     *
     * @return Boolean
     */
    @Override
    public Boolean isMonitorando() {
        // apiMotoscan is null before the connection finishes and after disconnecting.
        return (apiMotoscan != null) ? apiMotoscan.isMonitorando() : false;
    }

    /**
     * Retorna se o monitoramento foi pausado ao mudar de aba.
     *
     * @return
     */
    @Override
    public Boolean isMonitorPausadoMudancaAba() {
        return monitorPausadoMudancaAba;
    }

    /**
     * Volta o monitor apo mudar de aba.
     */
    @Override
    public void retornarMonitorMudancaAba() {
        monitorPausadoMudancaAba = false;
        if (apiMotoscan != null) apiMotoscan.iniciarMonitoramento();
    }

    @Override
    public void setRpmMaximo(int rpmMaximo) {
        // Each setter changes one field and immediately sends the whole programming.
        // dadosMotoscanEnviar is null until clonarProgramacaoOriginal has run.
        dadosMotoscanEnviar.motor.setRpmMaximo(rpmMaximo);
        apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
    }

    @Override
    public void setRpmCorte(int rpmCorte) {
        dadosMotoscanEnviar.motor.setRpmCorte(rpmCorte);
        apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
    }

    @Override
    public void setTipoCorte(int tipoCorte) {
        dadosMotoscanEnviar.motor.setTipoCorteFromSpin(tipoCorte);
        apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
    }

    @Override
    public void setModeloMoto(int valor) {
        dadosMotoscanEnviar.avancado.setModeloMoto(valor);
        apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
    }

    @Override
    public void setVolante(int volante) {
        dadosMotoscanEnviar.avancado.setVolante(volante);
        apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
    }

    @Override
    public void setPotenciaFaisca(int potenciaFaisca) {
        dadosMotoscanEnviar.avancado.setPotenciaFaiscaFromSpin(potenciaFaisca);
        apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
    }

    @Override
    public void setCarburacaoCP(float valor) {
        dadosMotoscanEnviar.avancado.setCarburacaoCurtoPrazo(valor);
        apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
    }

    @Override
    public void setAvanco(float avanco) {
        dadosMotoscanEnviar.avancado.setAvancoCdi(avanco);
        apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
    }

    /**
     * Retorna os dados atualmente colocados para envio.
     *
     * @return DadosMotoscan
     */
    @Override
    public DadosMotoscan getDadosAenviar() {
        return this.dadosMotoscanEnviar;
    }

    @Override
    public void enviarProgramacoes() {
        apiMotoscan.enviarProgramacao(dadosMotoscanEnviar);
    }

    /**
     * Copia os dados da programacao do Motoscan para o objeto de envio de dados.
     */
    private void clonarProgramacaoOriginal() {
        try {
            DadosMotoscan temp = apiMotoscan.getDadosMotoscan();
            // A clone is used so that edits do not change the data read from the device. If
            // cloning fails, the previous object is kept.
            this.dadosMotoscanEnviar = (DadosMotoscan) temp.clone();
        } catch (CloneNotSupportedException e) {
            msg(getString(R.string.erroDadosMotoscan));
        }
    }

    private void atualizarLimitesDisplays() {
        // Gauges work in thousands of rpm, so 9500 rpm becomes 9.5. Multiplying back gives 9500
        // for the RPM tab's ranges.
        float multiplicador = Globais.RPM_MULTIPLICADOR_DISPLAY;

        // Limits can be requested before the connection finishes or after disconnecting, when
        // apiMotoscan is null.
        if ((adapter == null) || (apiMotoscan == null)) return;

        float rpmMax = apiMotoscan.getDadosMotoscan().motor.getRpmMaximo() / multiplicador;
        float rpmCorte = apiMotoscan.getDadosMotoscan().motor.getRpmCorte() / multiplicador;

        // Position 0 must be TabMonitor and position 1 must be TabProgramarRpm, matching the order
        // of Titles.
        Fragment fragMon = adapter.getFragment(0);
        TabMonitor tabMon = (TabMonitor) fragMon;
        tabMon.prepararMedidorRpm(rpmCorte, rpmMax);
        tabMon.graficoSetLimitLines(rpmCorte, rpmMax);

        Fragment fragRpm = adapter.getFragment(1);
        TabProgramarRpm tabRpm = (TabProgramarRpm) fragRpm;
        int rpmCorteMult = (int) (rpmCorte * multiplicador);
        int rpmMaxMult = (int) (rpmMax * multiplicador);
        tabRpm.atualizarRangesMonitorRpm(rpmCorteMult, rpmMaxMult);
    }

    /**
     * Remove do layout informado, os views que nao devem ser exibidos de acordo com
     * o hardware/software verificados na conexao.
     *
     * @param layoutForm
     */
    public void organizarTelaPorVersao(LinearLayout layoutForm) {
        // Views are collected first and removed after the loop. Removing them during the loop
        // would shift the child indices being walked.
        SparseArray<View> listaRemover = new SparseArray<>();
        int qtdeRemover = 0;

        for (int i = 0; i <= layoutForm.getChildCount(); i++) {
            View filho = layoutForm.getChildAt(i);

            // Apenas os GridLayout com tag iniciada por "grid" sao avaliados
            if (filho instanceof GridLayout) {
                String id = "";
                String idSemNumeros = "";
                // Tags shorter than four characters or not a String throw here. idSemNumeros then
                // stays "", so the view is left as it is.
                try {
                    id = (String) filho.getTag();
                    idSemNumeros = id.substring(0, 4);
                } catch (Exception e) {
                }
                if (idSemNumeros.equals("grid")) {
                    // A compatible grid is made visible. An incompatible one is removed from the
                    // layout.
                    if (campoCompativel(id)) {
                        filho.setVisibility(View.VISIBLE);
                    } else {
                        listaRemover.put(qtdeRemover, filho);
                        qtdeRemover++;
                    }
                }
            }
        }

        // Remove os campos incompativeis com o hardware
        for (int i = 0; i < qtdeRemover; i++) {
            layoutForm.removeView(listaRemover.get(i));
        }
    }

    /**
     * Indica se o campo com a determinada tag pode ser exibido com base nas versoes de
     * hardware/firmware.
     *
     * @param tagCampo
     * @return Boolean
     */
    private Boolean campoCompativel(String tagCampo) {
        int versaoHpi = apiMotoscan.getVersaoHpi();
        String modeloHardware = (apiMotoscan.isMotoscanCdi()) ? "cdi" : "ecu";
        Boolean resultado = false;

        // Separa todas as partes que compoe o ID: grid
        String[] arrTag = tagCampo.split("_");
        String modelo;

        // Percorre cada parte do campo id: grid, modelo1, versao1, modelo2, versao2, etc
        if (arrTag[0].equals("grid")) {
            for (int i = 1; i < arrTag.length; i++) {
                // Any part of exactly three characters is read as a model name, and the part after
                // it is read as its version.
                modelo = (arrTag[i].length() == 3) ? arrTag[i].toLowerCase().substring(0, 3) : "";
                if (modelo.equals(modeloHardware)) {
                    String versaoStr = arrTag[i + 1].toLowerCase();
                    Boolean aceitaProximasVersoes = false;

                    // Separa a parte que indica aceitar proximas versoes
                    int fim = 0;
                    if (versaoStr.contains("+")) {
                        fim = versaoStr.indexOf("+");
                    }
                    if (fim > 0) {
                        aceitaProximasVersoes = true;
                    } else {
                        fim = versaoStr.length();
                    }

                    // Separa apenas a versao do hardware em si
                    String s = versaoStr.substring(0, fim);
                    int versaoHp = 0;
                    try {
                        // The first character of the version is skipped, so "v3" gives 3. An
                        // unparsable version counts as 0.
                        versaoHp = Integer.parseInt(s.substring(1));
                    } catch (Exception e) {
                    }

                    // Indica que a versao do Hpi combina com a versao indicada ou que seja
                    // a versao indicada + superiores.
                    if (versaoHpi == versaoHp) {
                        resultado = true;
                        break;
                    } else if ((versaoHpi > versaoHp) && aceitaProximasVersoes) {
                        resultado = true;
                        break;
                    }
                }
            }
        }
        return resultado;
    }

    private void sairAplicativo() {
        try {
            desconectar();
        } catch (Exception e) {
            return;
        } finally {
            // finishAffinity runs even if disconnecting fails.
            finishAffinity();
        }
    }

    private void abrirTelaSobre() {
        String modelo;
        if (apiMotoscan.isMotoscanCdi()) {
            modelo = getString(R.string.equipamentoCdi);
        } else {
            modelo = getString(R.string.equipamentoEcu);
        }
        Intent intent = new Intent(this, Sobre.class);
        intent.putExtra("EQUIP_VERSAO_HPI", apiMotoscan.getVersaoHpi());
        intent.putExtra("EQUIP_MODELO", modelo);
        startActivity(intent);
    }

    private void carregarDadosIniciais() {
        if (tabAvancado != null)
            tabAvancado.carregarDadosIniciais(dadosMotoscanEnviar);
        if (tabProgRpm != null)
            tabProgRpm.carregarDadosIniciais(dadosMotoscanEnviar);
    }

    public void enviarNovoNomeBt(String novoNome) {
        // Names use the platform default charset. Only the first 11 bytes are sent, and shorter
        // names are padded with zero bytes.
        byte[] nomeBytes = novoNome.getBytes();

        // The packet is 14 bytes: 1, command 3, 11 name bytes, checksum.
        byte[] pacote = new byte[14];
        pacote[0] = Util.int8ToOneByte(1);
        pacote[1] = Util.int8ToOneByte(3);
        int i;
        for (i = 0; i < 11; i++) {
            if (nomeBytes.length > i) {
                pacote[i+2] = nomeBytes[i];
            }
        }
        int soma = 0;
        // The checksum is the sum of bytes 0 to 12 modulo 256. Byte 13 is still 0 at this point.
        // For the name "AB": 1+3+65+66 = 135.
        for (i = 0; i < pacote.length; i++) {
            soma += Util.oneByteToInt8(pacote[i]);
        }
        pacote[13] = Util.int8ToOneByte(soma % 256);

        try {
            msg("Enviando novo nome...");
            comunicacaoBt.enviarComando(pacote);
            byte[] dados = comunicacaoBt.receberRespostaComando(4, true, 5000);
            // A valid reply has 101 in its first byte and echoes command 3 in its second byte.
            if (Util.oneByteToInt8(dados[0]) == 101
                    && Util.oneByteToInt8(dados[1]) == 3) {
                msg("Novo nome foi gravado.");
            } else {
                msg("Erro ao gravar novo nome");
            }
        } catch (Exception e) {
            msg("Erro ao gravar novo nome");
        }
    }

    public void enviarNovoPinBt(String novoPin) {
        // Each character of novoPin must be a decimal digit, and there can be at most 5 of them.
        // Each digit is sent as its numeric value, and missing positions stay 0.
        byte[] pinBytes = new byte[5];
        for (int i = 0; i < novoPin.length(); i++) {
            int numAtual = Integer.parseInt(novoPin.substring(i, i+1));
            pinBytes[i] = Util.int8ToOneByte(numAtual);
        }

        // The packet is 8 bytes: 1, command 4, 5 PIN digits, checksum. For "1234": 1+4+1+2+3+4 =
        // 15.
        byte[] pacote = new byte[8];
        pacote[0] = Util.int8ToOneByte(1);
        pacote[1] = Util.int8ToOneByte(4);
        for (int i = 0; i < 5; i++) {
            pacote[i + 2] = pinBytes[i];
        }
        int soma = 0;
        for (int i = 0; i < pacote.length; i++) {
            soma += Util.oneByteToInt8(pacote[i]);
        }
        pacote[7] = Util.int8ToOneByte(soma % 256);

        try {
            msg("Enviando novo PIN...");
            comunicacaoBt.enviarComando(pacote);
            byte[] dados = comunicacaoBt.receberRespostaComando(4, true, 5000);
            // A valid reply has 101 in its first byte and echoes command 4 in its second byte.
            if (Util.oneByteToInt8(dados[0]) == 101
                && Util.oneByteToInt8(dados[1]) == 4) {
                msg("Novo PIN foi gravado.", Toast.LENGTH_LONG);
            } else {
                msg("Erro ao gravar novo PIN", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            msg("Erro ao gravar novo PIN", Toast.LENGTH_LONG);
        }
    }

    /**
     * Numboftabs must equal the length of Titles, and the tab order fixes the positions used by
     * getFragment.
     */
    CharSequence Titles[] = {"Monitor", "Motor", "Avançado"};
    int Numboftabs = 3;

    /**
     * Implementacao do listener do ComBluetoothServer.
     */
    private ComunicacaoBluetooth.ComBluetoothServerListener mComBluetoothServerListener = new ComunicacaoBluetooth.ComBluetoothServerListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onError(String message) {
            msg(message);
        }

        @Override
        public void onStopped() {
        }
    };

    /**
     * Conexao assincrona com o motoscan
     */
    private class ConnectBT extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(MainActivity.this, getString(R.string.msgConectando), getString(R.string.msgAguarde));
        }

        @Override
        protected Void doInBackground(Void... devices) {
            try {
                comunicacaoBt = new ComunicacaoBluetooth(MainActivity.this);
                comunicacaoBt.setListener(mComBluetoothServerListener);
                comunicacaoBt.conectar(enderecoBt);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Connection errors in doInBackground are ignored, so success is judged only by
            // isConnected.
            if (!comunicacaoBt.isConnected()) {
                msg(getString(R.string.erroConexao));
                finish();
            } else {
                try {
                    apiMotoscan = new ApiMotoscan(MainActivity.this, comunicacaoBt, mApiMotoscanListener);
                    // Order matters here: the programming must be cloned before it can be edited.
                    // Fields are filtered by version only after ApiMotoscan exists, because
                    // campoCompativel reads the hardware version from it.
                    apiMotoscan.iniciarMonitoramento();

                    Fragment frag = adapter.getFragment(1);
                    tabProgRpm = (TabProgramarRpm)frag;
                    clonarProgramacaoOriginal();
                    tabProgRpm.carregarDadosIniciais(apiMotoscan.getDadosMotoscan());

                    Fragment fragAvancado = adapter.getFragment(2);
                    tabAvancado = (TabAvancado)fragAvancado;
                    tabAvancado.carregarDadosIniciais(apiMotoscan.getDadosMotoscan());

                    organizarTelaPorVersao(tabProgRpm.layoutForm);
                    organizarTelaPorVersao(tabAvancado.layoutForm);
                } catch (MotoscanComunicacaoException e) {
                    msg(getString(R.string.erroConexaoMotoscan, e.getMessage()));
                    finish();
                } catch (Exception e) {
                    msg("Erro: " + e.getMessage());
                }

            }
            // The dialog is dismissed on every path, including when finish was called.
            progress.dismiss();
        }
    }
}
