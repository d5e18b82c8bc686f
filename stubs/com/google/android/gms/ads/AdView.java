// Stand-in for the Mobile Ads SDK's banner, com.google.android.gms.ads.AdView (old API): an empty
// view; loads never fill (the listener hears onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) on the
// main looper).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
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

    /**
     * Unlike the SDK, which throws IllegalStateException when the ad size or unit ID is unset,
     * this stub checks neither.
     */
    public void loadAd(AdRequest adRequest) {
        Ads.noFill("Banner", adUnitId, new Ads.Failure() {
            @Override
            public void fail(int errorCode) {
                if (!destroyed && adListener != null) adListener.onAdFailedToLoad(errorCode);
            }
        });
    }

    public void pause() { }

    public void resume() { }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
