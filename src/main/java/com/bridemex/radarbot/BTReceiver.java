/*
 * Starts or stops the app's GPS tracking in response to Bluetooth link broadcasts. It acts only
 * when the "gift_bt_auto_connect" feature is enabled and the device is bonded and found in the
 * device list from AppSettings. A connect starts GPS if it is not already active. A disconnect
 * either finishes the whole app, when remote config asks for that, or stops GPS when the app is
 * not in the foreground.
 */
package com.bridemex.radarbot;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BTReceiver extends BroadcastReceiver {
    private static final String TAG = BTReceiver.class.getSimpleName();

    /**
     * Starts GPS through RadarApp only when it is not already active, so a repeated connect
     * broadcast does not start it twice.
     */
    private void startAppIfNeeded(Context context) {
        if (!RadarApp.getInstance().isGpsActive()) {
            RadarApp.getInstance().startGps();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppFeatures.isFeatureEnabled(context, "gift_bt_auto_connect")) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.d(TAG, String.format("%s: %s (%s)", action, dev.getName(), dev.getAddress()));

        // Observar sólo cuando se esté emparejado
        if (dev.getBondState() != BluetoothDevice.BOND_BONDED)
            return;

        // Only name and address are compared against the saved list, and a bonded device missing
        // from that list is ignored.
        BluetoothDevice2 device2 = new BluetoothDevice2(dev.getName(), dev.getAddress());
        if (!AppSettings.getBluetoothDevices().contains(device2)) {
            return;
        }

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            if (!RadarApp.getInstance().isGpsActive()) {
                CrashLog.CrashlyticsLog.log(TAG, "Open app");
                startAppIfNeeded(context);
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            if (RemoteConfig.isShutdownAppOnDisconnectBt()) {
                CrashLog.CrashlyticsLog.log(TAG, "Exit app");
                RadarApp.getInstance().finishApp();
            } else if (!ThemeUtils.isInForeground()) {
                CrashLog.CrashlyticsLog.log(TAG, "Stop service");
                RadarApp.getInstance().stopGps();
            }
        }
    }
}
