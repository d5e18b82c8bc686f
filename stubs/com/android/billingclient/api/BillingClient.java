// Stand-in for Play Billing 1.x's com.android.billingclient.api.BillingClient (int response codes).
// There is no Play Store here; the stand-in store answers unpaid: it connects, lists no products,
// owns no purchases, and a purchase flow returns a code at once without completing a purchase. Only
// a test's call to recordTestPurchase records a purchase: it is owned from then on and goes to the
// PurchasesUpdatedListener of every connected client as onPurchasesUpdated(OK, purchases).
// Callbacks run on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    private static final String TAG = "BillingClient";

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean ended;

    /**
     * The context is ignored here, whereas the library's client uses it to bind to the Play Store
     * billing service.
     */
    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready && !ended;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always finishes with OK here, whereas the library connects to Play and can
                // report a failure code such as BILLING_UNAVAILABLE.
                if (ended) return;
                ready = true;
                synchronized (connected) {
                    if (!connected.contains(BillingClient.this)) connected.add(BillingClient.this);
                }
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ended = true;
        ready = false;
        synchronized (connected) {
            connected.remove(this);
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, SkuType.INAPP.equals(skuType) ? ownedPurchases() : new ArrayList<Purchase>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = isReady() ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The SKUs in params are ignored and success always gives an empty list, whereas
                // the library returns details for the named SKUs.
                listener.onSkuDetailsResponse(code, code == BillingResponse.OK ? new ArrayList<SkuDetails>() : null);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return BillingResponse.SERVICE_DISCONNECTED;
        for (Purchase purchase : ownedPurchases()) {
            if (purchase.getSku().equals(params.getSku())) return BillingResponse.ITEM_ALREADY_OWNED;
        }
        // The library would open Play's purchase screen and return OK; this stub never shows one.
        Log.i(TAG, "No product '" + params.getSku() + "' in the stand-in store: no purchase flow");
        return BillingResponse.ITEM_UNAVAILABLE;
    }

    private static List<Purchase> ownedPurchases() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    /**
     * Stand-in only, for tests: the user buys sku. The purchase is owned from now on and goes to
     * every connected client's listener as onPurchasesUpdated(OK, [purchase]), on the main looper.
     */
    public static Purchase recordTestPurchase(String sku) {
        final Purchase purchase;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.STANDIN-" + System.currentTimeMillis());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            purchase = new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (owned) {
            owned.add(purchase);
        }
        final List<BillingClient> clients;
        synchronized (connected) {
            clients = new ArrayList<>(connected);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BillingClient client : clients) {
                    if (client.isReady()) {
                        client.listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                    }
                }
            }
        });
        return purchase;
    }
}
