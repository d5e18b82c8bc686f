// Stand-in for AppsFlyer 4.x's com.appsflyer.AppsFlyerLib: what it is given (key, events, tokens,
// launches) is kept in memory and written to android.util.Log; no attribution server is reached, so
// no conversion data ever arrives.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final List<Event> events = new ArrayList<>();
    private String devKey;
    private String oneLinkId;
    private String uninstallToken;
    private AppsFlyerConversionListener conversionListener;
    private boolean tracking;

    /** Stand-in only: one tracked event. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + (values != null ? " " + values : "");
        }
    }

    private AppsFlyerLib() { }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setAppInviteOneLink(String oneLinkId) {
        this.oneLinkId = oneLinkId;
    }

    public String getAppInviteOneLink() {
        return oneLinkId;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        this.conversionListener = conversionListener;
        Log.i(TAG, "init (dev key " + (key == null || key.isEmpty() ? "empty" : "set") + ")");
        return this;
    }

    public void startTracking(Application application) {
        tracking = true;
        Log.i(TAG, "startTracking " + application.getPackageName());
    }

    /**
     * Unlike the SDK, which reads the activity's deep link for attribution, this only logs the
     * intent, so onAppOpenAttribution is never called.
     */
    public void sendDeepLinkData(Activity activity) {
        Log.i(TAG, "sendDeepLinkData " + activity.getIntent());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Event event = new Event(eventName, eventValues != null ? Collections.unmodifiableMap(new HashMap<>(eventValues)) : null);
        synchronized (events) {
            events.add(event);
        }
        Log.i(TAG, "trackEvent " + event);
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
        Log.i(TAG, "uninstall token updated");
    }

    /** Stand-in only: the events tracked so far, oldest first. */
    public List<Event> getTrackedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
