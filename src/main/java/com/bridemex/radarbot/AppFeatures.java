package com.bridemex.radarbot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppFeatures {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("APP_FEATURES", Context.MODE_PRIVATE);
    }

    public static boolean setFeatureDisabled(Context context, String featureName) {
        return setFeature(context, featureName, false);
    }

    public static boolean setFeatureEnabled(Context context, String featureName) {
        return setFeature(context, featureName, true);
    }

    /**
     * Pro always reports enabled; the free version reads the stored flag, which defaults to false.
     */
    public static boolean isFeatureEnabled(Context context, String featureName) {
        boolean enabled;
        if (ThemeUtils.isFreeVersion()) {
            SharedPreferences prefs = getPrefs(context);
            enabled = prefs.getBoolean(featureName, false);
        } else {
            // In the Pro version, all features are enabled
            enabled = true;
        }
        return enabled;
    }

    public static boolean setFeature(Context context, String featureName, boolean value) {
        // Compares against the effective value, so for Pro, enabling returns false and writes
        // nothing, while disabling writes and broadcasts. The broadcast is sent only when the
        // value changes.
        boolean featureChanged = isFeatureEnabled(context, featureName) != value;
        if (featureChanged) {
            SharedPreferences prefs = getPrefs(context);
            prefs.edit().putBoolean(featureName, value).apply();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("AppFeatureValueChangedMessage"));
        }
        return featureChanged;
    }
}
