// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.AdListener (old API, int error codes).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() { }

    public void onAdFailedToLoad(int errorCode) { }

    public void onAdLoaded() { }

}
