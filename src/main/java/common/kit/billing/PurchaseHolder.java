/*
 * Wraps a billing Purchase so callers can match it by SKU through getPurchaseKey. Equality,
 * hashing and text all come from the wrapped purchase.
 */
package common.kit.billing;

import com.android.billingclient.api.Purchase;

public class PurchaseHolder {
    private final Purchase purchase;

    /**
     * Protected, so holders are created inside this package, as BillingStore does for each
     * purchase it receives.
     */
    protected PurchaseHolder(Purchase purchase) {
        this.purchase = purchase;
    }

    public String getPurchaseKey() {
        return this.purchase.getSku();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PurchaseHolder)) {
            return false;
        }
        return this.purchase.equals(((PurchaseHolder) obj).purchase);
    }

    @Override
    public int hashCode() {
        return this.purchase.hashCode();
    }

    @Override
    public String toString() {
        return this.purchase.toString();
    }
}
