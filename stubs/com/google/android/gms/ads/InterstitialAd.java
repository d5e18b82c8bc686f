// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.InterstitialAd (old API). Loads never
// fill: the listener hears onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) on the main looper, and
// show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        loading = true;
        Ads.noFill("Interstitial", adUnitId, new Ads.Failure() {
            @Override
            public void fail(int errorCode) {
                loading = false;
                if (adListener != null) adListener.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Always false, as no load here fills; the SDK returns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
        Log.w(Ads.TAG, "The interstitial has not loaded.");
    }

    public String getMediationAdapterClassName() {
        return null;
    }
}
