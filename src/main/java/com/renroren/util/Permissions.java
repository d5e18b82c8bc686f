package com.renroren.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Checks of special permissions
 */
public class Permissions {
    private Permissions() {
    }

    /**
     * Whether the app may show windows over other apps (always before Android 6).
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
