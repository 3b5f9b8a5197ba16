package galrotro.bt.main;

/**
 * Groups scanner readings, engine settings and advanced settings. clone() replaces each nested
 * object with its own clone.
 */
public class DadosMotoscan implements Cloneable{
    // *************************************************
    // MAPEAMENTO DE PROGRAMACOES ECU E CDI
    // escala define o valor decimal equivalente a cada unidade da ECU
    // ex: tempo injecao na ecu de 5 equivale a 5 * 0.25ms = 1.25 ms

    private static final float TEMPO_INJECAO_ESCALA = 0.25f; // escala para multiplicar o valor recebido do motoscan para determinar o valor real, tem a mesma escala para avanco da ECU
    public static final int TEMPO_INJECAO_TAMANHO = 29;
    public static final int AVANCO_ECU_TAMANHO = 29;
    private static final float AVANCO_ESCALA = 0.25f; // escala para multiplicar o valor recebido do motoscan para determinar o valor real do avanco da ECU

    private static final float CARBURACAO_CURTO_PRAZO_ESCALA = 0.25f; // escala para multiplicar o valor recebido do motoscan para determinar o valor real da carburacao de curto prazo
    private static final float AVANCO_CDI_MINIMO = 1.5f;
    private static final float AVANCO_CDI_ESCALA = 2.47f;
    static final int AVANCO_CDI_MINIMO_UI = 8;

    Escaner escaner = new Escaner();
    DadosMotor motor = new DadosMotor();
    DadosAvancados avancado = new DadosAvancados();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies only references. The nested parts are swapped for clones below, so
        // the copy does not share them with the original.
        DadosMotoscan clone = (DadosMotoscan) super.clone();
        clone.setEscaner((Escaner) escaner.clone());
        clone.setMotor((DadosMotor) motor.clone());
        clone.setAvancado((DadosAvancados) avancado.clone());
        return clone;
    }

    private void setEscaner(Escaner escaner) {
        this.escaner = escaner;
    }

    private void setMotor(DadosMotor motor) {
        this.motor = motor;
    }

    private void setAvancado(DadosAvancados avancado) {
        this.avancado = avancado;
    }

    // Transforma um array float em um array int com a escala necessaria para ler e escrever no motoscan
    public int[] arrayFloatParaArrayInt(float[] arrayFloat, float escala) {
        int tamanho = arrayFloat.length;
        // Empty input returns null, not an empty array.
        int[] arrayInt = tamanho > 0 ? new int[tamanho] : null;
        for (int i = 0; i < tamanho; i++) {
            // The cast truncates toward zero. 1.3 / 0.25 = 5.2 gives 5, and -1.3 gives -5.
            arrayInt[i] = (int) (arrayFloat[i] / escala);
        }
        return arrayInt;
    }

    /**
     * Converte um valor de INT8 contendo o avanco da CDI para um float que e usado como base para todos os calculos
     *
     * @param avancoInt8 Valor sem casa decimal recebida diretamente do motoscan
     * @return Retorna o avanco como float para calculos de programacao
     */

    public static float avancoCdiInt8ParaFloat(int avancoInt8, Boolean fromUi) {
        // UI values start at 0 and are shifted by 8 first. UI 0 is treated as raw 8.
        if (fromUi) avancoInt8 = avancoInt8 + AVANCO_CDI_MINIMO_UI;
        // Raw 8 gives 8 / 2.47 - 1.5 ≈ 1.74, and raw 0 gives -1.5.
        return (avancoInt8 / AVANCO_CDI_ESCALA) - AVANCO_CDI_MINIMO;
    }

    public static float carburacaCpInt8ParaFloat(int carbCpInt8) {
        // Raw 6 gives 6 * 0.25 = 1.5.
        return carbCpInt8 * CARBURACAO_CURTO_PRAZO_ESCALA;
    }

    class Escaner implements Cloneable {
        private int rpm = 0;
        private float bateria = 0.0f;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public void setRpm(int rpm) {
            this.rpm = rpm;
        }

        public void setBateria(float bateria) {
            this.bateria = bateria;
        }

        public float getBateria() {
            return bateria;
        }

        public int getRpm() {
            return rpm;
        }

    }

    class DadosMotor implements Cloneable {
        // variaveis para rpm e tipo de corte exibidos nas espinhas
        private int rpmCorte;
        private int tipoCorte;
        private int rpmMaximo;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public int getRpmMaximo() {
            return rpmMaximo;
        }

        public int getRpmCorte() {
            return rpmCorte;
        }

        public void setRpmMaximo(int rpmMaximo) {
            this.rpmMaximo = rpmMaximo;
        }

        public void setRpmCorte(int rpmCorte) {
            this.rpmCorte = rpmCorte;
        }

        public int getTipoCorte() {
            return tipoCorte;
        }

        public void setTipoCorte(int tipoCorte) {
            this.tipoCorte = tipoCorte;
        }

        public int getTipoCorteToSpin() {
            int valor = getTipoCorte();
            // 255 means the cut is disabled and maps to spinner index 0. Other values shift up by
            // one, so 0 becomes 1.
            return valor == 255 ? 0 : valor + 1;
        }

        /**
         * Inverse of getTipoCorteToSpin: index 0 stores 255, and index n stores n - 1.
         */
        public void setTipoCorteFromSpin(int indexSpin) {
            if (indexSpin == 0) {
                setTipoCorte(255); //corte da cdi desativado
            } else {
                setTipoCorte(indexSpin - 1);
            }
        }

    }

    class DadosAvancados implements Cloneable {

        // escala de carburacao e avanco ecu p/ por 1/4, porque grava os dois como int8
        private float carburacaoCurtoPrazo;

        /**
         * Both tables start with 29 entries. The array setters keep the caller's reference, so
         * later changes by the caller show up here.
         */
        private float[] avancoEcu = new float[AVANCO_ECU_TAMANHO];

        private float[] tempoInjecaoEcu = new float[TEMPO_INJECAO_TAMANHO];
        int potenciaFaisca;
        int volante;
        float avancoCdi;
        private int modeloMoto;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // The copy gets its own avancoEcu and tempoInjecaoEcu arrays.
            DadosAvancados clone = (DadosAvancados) super.clone();
            clone.avancoEcu = avancoEcu.clone();
            clone.tempoInjecaoEcu = tempoInjecaoEcu.clone();
            return clone;
        }

        public float getCarburacaoCurtoPrazo() {
            return carburacaoCurtoPrazo;
        }

        public void setCarburacaoCurtoPrazo(float carburacaoCurtoPrazo) {
            this.carburacaoCurtoPrazo = carburacaoCurtoPrazo;
        }

        public int getCarburacaoCurtoPrazoInt8() {
            // The division is truncated by the cast, so 1.3 gives 5 and 1.2 gives 4.
            float res = getCarburacaoCurtoPrazo() / CARBURACAO_CURTO_PRAZO_ESCALA;
            return (int) res;
        }

        public void setCarburacaoCurtoPrazoInt8(int carbCpInt8) {
            setCarburacaoCurtoPrazo(carbCpInt8 * CARBURACAO_CURTO_PRAZO_ESCALA);
        }

        public void setAvancoEcu(float[] avancoEcu) {
            this.avancoEcu = avancoEcu;
        }

        public void setTempoInjecaoEcu(float[] tempoInjecaoEcu) {
            this.tempoInjecaoEcu = tempoInjecaoEcu;
        }

        /**
         * The value is in raw device units and is stored scaled: 5 becomes 1.25. indexPos must be
         * inside the current array.
         */
        public void setAvancoEcuInt8PorIndex(int indexPos, float valor) {
            this.avancoEcu[indexPos] = AVANCO_ESCALA * valor;
        }

        public void setTempoInjecaoEcuInt8PorIndex(int indexPos, float valor) {
            this.tempoInjecaoEcu[indexPos] = TEMPO_INJECAO_ESCALA * valor;
        }

        public int[] getTempoInjecaoEcuInt8() {
            return arrayFloatParaArrayInt(tempoInjecaoEcu, TEMPO_INJECAO_ESCALA);
        }

        public float[] getTempoInjecaoEcu() {
            return tempoInjecaoEcu;
        }

        public int[] getAvancoEcuInt8() {
            return arrayFloatParaArrayInt(avancoEcu, AVANCO_ESCALA);
        }

        public float[] getAvancoEcu() {
            return this.avancoEcu;
        }

        public void setVolante(int volante) {
            this.volante = volante;
        }

        public void setAvancoCdi(float valor) {
            this.avancoCdi = valor;
        }

        public void setAvancoCdiInt8(int valor) {
            // Raw device value, so no UI offset is applied.
            setAvancoCdi(DadosMotoscan.avancoCdiInt8ParaFloat(valor, false));
        }

        public void setPotenciaFaisca(int potenciaFaisca) {
            this.potenciaFaisca = potenciaFaisca;
        }

        public void setPotenciaFaiscaFromSpin(int spinIndex) {
            // Spinner indexes start at 0 while stored power starts at 1, so index 0 stores 1.
            setPotenciaFaisca(spinIndex + 1);
        }

        public int getVolante() {
            return volante;
        }

        public float getAvancoCdi() {
            return avancoCdi;
        }

        public int getAvancoCdiInt8() {
            // Reverses avancoCdiInt8ParaFloat without the UI offset and rounds the result, so a raw
            // value read from the device comes back unchanged. -1.5 gives 0.
            return Math.round(AVANCO_CDI_ESCALA * (getAvancoCdi() + AVANCO_CDI_MINIMO));
        }

        public int getPotenciaFaisca() {
            return potenciaFaisca;
        }

        public int getPotenciaFaiscaToSpin() {
            // Inverse of setPotenciaFaiscaFromSpin: power 1 maps to index 0.
            return getPotenciaFaisca() - 1;
        }

        public int getModeloMoto() {
            return modeloMoto;
        }

        public void setModeloMoto(int modoloMoto) {
            this.modeloMoto = modoloMoto;
        }
    }


}
