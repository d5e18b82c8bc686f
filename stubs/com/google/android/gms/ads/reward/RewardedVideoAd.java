// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.reward.RewardedVideoAd (old API).
// MobileAds.getRewardedVideoAdInstance gives the stand-in's implementation, which never fills.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    RewardedVideoAdListener getRewardedVideoAdListener();

    void loadAd(String adUnitId, AdRequest adRequest);

    boolean isLoaded();

    void show();

    String getMediationAdapterClassName();

    void pause(Context context);

    void resume(Context context);

    void destroy(Context context);
}
