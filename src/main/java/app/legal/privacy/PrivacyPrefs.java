/*
 * Lazily created singleton that stores whether the privacy policy was accepted, as one boolean in
 * its own private preferences file. It reads false until set. Unlike EulaPrefs, it exposes the
 * setter directly, and callers such as PrivacyDialog use it.
 */
package app.legal.privacy;

import android.content.Context;

public class PrivacyPrefs {
    private static PrivacyPrefs instance;
    private Context appContext;

    private PrivacyPrefs(Context ctx) {
        // Holding the application context keeps the static instance from retaining an activity.
        this.appContext = ctx.getApplicationContext();
    }

    public static PrivacyPrefs getInstance(Context ctx) {
        if (instance == null)
            instance = new PrivacyPrefs(ctx);

        return instance;
    }


    public boolean isAccepted() {
        return appContext.getSharedPreferences("it_privacy_policy", Context.MODE_PRIVATE)
                .getBoolean("privacy_policy_accepted", false);
    }

    /**
     * apply persists asynchronously, but isAccepted in the same process sees the new value
     * immediately.
     */
    public void setAccepted(boolean accepted) {
        appContext.getSharedPreferences("it_privacy_policy", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("privacy_policy_accepted", accepted)
                .apply();
    }
}
