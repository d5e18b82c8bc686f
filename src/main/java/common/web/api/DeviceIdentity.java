/*
 * Gives the device's ANDROID_ID secure setting, or an empty string when that setting is null.
 */
package common.web.api;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifies this device to the web service.
 */
public class DeviceIdentity {
    private DeviceIdentity() {
    }

    public static String getDeviceId(Context context) {
        // From Android 8 on, ANDROID_ID differs per app signing key and per user.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
