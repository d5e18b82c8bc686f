/*
 * Lazily created singleton that stores whether the user accepted the agreement, as one boolean in
 * a private shared preferences file. It reads false when the value was never set.
 */
package app.legal.eula;

import android.content.Context;

public class EulaPrefs {
    private static EulaPrefs instance;
    private Context appContext;

    private EulaPrefs(Context ctx) {
        // Holding the application context keeps the static instance from retaining the caller's
        // activity.
        this.appContext = ctx.getApplicationContext();
    }

    /**
     * Not synchronized. The first caller's context is the one that is kept.
     */
    public static EulaPrefs getInstance(Context ctx) {
        if (instance == null)
            instance = new EulaPrefs(ctx);

        return instance;
    }


    public void reject() {
        setAccepted(false);
    }

    public boolean isAccepted() {
        return appContext.getSharedPreferences("it_legal_eula", Context.MODE_PRIVATE)
                .getBoolean("it_eula_accepted", false);
    }

    public void accept() {
        setAccepted(true);
    }

    /**
     * apply writes to disk asynchronously, but reads through SharedPreferences in this process see
     * the new value at once.
     */
    private void setAccepted(boolean accepted) {
        appContext.getSharedPreferences("it_legal_eula", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("it_eula_accepted", accepted)
                .apply();
    }
}
