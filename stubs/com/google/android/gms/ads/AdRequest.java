// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.AdRequest (old API): a request for
// which no ad is ever served.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() { }

    public static final class Builder {
        public Builder() { }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
