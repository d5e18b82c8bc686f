/*
 * Common base for the app's activities. leaveFlags is cleared on each resume and then gathers one
 * bit per reason the activity is left, so a later check can tell a finish, a back press or a
 * launch from a plain pause. Launching anything also makes the window ignore touches until the
 * next onResume clears that flag. The banner is created lazily in an ad container, loaded only in
 * the free version, retried a minute after error 2 and destroyed once a Pro upgrade broadcast
 * arrives. Permission requests get rising request codes and their callbacks wait in
 * pendingRequests until the system answers.
 */
package com.bridemex.radarbot;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.renroren.util.BannerAd;
import com.renroren.util.SessionHelper;

import java.util.HashMap;

/**
 * Records in leaveFlags why the activity leaves the foreground, manages the banner ad and routes
 * runtime permission results to callbacks by request code.
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements SessionHelper.Listener {

    /**
     * Bits: 1 paused with no other reason, 2 finish, 4 opening an app activity, 8 other launches,
     * 0x10 back, 0x20 session resumed, 0x40 session paused; test them with hasFlag.
     */
    protected int leaveFlags; // Store action flags
    /**
     * Read through hasBeenDestroyed and isActivityAlive so callbacks can skip work on a dead
     * activity.
     */
    private boolean destroyed;
    /**
     * Created lazily by updateBanner; stays null when the layout has no ad container and becomes
     * null again after destroyBanner.
     */
    private BannerAd adView;
    /**
     * Keeps updateBanner from starting a second load; hideBanner clears it, and a successful load
     * leaves it set.
     */
    private boolean bannerLoading; // Determina si el banner se está cargando
    /**
     * loadBanner cancels and drops any earlier handler, so at most one retry is pending.
     */
    Handler retryHandler; // Este handler es usado para reintentar cargar el banner
    /**
     * Points at the activity most recently created, started or resumed;
     * DialogFragmentBase.showInCurrentActivity shows dialogs in it.
     */
    static BaseActivity current;


    public static BaseActivity getCurrent() { return current; }

    private SessionHelper sessionHelper;
    /**
     * After a ProUpgradeMessage broadcast, destroys the banner if the app is no longer the free
     * version.
     */
    private BroadcastReceiver proUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeBannerIfNotPro();
        }
    };

    /**
     * Example: an explicit intent for another BaseActivity subclass gives 4; an implicit intent,
     * an unknown class or a class outside BaseActivity gives 8.
     */
    protected static int getIntentFlag(Intent intent){
        ComponentName name = intent.getComponent();
        if (name != null){
            try {
                Class targetClass = Class.forName(name.getClassName());
                if (BaseActivity.class.isAssignableFrom(targetClass)){
                    return 4; // Esta bandera indica que la actividad que se quiere abrir es una referencia a otra Actividad de la aplicación
                }
            } catch (ClassNotFoundException ex){
            }
        }
        return 8;
    }

    /**
     * The layout's own adView container takes precedence; otherwise the remote position up or down
     * picks the top or bottom container, and any other value leaves null and no banner.
     */
    private ViewGroup findAdContainer(){
        ViewGroup container = findViewById(R.id.adView);
        if (container == null) {
            String position = RemoteConfig.BannerConfig.getBannerPosition();
            switch (position) {
                case "up":
                    container = findViewById(R.id.topAdView);
                    break;
                case "down":
                    container = findViewById(R.id.bottomAdView);
                    break;
            }
        }
        return container;
    }
    /**
     * Runs on resume and after configuration changes: the free version starts one load at a time,
     * Pro destroys any banner.
     */
    private void updateBanner(){
        if (adView == null) {
            ViewGroup container = findAdContainer();
            if (container != null) {
                adView = new BannerAd(container);
            }
            // Hidden from creation until onAdLoaded makes it visible.
            setBannerVisibility(View.GONE);
        }
        if (adView != null){
            if (ThemeUtils.isFreeVersion()){
                if (!bannerLoading) {
                    bannerLoading = true;
                    loadBannerAd();
                }
            } else {
                destroyBanner();
            }
        }
    }
    public void loadBannerAd(){
        loadBanner();
    }

    private void loadBanner(){
        if (adView == null) return;

        if (retryHandler != null) {
            // Drops a pending retry so a new load never leaves an older retry timer running.
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }
        AdRequest request = ThemeUtils.newAdRequestBuilder().build();
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Failure hides the banner and clears bannerLoading through hideBanner; only
                // errorCode 2 schedules another try 60 000 ms later, other codes leave it hidden.
                hideBanner();
                Log.d("+++ Error", "onAdFailedToLoad: " + errorCode);
                if (errorCode == 2){
                    retryHandler = new Handler();
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("+++ Retry", "Load Banner");
                            loadBanner();
                        }
                    }, 60*1000); // Reintentar cargar el banner dentro de un minuto
                }
            }

            @Override
            public void onAdLoaded() {
                setBannerVisibility(View.VISIBLE);
            }

        });
        adView.loadAd(request);
    }

    /**
     * Example: finish then pause leaves leaveFlags at 2, because 1 is added only when no flag is
     * set, so hasFlag(2) is true and hasFlag(1) false.
     */
    public final boolean hasFlag(int flag) {
        return (flag & leaveFlags) != 0;
    }

    // SessionHelper.Listener
    @Override
    public void onSessionPaused() {
        // SessionHelper calls these only while this activity is its listener, between onResume and
        // onPause.
        leaveFlags |= 0x40;
    }
    @Override
    public void onSessionResumed() {
        leaveFlags |= 0x20;
    }

    @Override
    public void finish() {
        leaveFlags |= 2;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        leaveFlags |= 0x10;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // hideBanner resets bannerLoading first, so updateBanner then starts a fresh load for the
        // new configuration.
        hideBanner();
        updateBanner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        destroyed = false;

        // Unregistered in onDestroy, so the receiver lives as long as this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(proUpgradeReceiver, new IntentFilter("ProUpgradeMessage"));
    }

    @Override
    protected void onDestroy() {
        // The banner goes before the superclass teardown; destroyed turns true only after it, so
        // hasBeenDestroyed is still false during super.onDestroy.
        destroyBanner();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(proUpgradeReceiver);
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The helper exists only between onResume and onPause; onResume creates a new one each
        // time.
        sessionHelper.stop();
        sessionHelper = null;
        // 1 marks a pause with no reason recorded since the last resume.
        if (leaveFlags == 0)
            leaveFlags |= 1;
    }

    public void destroyBanner(){
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Removing the entry makes each request answer once; codes not in the map are ignored.
        PermissionRequest request = pendingRequests.remove(requestCode);
        if (request != null) {
            // Starts at -1; a grant array of another length, for example empty when the request is
            // interrupted, keeps -1.
            int result = -1;
            if (grantResults.length == request.permissions.length) {
                result = 0;
                // The first refused permission decides: -1 if a rationale may still be shown,
                // otherwise -2; e.g. one granted then one refused with no rationale gives -2, all
                // granted gives 0.
                for(int index = 0; index < permissions.length; index++){
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED){
                        if (shouldShowRequestPermissionRationale(permissions[index])){
                            result = -1;
                        } else {
                            result = -2;
                        }
                        break;
                    }
                }
            }
            if (request.callback != null){
                request.callback.onResult(result);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new visit starts with no leave reasons.
        leaveFlags = 0;
        current = this;

        sessionHelper = new SessionHelper(this);
        sessionHelper.addListener(this);
        sessionHelper.start();

        // Lifts the touch block that addScreenFlag sets on a launch, so the activity takes input
        // again after returning.
        clearScreenFlag();

        updateBanner();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        current = this;
    }

    public void addScreenFlag(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted through runOnUiThread so it can be called from any thread;
                // FLAG_NOT_TOUCHABLE stops the window receiving touches while the launched screen
                // opens.
                Window window = BaseActivity.this.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }
    public void clearScreenFlag(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = BaseActivity.this.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }
    public void hideBanner(){
        // Clearing bannerLoading lets the next updateBanner load again; the ad is paused, not
        // destroyed.
        bannerLoading = false;
        if (adView != null) {
            setBannerVisibility(View.GONE);
            adView.pause();
        }
    }

    public void removeBannerIfNotPro() {
        // A free build keeps its banner.
        if (!ThemeUtils.isFreeVersion()) {
            destroyBanner();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // The reason is recorded before the launch, and the window stops taking touches until the
        // next onResume.
        leaveFlags |= getIntentFlag(intent);
        addScreenFlag();
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        leaveFlags |= getIntentFlag(intent);
        addScreenFlag();
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Determina si la actividad ha llegado a su terminación
     * @return true si ya se ejecutó el onDestroy
     */
    public boolean hasBeenDestroyed(){
        return destroyed;
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        // Intent senders always count as an outside launch, 8.
        leaveFlags |= 8;
        addScreenFlag();
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    public static boolean isActivityAlive(Activity activity) {
        // A plain Activity is only checked for finishing; a BaseActivity also must not have passed
        // onDestroy; null is never alive.
        if (activity != null && !activity.isFinishing() && (!(activity instanceof BaseActivity) || !((BaseActivity) activity).hasBeenDestroyed())) {
            return true;
        }
        return false;
    }

    public void setBannerVisibility(int visibility){
        if (adView != null)
            adView.setVisibility(visibility);
    }

    private class PermissionRequest {
        String[] permissions;
        PermissionCallback callback;
        int requestCode;
    }
    /**
     * Pre-incremented, so codes start at 1 and each request in this instance gets its own.
     */
    int requestCounter;
    /**
     * Maps request code to request until onRequestPermissionsResult removes it.
     */
    HashMap<Integer, PermissionRequest> pendingRequests = new HashMap<>();

    public interface PermissionCallback {
        /**
         * Se devuelve el resultado del permiso solicitado
         * @param result 0 = Aceptado, -1 = Puede solicitar igual, -2 = El permiso fue prohibido
         */
        void onResult(int result);
    }

    public void requestPermission(String permission, PermissionCallback callback){
        requestPermissions(new String[]{permission}, callback);
    }

    public void requestPermissions(String[] permissions, PermissionCallback callback){
        // If every permission is already held, the callback gets 0 at once with no system prompt;
        // otherwise the whole array is asked for, held ones included, and the answer comes later
        // through onRequestPermissionsResult.
        boolean grantedAll = true;
        for(String perm : permissions){
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED){
                grantedAll = false;
                break;
            }
        }
        if (grantedAll){
            if (callback != null){
                callback.onResult(0);
            }
        } else {
            PermissionRequest request = new PermissionRequest();
            request.requestCode = ++requestCounter;
            request.permissions = permissions;
            request.callback = callback;
            pendingRequests.put(request.requestCode, request);
            ActivityCompat.requestPermissions(this, request.permissions, request.requestCode);
        }
    }
}
