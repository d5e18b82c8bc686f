/*
 * Feeds Bluetooth connect and disconnect intents straight to a BTReceiver. It checks that a saved,
 * paired device starts the GPS tracker only when the gift_bt_auto_connect feature is on, and that
 * a disconnect then stops it.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BTReceiverTest {
    private final RadarApp app = (RadarApp) RuntimeEnvironment.getApplication();

    private void send(String action, String address) {
        // Each device is bonded and named Car followed by its address, a name that differs from
        // the saved entry's Car.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Car " + address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        new BTReceiver().onReceive(app, new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper lets anything the receiver posted run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSavedPairedDeviceStartsAndStopsGpsOnlyWithTheFeature() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        GPSTracker tracker = TrackerHost.bind().get();
        AppSettings.saveBluetoothDevices(Collections.singletonList(new BluetoothDevice2("Car", "00:11:22:33:44:55")));

        send(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55");
        assertNull(shadowOf(app).getNextStartedService()); // no gift_bt_auto_connect: ignored

        AppFeatures.setFeatureEnabled(app, "gift_bt_auto_connect");
        // With the feature on, an address that was never saved still starts nothing.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, "66:77:88:99:AA:BB"); // not a saved device
        assertNull(shadowOf(app).getNextStartedService());

        send(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55");
        // The start request is read from the application's queue of started services and must
        // target GPSTracker.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), command.getComponent().getClassName());
        tracker.onStartCommand(command, 0, 1); // the system starts the service
        assertTrue(app.isGpsActive());

        // The disconnect is sent with the app marked as being in the background, and isGpsActive
        // must then be false.
        RadarApp.inBackground = true;
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, "00:11:22:33:44:55");
        assertFalse(app.isGpsActive());
    }
}
