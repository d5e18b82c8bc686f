/*
 * Routes named analytics events to Firebase Analytics, AppsFlyer or both, chosen by a bit mask
 * where feature_Local | feature_Server (3) means both. Every logging helper ends in logEventTo,
 * which tests each bit on its own. It also reads gift fields from push payload bundles, and
 * giveGift enables a feature and records a get_ event for it.
 */
package com.bridemex.radarbot.firebaseNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridemex.radarbot.AppFeatures;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AnalyticsEvents {

    // Firebase Analytics
    public static final int feature_Local = 0x01;
    // AppsFlyer
    public static final int feature_Server = 0x02;

    private static final String logTag = "a";


    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("FCM_PREFS", Context.MODE_PRIVATE);
    }

    public static String getEventType(Bundle data) {
        return data.getString("TYPE");
    }

    public static String getEventName(String giftId) {
        return "get_" + giftId;
    }

    public static String getGiftId(Bundle data) {
        return data.getString("GIFT_ID");
    }

    /**
     * Gift events go to both targets; a gift id of pro logs get_pro.
     */
    public static void logGetEvent(Context context, String giftId) {
        logEvent(context, getEventName(giftId), feature_Local | feature_Server);
    }

    /**
     * Reduces the source string to one of three network names by substring match, testing facebook
     * before unity. Null or any other value falls back to admob, e.g. unity_rewarded logs
     * ad_watched_unity. The event goes only to AppsFlyer.
     */
    public static void logAdWatched(Context context, String adSource) {
        if (adSource == null) {
            adSource = "admob";
        } else if (adSource.contains("facebook")) {
            adSource = "facebook";
        } else if (adSource.contains("unity")) {
            adSource = "unity";
        }
        else {
            adSource = "admob";
        }
        Log.d("+++ ad_network", adSource);

        logEvent(context, "ad_watched_" + adSource, feature_Server);
    }


    public static void logFirebaseEvent(Context context, String eventName)
    {
        logEvent(context, eventName, feature_Local);
    }

    public static void logEventWithBundle(Context context, String eventName, Bundle params) {
        logEventTo(context, eventName, params, feature_Local);
    }

    public static void logEvent(Context context, String eventName, int features) {
        logEventTo(context, eventName, null, features);
    }

    public static void logEventTo(Context context, String eventName, Bundle params, int features) {
        if ((features & feature_Local) != 0) {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
        }

        if ((features & feature_Server) != 0) {
            Map<String, Object> data = null;
            // A null or empty Bundle is passed to AppsFlyer as null data rather than as an empty
            // map.
            if (params != null && !params.isEmpty()) {
                data = new HashMap<>();
                Set<String> keys = params.keySet();
                for (String key: keys) {
                    data.put(key, params.get(key));
                }
            }
            AppsFlyerLib.getInstance().trackEvent(context, eventName, data);
        }
    }


    /**
     * Logs the event only when AppFeatures.setFeatureEnabled returns true, and returns that same
     * result.
     */
    public static boolean giveGift(Context context, String giftID) {
        if (AppFeatures.setFeatureEnabled(context, giftID)) {
            Log.d(logTag, "giveGift: " + giftID);
            logGetEvent(context, giftID);
            return true;
        }
        return false;
    }
}
