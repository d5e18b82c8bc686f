// Stand-in for Play Billing 1.x's com.android.billingclient.api.SkuDetails: a product listing read
// from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() { return originalJson; }
    public String getSku() { return parsedJson.optString("productId"); }
    public String getType() { return parsedJson.optString("type"); }
    public String getTitle() { return parsedJson.optString("title"); }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
