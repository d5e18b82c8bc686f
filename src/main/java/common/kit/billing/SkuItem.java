/*
 * Wraps a Play Billing SkuDetails, and getSku gives that product's id.
 */
package common.kit.billing;

import com.android.billingclient.api.SkuDetails;

/**
 * A product offered in the store.
 */
public class SkuItem {
    private final SkuDetails details;

    public SkuItem(SkuDetails details) {
        this.details = details;
    }

    public String getSku() {
        return details.getSku();
    }
}
