// Part of the Mobile Ads stand-in (no class of the real SDK): the RewardedVideoAd that
// MobileAds.getRewardedVideoAdInstance gives. Loads never fill: the listener hears
// onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

final class NoFillRewardedVideoAd implements RewardedVideoAd {
    private RewardedVideoAdListener listener;

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return listener;
    }

    @Override
    public void loadAd(String adUnitId, AdRequest adRequest) {
        Ads.noFill("Rewarded video", adUnitId, new Ads.Failure() {
            @Override
            public void fail(int errorCode) {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(errorCode);
            }
        });
    }

    @Override
    public boolean isLoaded() {
        // Always false, since loads here never fill; the SDK's ad reports true after one loads.
        return false;
    }

    @Override
    public void show() {
        Log.w(Ads.TAG, "The rewarded video has not loaded.");
    }

    @Override
    public String getMediationAdapterClassName() {
        return null;
    }

    /**
     * Empty here, as are resume and destroy.
     */
    @Override
    public void pause(Context context) { }

    @Override
    public void resume(Context context) { }

    @Override
    public void destroy(Context context) { }
}
