// Part of the Mobile Ads stand-in (no class of the real SDK): what every ad does on a load. No ad
// network is reached and no ad ever fills: the listener hears onAdFailedToLoad(ERROR_CODE_NO_FILL)
// on the main looper.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class Ads {
    static final String TAG = "Ads";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Ads() { }

    interface Failure {
        void fail(int errorCode);
    }

    static void noFill(final String what, final String adUnitId, final Failure failure) {
        Log.i(TAG, what + " load for unit '" + adUnitId + "': no fill");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                failure.fail(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
