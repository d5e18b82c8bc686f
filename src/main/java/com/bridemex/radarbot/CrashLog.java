/*
 * Sends diagnostic data to Crashlytics: custom keys (strings, ints, booleans and formatted times),
 * breadcrumb log lines, and non-fatal exceptions. logCrashContext writes the three AppSettings
 * integer arrays and, when a SettingsFragment instance is available, its three list preferences as
 * log lines, then records the exception, so the report carries the settings state at the moment of
 * failure. Two private helpers turn an int array or a ListPreference into a one-line readable
 * string for those log lines.
 */
package com.bridemex.radarbot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.preference.ListPreference;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashLog {

    /**
     * Pattern is day-month-year then 24-hour time, ending in a space; this one formatter is shared
     * by every logDate call.
     */
    @SuppressLint("SimpleDateFormat")
    private static DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss ", Locale.ENGLISH);

    public final static class CrashlyticsLog {
        /**
         * Writes a breadcrumb of the form priority name, slash, tag, space, message, where the
         * priority name comes from Fabric's CommonUtils for an android.util.Log level.
         */
        public static void logLevel(int priority, String tag, String msg) {
            Crashlytics.log(CommonUtils.logPriorityToString(priority) + "/" + tag + " " + msg);
        }

        public static void log(String tag, String msg) {
            logLevel(Log.DEBUG, tag, msg);
        }

    }

    public static void logCrashContext(Context ctx, Exception ex) {
        CrashlyticsLog.log("SettingsException", formatIntArray("AppSettings.Distancias_Aviso_Inicial", AppSettings.distanceValues));
        CrashlyticsLog.log("SettingsException", formatIntArray("AppSettings.Distancias_Aviso_Final", AppSettings.timeValues));
        CrashlyticsLog.log("SettingsException", formatIntArray("AppSettings.UserSpeedLimit", AppSettings.speedValues));
        // The settings screen is reached through this static field; when it is null only the three
        // arrays are logged.
        SettingsFragment settings = SettingsFragment.instance;
        if (settings != null) {
            CrashlyticsLog.log("SettingsException", formatListPreference("SettingsFragment.DistAvisoInicial", settings.alert1Pref));
            CrashlyticsLog.log("SettingsException", formatListPreference("SettingsFragment.DistAvisoPermanente", settings.permanentAlertPref));
            CrashlyticsLog.log("SettingsException", formatListPreference("SettingsFragment.UserSpeedLimit", settings.userSpeedLimitPref));
        }

        // Recorded after the log lines so the settings dump comes before the exception in the
        // non-fatal report.
        logException(ex);
    }

    public static void logString(String key, String value) {
        Crashlytics.setString(key, value);
    }

    public static void logInt(String key, int value) {
        Crashlytics.setInt(key, value);
    }

    public static void logBoolean(String key, boolean value) {
        Crashlytics.setBool(key, value);
    }

    /**
     * Stores an epoch-millisecond time as a formatted string key instead of a raw number.
     */
    public static void logDate(String key, long date) {
        Crashlytics.setString(key, dateFormat.format(new Date(date)));
    }

    public static void logException(Exception ex) {
        Crashlytics.logException(ex);
    }

    /**
     * Example: name "X" with {10, 20} gives "X = [10, 20]"; an empty array gives "X = []" and null
     * gives "X = null".
     */
    private static String formatIntArray(String name, int[] values) {
        StringBuilder builder = new StringBuilder();
        builder.append(name);
        builder.append(" = ");
        if (values == null) {
            builder.append("null");
        }
        else {
            builder.append('[');
            for (int i=0;i<values.length;i++) {
                builder.append(values[i]);
                if (i < values.length-1) builder.append(", ");
            }
            builder.append(']');
        }

        return builder.toString();
    }

    private static String formatListPreference(String name, ListPreference pref) {
        StringBuilder builder = new StringBuilder();
        builder.append(name);
        if (pref == null) {
            builder.append(" = null");
        }
        else {
            // Example: current value "2", entries {"Low", "High"} and entry values {"1", "2"} give
            // "name = 2 -> [1:Low, 2:High]"; when both arrays are null the brackets hold just
            // "null".
            builder.append(String.format(" = %s -> [", pref.getValue()));
            CharSequence[] entries = pref.getEntries();
            CharSequence[] values = pref.getEntryValues();
            if (entries == null && values == null) {
                builder.append("null");
            }
            else {
                int entryCount = entries==null?0:entries.length;
                int valueCount = values ==null?0:values.length;
                // Loops to the longer array so no pair is dropped when the lengths differ; the
                // shorter side prints "null", e.g. values {"1", "2"} with entries {"Low"} gives
                // "1:Low, 2:null".
                int count = Math.max(entryCount,valueCount);
                for (int i=0;i<count;i++) {
                    CharSequence value = i < valueCount ? values[i] : "null";
                    CharSequence entry = i < entryCount ? entries[i] : "null";
                    builder.append(value);
                    builder.append(':');
                    builder.append(entry);
                    if (i < count - 1) builder.append(", ");
                }
            }
            builder.append(']');
        }

        return builder.toString();
    }
}
