// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.MobileAds (old API).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private static String applicationCode;
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() { }

    /**
     * Unlike the SDK, nothing is started here; the code is only stored and logged.
     */
    public static void initialize(Context context, String applicationCode) {
        MobileAds.applicationCode = applicationCode;
        Log.i(Ads.TAG, "initialize('" + applicationCode + "')");
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new NoFillRewardedVideoAd();
        }
        return rewardedVideoAd;
    }
}
