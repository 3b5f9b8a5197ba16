/*
 * Checks, without Android, that outgoing CDI and ECU packets end with a sum-mod-256 checksum, and
 * that incoming packets are parsed as unsigned bytes and verified against their last byte.
 */
package galrotro.bt.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacoteDadosTest {

    @Test
    public void saidaTerminaComChecksumESemValorLeva255() {
        // 2 + 2 = 4. A value of -1 means no value and goes out as 255, so 1 + 255 = 256, which
        // wraps to 0.
        assertArrayEquals(new byte[]{2, 2, 4}, new PacoteDadosSaidaCdiV1(2, 2).getPacoteSaidaBytes());
        assertArrayEquals(new byte[]{1, (byte) 255, 0}, new PacoteDadosSaidaCdiV1(1, -1).getPacoteSaidaBytes());
        // 0xC7 + 200 = 199 + 200 = 399, and 399 - 256 = 143 = 0x8F.
        assertArrayEquals(new byte[]{(byte) 0xC7, (byte) 200, (byte) 0x8F},
                new PacoteDadosSaidaEcuV1(0xC7, new byte[]{(byte) 200}).getPacoteSaidaBytes());
    }

    @Test
    public void entradaSemSinalComConferencia() {
        // The reply is laid out as a leading 101, the command, two data bytes and a checksum of
        // the first four: 101 + 199 + 200 + 0 = 500, and 500 mod 256 = 244.
        byte[] resposta = {101, (byte) 0xC7, (byte) 200, 0, (byte) ((101 + 0xC7 + 200) % 256)};
        PacoteDadosEntrada pacote = new PacoteDadosEntradaCdiV1(resposta);
        assertEquals(0xC7, pacote.getComando());
        // Data is read unsigned, so the byte (byte) 200 comes back as 200 and not as -56.
        assertArrayEquals(new int[]{200, 0}, pacote.getDadosInt());
        assertTrue(pacote.isConferenciaOk());

        // Changing one data byte after the checksum was computed must make the check fail. Here
        // the ECU parser is run on the same layout.
        resposta[3] = 1;
        assertFalse(new PacoteDadosEntradaEcuV1(resposta).isConferenciaOk());
    }
}
