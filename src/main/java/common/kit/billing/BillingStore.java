/*
 * Wraps an Android BillingClient for one-time in-app products. A store connects, loads owned
 * purchases and product details, or launches a purchase, and caches the results in two lists that
 * the lookup methods search. Each event goes first to the instance listener, then to every entry
 * of the static globalListeners. init() must store a Context before connect() builds the client.
 * runWhenConnected runs a task at once when connected; otherwise it connects first and runs the
 * task on successful setup, just before onReady. The static helpers create a one-shot store per
 * request and disconnect it when they are done.
 */
package common.kit.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingStore {
    private static final String TAG = "c";
    /**
     * Shared by every instance. It is set by init() and required by connect(), which throws
     * IllegalStateException while it is null.
     */
    private static Context appContext;
    /**
     * Notified by every instance after that instance's own listener; being static, these listeners
     * outlive any single store.
     */
    private static ArrayList<StoreListener> globalListeners = new ArrayList();
    private BillingClient billingClient;
    /**
     * Set true only when setup reports 0, and cleared by disconnect() or by a service
     * disconnection; runWhenConnected reads it to decide whether to connect first.
     */
    private boolean connected;
    /**
     * Receives the outcome of launched purchase flows. The purchase cache is replaced and
     * onSuccess is raised with the raw result code, so listeners also see cancellations and errors
     * through onSuccess.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
            BillingStore.this.handlePurchases(resultCode, purchases);
            BillingStore.this.notifySuccess(resultCode);
        }
    };
    /**
     * Owned purchases from the latest queryPurchases call or purchase update; each one replaces
     * the whole list.
     */
    private ArrayList<PurchaseHolder> purchases;
    private StoreListener listener;
    /**
     * Product details from the latest querySkuDetails response; the list stays empty until that
     * response arrives.
     */
    private ArrayList<SkuItem> skuDetails;

    /**
     * Used by the static helpers to hand back the store along with the response code, so the
     * callee can read getSkuDetails or getPurchase.
     */
    public interface ResultCallback {
        void onResult(BillingStore billingStore, int i);
    }

    /**
     * Base class with empty hooks, so callers override only the events they need.
     */
    public static class StoreListener {
        protected void onReady(BillingStore store) {
        }

        protected void onError(BillingStore store, int responseCode) {
        }

        protected void onDisconnected(BillingStore store) {
        }

        protected void onSuccess(BillingStore store, int produceCode) {
        }

        protected void onDone(BillingStore store, int resultCode) {
        }
    }

    public BillingStore(StoreListener listener) {
        this.listener = listener;
        this.skuDetails = new ArrayList();
        this.purchases = new ArrayList();
    }

    private void notifyReady() {
        if (this.listener != null) {
            this.listener.onReady(this);
        }
        for (StoreListener globalListener : globalListeners) {
            globalListener.onReady(this);
        }
    }

    /**
     * Reads only the cached list, so the result is false until a query or a purchase update has
     * filled it.
     */
    public boolean hasPurchase(String sku) {
        return getPurchase(sku) != null;
    }

    private void notifyDone(int resultCode) {
        if (this.listener != null) {
            this.listener.onDone(this, resultCode);
        }
        for (StoreListener globalListener : globalListeners) {
            globalListener.onDone(this, resultCode);
        }
    }

    /**
     * Builds a fresh client on each call and connects with no pending task; the outcome reaches
     * listeners as onReady or onError.
     */
    public void connect() {
        if (appContext == null) {
            throw new IllegalStateException("ITStore not initialized. Please call ITStore.init()");
        }
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(appContext);
        billingClientBuilder.setListener(this.purchaseListener);
        this.billingClient = billingClientBuilder.build();
        startConnection(null);
    }

    public static void init(Context context) {
        appContext = context;
        Log.i(TAG, "Store initialized");
    }

    /**
     * Afterwards billingClient is null, so connect() must run again before any call that goes
     * through runWhenConnected.
     */
    public void disconnect() {
        this.connected = false;
        if (this.billingClient != null) {
            Log.d(TAG, "Close");
            // endConnection() is called only when isReady() returns true. The client reference is dropped either
            // way.
            if (this.billingClient.isReady()) {
                this.billingClient.endConnection();
            }
            this.billingClient = null;
        }
    }

    /**
     * Linear search of the cached details. Returns null when the SKU was not requested or its
     * details have not arrived.
     */
    public SkuItem getSkuDetails(String sku) {
        for (SkuItem details : this.skuDetails) {
            if (details.getSku().equals(sku)) {
                return details;
            }
        }
        return null;
    }

    private void notifySuccess(int resultCode) {
        if (this.listener != null) {
            this.listener.onSuccess(this, resultCode);
        }
        for (StoreListener globalListener : globalListeners) {
            globalListener.onSuccess(this, resultCode);
        }
    }

    /**
     * Owned purchases are read synchronously first, and details are then requested asynchronously.
     * By the time onDone fires, both caches reflect this query.
     */
    public void querySkuDetails(final List<String> skuList) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult owned = BillingStore.this.billingClient.queryPurchases("inapp");
                BillingStore.this.handlePurchases(owned.getResponseCode(), owned.getPurchasesList());
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setType("inapp");
                params.setSkusList(skuList);
                BillingStore.this.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        BillingStore.this.handleSkuDetails(responseCode, skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     * The cache is cleared before the code is checked, so a cancel or an error leaves it empty
     * rather than stale. Code 0 fills it; code 1 is logged as a user cancel.
     */
    private void handlePurchases(int resultCode, List<Purchase> purchases) {
        this.purchases.clear();
        if (resultCode == 0) {
            for (Purchase purchase : purchases) {
                this.purchases.add(new PurchaseHolder(purchase));
                Log.d(TAG, "Got purchase: " + purchase);
            }
        } else if (resultCode == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
    }

    /**
     * On a 0 response the outcome arrives later through purchaseListener. Any other response is
     * reported at once through onSuccess, so onSuccess is raised on both paths.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // Nonzero default, so a missing client is reported as a failure instead of doing
                // nothing.
                int responseCode = 6;
                Log.d(BillingStore.TAG, "Launching in-app purchase flow");
                BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
                params.setSku(sku);
                params.setType("inapp");
                BillingFlowParams purchaseParams = params.build();
                if (BillingStore.this.billingClient != null) {
                    responseCode = BillingStore.this.billingClient.launchBillingFlow(activity, purchaseParams);
                }
                if (responseCode != 0) {
                    Log.i(BillingStore.TAG, "Purchase error: " + responseCode);
                    BillingStore.this.notifySuccess(responseCode);
                }
            }
        });
    }

    /**
     * Matches on the purchase's SKU and returns the first match, or null if none matches.
     */
    public PurchaseHolder getPurchase(String sku) {
        for (PurchaseHolder purchase : this.purchases) {
            if (purchase.getPurchaseKey().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private void notifyError(int responseCode) {
        if (this.listener != null) {
            this.listener.onError(this, responseCode);
        }
        for (StoreListener globalListener : globalListeners) {
            globalListener.onError(this, responseCode);
        }
    }

    /**
     * When not connected, the task waits for the setup callback and runs only if setup succeeds.
     * On setup failure the task is dropped and onError fires instead.
     */
    private void runWhenConnected(Runnable task) {
        if (this.connected) {
            task.run();
        } else {
            startConnection(task);
        }
    }

    /**
     * Requires billingClient to be built already, as connect() does.
     */
    private void startConnection(final Runnable executeOnConnect) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d(BillingStore.TAG, "Setup finished. Response code: " + responseCode);
                if (responseCode == 0) {
                    // Set before the task runs, so any runWhenConnected call inside the task runs
                    // at once instead of starting another connection.
                    BillingStore.this.connected = true;
                    if (executeOnConnect != null) {
                        executeOnConnect.run();
                    }
                    // Ready listeners run after the pending task, so the task's synchronous
                    // effects are visible in onReady.
                    BillingStore.this.notifyReady();
                    return;
                }
                BillingStore.this.notifyError(responseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(BillingStore.TAG, "Disconnected");
                // Clearing the flag makes the next runWhenConnected call connect again.
                BillingStore.this.connected = false;
                BillingStore.this.notifyDisconnected();
            }
        });
    }

    private void notifyDisconnected() {
        if (this.listener != null) {
            this.listener.onDisconnected(this);
        }
        for (StoreListener globalListener : globalListeners) {
            globalListener.onDisconnected(this);
        }
    }

    private void handleSkuDetails(int resultCode, List<SkuDetails> details) {
        Log.i(TAG, "Sku details received");
        // The list is cleared even on failure, and a null list leaves it empty. onDone fires in
        // every case with the response code.
        this.skuDetails.clear();
        if (details != null) {
            for (SkuDetails detail : details) {
                this.skuDetails.add(new SkuItem(detail));
            }
        }
        notifyDone(resultCode);
    }

    /**
     * Single-SKU shortcut for queryInventory.
     */
    public static void querySku(String sku, ResultCallback callback) {
        queryInventory(Collections.singletonList(sku), callback);
    }

    /**
     * Works as a chain: connect, then onReady queries details, then onDone reports the result and
     * disconnects. On a setup error the callback gets the code, but no disconnect is made.
     */
    public static void queryInventory(final List<String> skuList, final ResultCallback callback) {
        new BillingStore(new StoreListener() {
            @Override
            protected void onReady(BillingStore store) {
                // The store is already connected here, so querySkuDetails runs immediately without
                // a second connection.
                store.querySkuDetails(skuList);
            }

            @Override
            protected void onDone(BillingStore store, int resultCode) {
                if (callback != null) {
                    callback.onResult(store, resultCode);
                }
                store.disconnect();
            }

            @Override
            protected void onError(BillingStore store, int resultCode) {
                if (callback != null) {
                    callback.onResult(store, resultCode);
                }
            }
        }).connect();
    }

    /**
     * Connects a one-shot store and launches the flow once it is ready. Each onSuccess or onError
     * code is passed to the callback.
     */
    public static void purchase(final Activity activity, final String sku, final ResultCallback callback) {
        // Block touch input on the window until the purchase flow reports back, then restore the previous state
        final int flags = activity.getWindow().getAttributes().flags & 16;
        activity.getWindow().setFlags(16, 16);
        new BillingStore(new StoreListener() {
            @Override
            protected void onReady(BillingStore store) {
                store.launchPurchaseFlow(activity, sku);
            }

            @Override
            protected void onSuccess(BillingStore store, int responseCode) {
                if (callback != null) {
                    callback.onResult(store, responseCode);
                }
                store.disconnect();
                // Mask 16 limits setFlags to that single bit and leaves the other window flags
                // untouched.
                activity.getWindow().setFlags(flags, 16);
            }

            @Override
            protected void onError(BillingStore store, int responseCode) {
                if (callback != null) {
                    callback.onResult(store, responseCode);
                }
                // The touch block is lifted on a setup failure too; otherwise the window would
                // stay unresponsive.
                activity.getWindow().setFlags(flags, 16);
            }
        }).connect();
    }
}
