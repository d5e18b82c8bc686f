/*
 * Gives static access to the default Bluetooth adapter and its paired devices, and returns an
 * empty read-only set when no adapter is available.
 */
package common.kit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothHelper {
    private static final UUID RFCOMM_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Shared empty set returned when there is no adapter; it is unmodifiable, so callers cannot
     * add to it.
     */
    private static Set<BluetoothDevice> fallbackDevices = Collections.unmodifiableSet(new HashSet());

    public static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * getDefaultAdapter() returns null on hardware without Bluetooth, which is the case this
     * fallback covers.
     */
    public static Set<BluetoothDevice> getPairedDevices() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            return adapter.getBondedDevices();
        }
        return fallbackDevices;
    }
}
