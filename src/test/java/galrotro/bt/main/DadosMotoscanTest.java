/*
 * Unit tests for the DadosMotoscan conversions: spinner positions to stored codes, the advance and
 * carburation scales, and a clone that stays independent of the original, arrays included.
 */
package galrotro.bt.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DadosMotoscanTest {

    private final DadosMotoscan dados = new DadosMotoscan();

    @Test
    public void spinnersDeCorteEFaisca() {
        // Spinner position 0 stores 255 and position 3 stores 2; each maps back to its own
        // position.
        dados.motor.setTipoCorteFromSpin(0);
        assertEquals(255, dados.motor.getTipoCorte());
        assertEquals(0, dados.motor.getTipoCorteToSpin());
        dados.motor.setTipoCorteFromSpin(3);
        assertEquals(2, dados.motor.getTipoCorte());
        assertEquals(3, dados.motor.getTipoCorteToSpin());

        dados.avancado.setPotenciaFaiscaFromSpin(0);
        assertEquals(1, dados.avancado.getPotenciaFaisca());
        assertEquals(0, dados.avancado.getPotenciaFaiscaToSpin());
    }

    @Test
    public void escalasDoAvancoEDaCarburacao() {
        // Raw 28 without the flag and raw 20 with it must give the same angle.
        assertEquals(DadosMotoscan.avancoCdiInt8ParaFloat(28, false), DadosMotoscan.avancoCdiInt8ParaFloat(20, true), 0f);
        dados.avancado.setAvancoCdiInt8(40);
        // Raw 40 reads as about 14.69 degrees and converts back to exactly 40, as raw 31 does too.
        assertEquals(14.69f, dados.avancado.getAvancoCdi(), 0.01f);
        assertEquals(40, dados.avancado.getAvancoCdiInt8());
        dados.avancado.setAvancoCdiInt8(31);
        assertEquals(31, dados.avancado.getAvancoCdiInt8());

        dados.avancado.setCarburacaoCurtoPrazoInt8(6);
        // Raw 6 reads as 1.5, and setting 1.3 stores raw 5.
        assertEquals(1.5f, dados.avancado.getCarburacaoCurtoPrazo(), 0f);
        dados.avancado.setCarburacaoCurtoPrazo(1.3f);
        assertEquals(5, dados.avancado.getCarburacaoCurtoPrazoInt8());
    }

    @Test
    public void cloneNaoMudaOOriginal() throws Exception {
        dados.motor.setRpmMaximo(10020);
        dados.avancado.setVolante(2);
        DadosMotoscan copia = (DadosMotoscan) dados.clone();
        copia.motor.setRpmMaximo(9000);
        copia.avancado.setVolante(3);
        // Changing the copy's scalar fields and its ECU tables must leave the original untouched,
        // so clone cannot share those arrays.
        copia.avancado.setAvancoEcuInt8PorIndex(0, 40);
        copia.avancado.setTempoInjecaoEcuInt8PorIndex(0, 12);
        assertEquals(10020, dados.motor.getRpmMaximo());
        assertEquals(2, dados.avancado.getVolante());
        assertEquals(0f, dados.avancado.getAvancoEcu()[0], 0f);
        assertEquals(0f, dados.avancado.getTempoInjecaoEcu()[0], 0f);
    }
}
