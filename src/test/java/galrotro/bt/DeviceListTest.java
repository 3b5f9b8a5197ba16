/*
 * Drives DeviceList under Robolectric. One bonded simulated device gives one row, and tapping it
 * opens MainActivity with its address. An empty bonded set shows its toast, and a disabled adapter
 * shows its toast and also finishes the screen.
 */
package galrotro.bt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import galrotro.bt.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void dispositivoPareadoAbreMainActivityComEndereco() {
        CdiSimulado.parear();
        DeviceList tela = Robolectric.buildActivity(DeviceList.class).setup().get();
        assertEquals(1, tela.getListView().getCount());
        // The row text is the name and the address on two lines, as onCreate builds it.
        assertEquals(CdiSimulado.NOME + "\n" + CdiSimulado.ENDERECO, tela.getListAdapter().getItem(0));

        shadowOf(tela.getListView()).performItemClick(0);
        // The tap must start MainActivity with the row's address under EXTRA_ADDRESS.
        Intent aberta = shadowOf(tela).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals(CdiSimulado.ENDERECO, aberta.getStringExtra(DeviceList.EXTRA_ADDRESS));
    }

    @Test
    public void nenhumPareadoOuBluetoothDesligadoAvisa() {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(true);
        // With Bluetooth on but nothing bonded, the screen stays open and only warns.
        shadowOf(adaptador).setBondedDevices(Collections.emptySet());
        Robolectric.buildActivity(DeviceList.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgNenhumPareado), ShadowToast.getTextOfLatestToast());

        // Disabling the same shadow adapter makes the next screen show the Bluetooth-off error and
        // finish.
        shadowOf(adaptador).setEnabled(false);
        DeviceList tela = Robolectric.buildActivity(DeviceList.class).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.erroBluetoothDesligado), ShadowToast.getTextOfLatestToast());
        assertEquals(true, tela.isFinishing());
    }
}
