/*
 * Checks the app's licence with Play Licensing. setAdListener creates a LicenseChecker once and
 * starts a check. Its allow and dontAllow results go through validate and deliver, and
 * applicationError goes straight to the callback; all of them are posted to the main thread. The
 * wrapping policy records the raw ResponseData and leaves the decision to ServerManagedPolicy.
 * With a response handler, validate runs it on the main thread and ANDs its verdict with the
 * checker's. release drops the callback and destroys the checker, and bindLifecycle calls release
 * at ON_DESTROY. Results that arrive after release are dropped. loadAd opens the app's store page.
 */
package com.renroren.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import common.licensing.LicenseResponseHandler;
import lib.licensing.play.client.api.LicenseResultCallback;

/**
 * Checks the app's licence with the store's licensing service and reports to a LicenseResultCallback,
 * on the main thread. With a LicenseResponseHandler every server response is validated by it first;
 * it can refuse a licence, never grant one.
 */
public class AdLoader {
    private final Context context;
    private final String publicKey;
    private final LicenseResponseHandler responseHandler;
    private final Policy policy;
    /**
     * Every result is posted through this handler, so the callback always runs on the main thread
     * whatever thread the checker calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first check and reused by later checks until release.
     */
    private LicenseChecker checker;
    private LicenseResultCallback callback;
    /**
     * Written by the policy during a check and read by validate. It stays null until a server
     * response has been processed, and it can hold an earlier check's response.
     */
    private ResponseData lastResponse;

    public AdLoader(Context context, byte[] salt, String publicKey, String deviceId) {
        this(context, salt, publicKey, deviceId, null);
    }

    public AdLoader(Context context, byte[] salt, String publicKey, String deviceId, LicenseResponseHandler responseHandler) {
        // The application context is kept so the checker does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
        this.responseHandler = responseHandler;
        final Policy serverPolicy = new ServerManagedPolicy(this.context,
                new AESObfuscator(salt, this.context.getPackageName(), deviceId));
        // Keeps the raw response for the handler; the decision stays with the server managed policy.
        policy = new Policy() {
            @Override
            public void processServerResponse(int response, ResponseData rawData) {
                lastResponse = rawData;
                // Records the response before the real policy sees it, so validate can read it
                // once the checker reports.
                serverPolicy.processServerResponse(response, rawData);
            }

            @Override
            public boolean allowAccess() {
                return serverPolicy.allowAccess();
            }
        };
    }

    /**
     * Starts the check; the result goes to callback.
     */
    public void setAdListener(LicenseResultCallback callback) {
        // Each call replaces the callback, so a pending result goes to the newest one.
        this.callback = callback;
        if (checker == null)
            checker = new LicenseChecker(context, policy, publicKey);
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                validate(true, reason);
            }

            @Override
            public void dontAllow(int reason) {
                validate(false, reason);
            }

            @Override
            public void applicationError(final int errorCode) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field when the post runs, so an error that arrives after
                        // release is dropped.
                        if (AdLoader.this.callback != null)
                            AdLoader.this.callback.applicationError(errorCode);
                    }
                });
            }
        });
    }

    private void validate(final boolean allowed, final int reason) {
        // Without a handler, the checker's verdict goes straight to deliver.
        if (responseHandler == null) {
            deliver(allowed, reason);
            return;
        }
        // The response text is captured on the checker's thread before posting, and it is null if
        // no response was recorded.
        final String data = lastResponse != null ? lastResponse.toString() : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The signature is passed as null, and decodeKey gives null if the key cannot be
                // parsed.
                responseHandler.handle(decodeKey(publicKey), reason, data, null, new LicenseResponseHandler.Continuation() {
                    @Override
                    public void onResult(boolean passed, int code) {
                        // The handler can only narrow the result. Example: the checker allows with
                        // LICENSED and the handler fails, so dontAllow(NOT_LICENSED) is sent. If
                        // the checker refuses and the handler passes, dontAllow gets the checker's
                        // reason. The handler's own code is ignored.
                        deliver(allowed && passed, passed ? reason : Policy.NOT_LICENSED);
                    }
                });
            }
        });
    }

    private void deliver(final boolean allowed, final int reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is null after release, so late results are dropped.
                if (callback == null)
                    return;
                if (allowed)
                    callback.allow(reason);
                else
                    callback.dontAllow(reason);
            }
        });
    }

    private static PublicKey decodeKey(String key) {
        try {
            // Expects a Base64 X.509 RSA public key. Any decoding or parsing failure gives null.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Releases the check when the lifecycle's owner is destroyed.
     */
    public void bindLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                // Only ON_DESTROY releases; the other lifecycle events are ignored.
                if (event == Lifecycle.Event.ON_DESTROY)
                    release();
            }
        });
    }

    public void release() {
        callback = null;
        if (checker != null) {
            // Lets the LicenseChecker clean up its connection to the licensing service. The next
            // setAdListener creates a new checker.
            checker.onDestroy();
            checker = null;
        }
    }

    /**
     * Opens the app's page in the store.
     */
    public void loadAd(Context context) {
        // The market scheme needs an installed store app to handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed when context is not an activity, for example the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no app to open the page, the call does nothing.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
