// Stand-in for the Consent SDK's com.google.ads.consent.ConsentInformation: the user's consent
// status, UNKNOWN until set, kept in the app's shared preferences. No consent server is reached:
// an info update answers with the stored status, and the user's location counts as unknown (so
// possibly in the EEA).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFS = "mobileads_consent";
    private static final String KEY_STATUS = "consent_status";
    private static ConsentInformation instance;

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }
}
