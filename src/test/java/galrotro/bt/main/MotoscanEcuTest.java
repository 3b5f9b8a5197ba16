/*
 * Checks, under Robolectric, how the ECU and CDI drivers frame outgoing packets and how the ECU
 * lays out its programming block. Each driver gets a Bluetooth link that the test never connects,
 * because only packet building is exercised.
 */
package galrotro.bt.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import galrotro.bt.ComunicacaoBluetooth;

@RunWith(RobolectricTestRunner.class)
public class MotoscanEcuTest {

    @Test
    public void programacaoVaiNumPacoteNaOrdemDoProtocolo() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        MotoscanEcu ecu = new MotoscanEcu(contexto, new ComunicacaoBluetooth(contexto), 30, null);
        // The packet is [command, value, checksum], and the checksum is the sum of the bytes
        // before it mod 256: 0x64 + 5 = 100 + 5 = 105 = 0x69.
        assertArrayEquals(new byte[]{0x64, 5, 0x69}, ecu.gerarPacoteSaida(0x64, 5).getPacoteSaidaBytes());

        DadosMotoscan dados = new DadosMotoscan();
        dados.motor.setRpmMaximo(10020);
        dados.motor.setRpmCorte(8940);
        dados.motor.setTipoCorte(2);
        dados.avancado.setCarburacaoCurtoPrazoInt8(6);
        dados.avancado.setModeloMoto(1);
        dados.avancado.setAvancoEcuInt8PorIndex(0, 40);
        dados.avancado.setTempoInjecaoEcuInt8PorIndex(28, 12);
        // Both RPM limits go out divided by 60: 10020 / 60 = 167 and 8940 / 60 = 149. The first
        // six bytes are then cut type 2, short-term carburation 6, model 1 and advance entry 0
        // (40).
        byte[] programacao = ecu.dadosMotoscanToByteArray(dados);
        assertEquals(63, programacao.length);
        assertArrayEquals(new byte[]{(byte) 167, (byte) 149, 2, 6, 1, 40}, Arrays.copyOf(programacao, 6));
        // The block is 63 bytes, and injection-time entry 28 lands on its last byte, 62. That puts
        // the injection table at bytes 34..62.
        assertEquals(12, programacao[62]);
    }

    /**
     * A command with no value is framed differently by each device. The CDI fills the value slot
     * with 255 (5 + 255 = 260, and 260 mod 256 = 4). The ECU sends only the command and its
     * checksum, [5, 5].
     */
    @Test
    public void pedidoSemValorLeva255NoCdiESoOComandoNaEcu() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        MotoscanCdi cdi = new MotoscanCdi(contexto, new ComunicacaoBluetooth(contexto), 12, null);
        assertArrayEquals(new byte[]{5, (byte) 255, 4}, cdi.gerarPacoteSaida(5).getPacoteSaidaBytes());
        MotoscanEcu ecu = new MotoscanEcu(contexto, new ComunicacaoBluetooth(contexto), 30, null);
        assertArrayEquals(new byte[]{5, 5}, ecu.gerarPacoteSaida(5).getPacoteSaidaBytes());
    }
}
