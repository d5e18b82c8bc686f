// Stand-in for the Play licensing library's com.google.android.vending.licensing.LicenseChecker. There
// is no licensing service here: the stand-in licence server answers every check NOT_LICENSED. The
// policy hears Policy.NOT_LICENSED with the response's data, then the callback's
// dontAllow(Policy.NOT_LICENSED), on the main looper. The key is kept as given, never parsed: no
// key passes.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker";
    /** Server response code for "not licensed" (the policy hears Policy.NOT_LICENSED). */
    private static final int SERVER_NOT_LICENSED = 1;

    private final Context context;
    private final Policy policy;
    private final String encodedPublicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private boolean destroyed;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        final ResponseData data = new ResponseData();
        data.responseCode = SERVER_NOT_LICENSED;
        data.nonce = random.nextInt();
        data.packageName = context.getPackageName();
        data.versionCode = versionCode();
        data.userId = "";
        data.timestamp = System.currentTimeMillis();
        data.extra = "";
        Log.i(TAG, "Licence check for " + data.packageName + ": the server answers NOT_LICENSED");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                policy.processServerResponse(Policy.NOT_LICENSED, data);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    private String versionCode() {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public synchronized void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
