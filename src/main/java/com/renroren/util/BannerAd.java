/*
 * Creates an AdView in the constructor and adds it to the container. Most methods forward to the
 * AdView, but setVisibility acts on the container. destroy takes the AdView out of the container
 * and destroys it, so the object must not be used after that.
 */
package com.renroren.util;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A banner ad shown in a container view
 */
public class BannerAd {
    private final ViewGroup container;
    private AdView adView;

    public BannerAd(ViewGroup container) {
        this.container = container;
        adView = new AdView(container.getContext());
        // SMART_BANNER is an adaptive size whose width follows the screen.
        adView.setAdSize(AdSize.SMART_BANNER);
        container.addView(adView);
    }

    public void setAdListener(AdListener listener) {
        adView.setAdListener(listener);
    }

    public void loadAd(AdRequest request) {
        adView.loadAd(request);
    }

    public void setVisibility(int visibility) {
        // Acts on the whole container, so any other views in it are shown or hidden too.
        container.setVisibility(visibility);
    }

    public void pause() {
        adView.pause();
    }

    public void destroy() {
        container.removeView(adView);
        adView.destroy();
    }
}
