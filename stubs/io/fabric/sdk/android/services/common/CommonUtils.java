// Stand-in for Fabric's io.fabric.sdk.android.services.common.CommonUtils (the member the app calls).
package io.fabric.sdk.android.services.common;

import android.util.Log;

public class CommonUtils {
    private CommonUtils() { }

    public static String logPriorityToString(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return "?";
        }
    }
}
