// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (Fabric kit): the log lines, keys and
// exceptions it is given are kept in memory and written to android.util.Log; nothing is sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final int MAX_LOG_LINES = 500;

    private static final List<String> logLines = new ArrayList<>();
    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static final List<Throwable> exceptions = new ArrayList<>();

    public Crashlytics() {
    }

    public static void log(String msg) {
        synchronized (logLines) {
            if (logLines.size() == MAX_LOG_LINES) logLines.remove(0);
            logLines.add(msg);
        }
        Log.d(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        log(tag + " " + msg);
        Log.println(priority, tag, msg);
    }

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.d(TAG, key + " = " + value);
    }

    public static void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    public static void setBool(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) return;
        synchronized (exceptions) {
            exceptions.add(throwable);
        }
        Log.w(TAG, "non-fatal exception", throwable);
    }

    /** Stand-in only: the log lines recorded (at most the last 500). */
    public static List<String> getLogLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /** Stand-in only: the keys set. */
    public static Map<String, String> getKeys() {
        synchronized (keys) {
            return new LinkedHashMap<>(keys);
        }
    }

    /** Stand-in only: the exceptions logged. */
    public static List<Throwable> getLoggedExceptions() {
        synchronized (exceptions) {
            return new ArrayList<>(exceptions);
        }
    }
}
