/*
 * Lists the bonded devices of the default Bluetooth adapter as "name\naddress" rows. Tapping a row
 * starts MainActivity with that row's address in EXTRA_ADDRESS. onCreate fills the shown rows and
 * the address list together, so a clicked position indexes both.
 */
package galrotro.bt;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import galrotro.bt.main.MainActivity;

/**
 * Lista os dispositivos Bluetooth pareados; o escolhido é aberto na MainActivity.
 */
public class DeviceList extends ListActivity {

    /**
     * Key under which MainActivity receives the chosen address; DeviceListTest reads it back
     * through the same constant.
     */
    public static final String EXTRA_ADDRESS = "device_address";

    /**
     * Holds the addresses in the same order as the adapter's rows, so a list position maps
     * straight to its address.
     */
    private final ArrayList<String> enderecos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, the screen shows an error and closes; the return
        // stops the list from being built.
        if (adaptador == null || !adaptador.isEnabled()) {
            Toast.makeText(this, R.string.erroBluetoothDesligado, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ArrayList<String> nomes = new ArrayList<>();
        for (BluetoothDevice dispositivo : adaptador.getBondedDevices()) {
            nomes.add(dispositivo.getName() + "\n" + dispositivo.getAddress());
            enderecos.add(dispositivo.getAddress());
        }
        // An empty bonded set still gets an empty adapter; only the toast tells the user.
        if (nomes.isEmpty()) {
            Toast.makeText(this, R.string.msgNenhumPareado, Toast.LENGTH_LONG).show();
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomes));
    }

    @Override
    protected void onListItemClick(ListView lista, View item, int posicao, long id) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_ADDRESS, enderecos.get(posicao));
        startActivity(intent);
    }
}
