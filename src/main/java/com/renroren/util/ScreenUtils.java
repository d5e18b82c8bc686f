/*
 * Reads screen and lock state from system services, and each check gives false if its service is
 * unavailable.
 */
package com.renroren.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * Screen and lock state
 */
public class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the device is ready for user interaction, which normally
        // means the screen is on.
        return pm != null && pm.isInteractive();
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the lock screen is showing or locked.
        return km != null && km.isKeyguardLocked();
    }
}
