/*
 * Main tabbed screen: a ViewPager fed by TabPagerAdapter and mirrored by a TabLayout whose tabs
 * rebuildTabs regenerates from settings. onCreate builds the pager and applies the remote-config
 * gift policy and the Bluetooth auto-connect flag. onResume starts GPS, may show the interstitial
 * handed over from Splash, and then either launches the tutorial or registers local receivers that
 * drive checkGpsEnabled. The GPS prompt flow shares resolvingGps and gpsPromptDialog so that a
 * single prompt or system resolution runs at a time. The static instance lets refreshTabs and
 * restart reach the live activity.
 */
package com.bridemex.radarbot;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.location.provider.LocationManagerProvider;
import app.location.provider.LocationProvider;
import app.location.provider.PlayServicesLocationProvider;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.rating.AppRating;
import com.bridemex.radarbot.recorder.RecorderFragment;
import com.bridemex.radarbot.skin.SkinManager;
import com.bridemex.radarbot.skin.tabs.TabLayoutSkin;
import com.bridemex.radarbot.ui.alert.AlertDialog;
import com.bridemex.radarbot.ui.alert.AlertParams;

import lib.common.config.CommonConfig;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy; refreshTabs does nothing while it is null.
     */
    public static MainActivity instance = null;
    /**
     * Static, so the welcome is shown at most once per process rather than once per activity
     * instance.
     */
    private static boolean welcomeShown = false;

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    TabLayoutSkin skinHandler;

    /**
     * Holds the ad taken from Splash only while it is on screen; the close listener sets it back
     * to null.
     */
    private InterstitialAd interstitialAd = null;

    /**
     * Describes one tab; fragment is overwritten by the adapter whenever it creates or restores
     * the page, so it points at the attached instance. The title argument is not stored, because
     * tabs show only their icon.
     */
    private static class TabItem {
        Fragment fragment;
        final int id;
        final int iconRes;

        public TabItem(int id, int title, int icon) {
            this.id = id;
            this.iconRes = icon;
        }
    }

    /**
     * The ids are stable keys: getItemId returns them, so fragments are tagged by id rather than
     * position, and rebuildTabs uses them to keep the selection when optional tabs come and go.
     */
    private final TabItem tabRadars = new TabItem(1, R.string.tab_radars_name, R.drawable.bar_icon_navigation_screen);
    private final TabItem tabAlerts = new TabItem(2, R.string.tab_alerts_name, R.drawable.bar_icon_list_of_alerts);
    private final TabItem tabRecorder = new TabItem(3, R.string.tab_recorder_name, R.drawable.bar_icon_speedometer);
    private final TabItem tabCameras = new TabItem(4, R.string.tab_cameras_name, R.drawable.bar_icon_dgt_cams);
    private final TabItem tabSettings = new TabItem(5, R.string.tab_settings_name, R.drawable.bar_icon_settings);
    /**
     * Current visible order of tabs, rebuilt by rebuildTabs and read by position in the adapter,
     * in tab reselection and in onBackPressed.
     */
    ArrayList<TabItem> tabs = new ArrayList<TabItem>();


    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int pos) {
            // Called by the base adapter only when no fragment with this id's tag exists yet; the
            // new fragment is stored in the TabItem. An id outside 1 to 5 leaves tab.fragment at
            // its previous value.
            TabItem tab = tabs.get(pos);
            switch (tab.id) {
                case 1: // Radars
                    tab.fragment = new RadarFragment();
                    break;
                case 2: // Alerts
                    tab.fragment = new AlertsActivity();
                    break;
                case 3: // Recorder / Speedometer
                    tab.fragment = new RecorderFragment();
                    break;
                case 4: // DGT
                    tab.fragment = new CameraListActivity();
                    break;
                case 5: // Settings
                    tab.fragment = new MainNavigationFragment();
                    break;
            }
            Log.d("TABS", String.format("getItem( %d ): %d -> %s", pos, tab.id, tab.fragment.getClass().getSimpleName()));
            return tab.fragment;
        }

        @Override
        public long getItemId(int pos) {
            return tabs.get(pos).id;
        }

        /**
         * Fragments restored by the FragmentManager after recreation arrive here without going
         * through getItem, so storing the result keeps tab.fragment pointing at the attached
         * instance.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TabItem tab = tabs.get(position);
            tab.fragment = (androidx.fragment.app.Fragment) super.instantiateItem(container, position);
            return tab.fragment;
        }

        /**
         * Returns the fragment's current index in tabs, or POSITION_NONE when its tab was removed,
         * so that notifyDataSetChanged moves or drops the page. Example: with Radars, Recorder,
         * Settings and then Alerts enabled, the Recorder fragment moves from 1 to 2.
         */
        @Override
        public int getItemPosition(Object object) {
            int result = POSITION_NONE;
            for (int i = tabs.size() - 1; i >= 0; --i) {
                if (tabs.get(i).fragment == object) {
                    result = i;
                    break;
                }
            }
            Log.d("TABS", String.format("getItemPosition( %s ) -> %d", object.getClass().getSimpleName(), result));
            return result;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigChanged();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        // Restores the flag so that a location resolution that was running before recreation does
        // not get a second prompt.
        if (savedInstanceState != null) {
            resolvingGps = savedInstanceState.getBoolean("resolvingGps");
        }

        setContentView(R.layout.main);
        instance = this;

        ThemeUtils.applyScreenMode(AppSettings.getInstance().screenMode);

        CommonConfig.init(49);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Six is more than the five tabs rebuildTabs can add, so every page stays attached once
        // created and switching tabs does not recreate fragments.
        viewPager.setOffscreenPageLimit(6);     // TODO: Guardar el Fragment actual?
        viewPager.setAdapter(pagerAdapter = new TabPagerAdapter(getSupportFragmentManager()));

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // With autoRefresh off, the TabLayout does not repopulate itself when the adapter changes;
        // rebuildTabs removes and re-adds the tabs with their icons instead.
        tabLayout.setupWithViewPager(viewPager, false);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Needs pagerAdapter and tabLayout to exist, so it must follow their setup.
        rebuildTabs();

        // AppRate request
        if (isPlayServicesAvailable() && savedInstanceState == null) {
            if (!AppFeatures.isFeatureEnabled(BaseActivity.current, "gift_free_updates")) {
                ThemeUtils.checkForUpdates(this, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            AppRating.getInstance().askForRating(this);
        }

        // Gift cual posible
        if (ThemeUtils.isFreeVersion()) {
            applyGiftPolicy();
        }

        // Activa auto_bt por RC
        String autoBT = RemoteConfig.getBtAutoConnect();
        // Any value other than these two leaves the stored feature state unchanged.
        switch (autoBT) {
            case "enabled":
                AppFeatures.setFeatureEnabled(this, "gift_bt_auto_connect");
                break;
            case "disabled":
                AppFeatures.setFeatureDisabled(this, "gift_bt_auto_connect");
                break;
        }
    }

    private void onConfigChanged() {
    }

    /**
     * Grants features according to the remote gift policy. The two likelychurn variants grant only
     * when RemoteConfig predicts churn, and an unknown policy only logs the event.
     */
    private void applyGiftPolicy() {
        String giftPolicy = RemoteConfig.getGiftPolicy();
        if (giftPolicy != null) {
            AnalyticsEvents.logFirebaseEvent(this, "gift_policy_set");
            switch (giftPolicy) {
                case "gift_all":
                    AnalyticsEvents.giveGift(this, "gift_background_alerts");
                    AnalyticsEvents.giveGift(this, "gift_free_updates");
                    AnalyticsEvents.giveGift(this, "gift_night_themes");
                    AnalyticsEvents.giveGift(this, "gift_bt_auto_connect");
                    break;
                case "gift_likelychurn_type_A":
                    if (RemoteConfig.isWillChurn()) {
                        AnalyticsEvents.giveGift(this, "gift_night_themes");
                    }
                    break;
                case "gift_likelychurn_type_B":
                    if (RemoteConfig.isWillChurn()) {
                        AnalyticsEvents.giveGift(this, "gift_night_themes");
                        AnalyticsEvents.giveGift(this, "gift_background_alerts");
                    }
                    break;
            }
        }
    }

    /**
     * Takes the interstitial preloaded by Splash and clears the static field, so the ad is shown
     * at most once; it then finishes the Splash activity. Returns true only when the ad was shown,
     * which makes onResume stop before the tutorial and GPS checks until a later resume.
     */
    private boolean showSplashAd() {
        boolean adDisplayed = false;
        if (ThemeUtils.isFreeVersion() && Splash.interstitialAd != null && Splash.interstitialAd.isLoaded()) {
            interstitialAd = Splash.interstitialAd;
            Splash.interstitialAd = null;
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialAd = null;
                }
            });
            interstitialAd.show();
            AnalyticsEvents.logAdWatched(this, interstitialAd.getMediationAdapterClassName());
            Splash.instance.finish();
            adDisplayed = true;
        }
        return adDisplayed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the tracker's start position when this activity goes away, if a tracker exists.
        if (GPSTracker.instance != null) {
            GPSTracker.instance.clearStartPosition();
        }
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Volume keys are consumed and routed to ThemeUtils.changeVolume instead of the default
        // handling.
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_VOLUME_DOWN:
                ThemeUtils.changeVolume(this, -1);
                return true;
            case android.view.KeyEvent.KEYCODE_VOLUME_UP:
                ThemeUtils.changeVolume(this, 1);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume's getIntent reads FCM extras from the newest
        // launch.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume; LocalBroadcastManager ignores a receiver that
        // was not registered, which happens after the tutorial or ad branch.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceStartedReceiver);
    }

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log.d("TAB", "onTabSelected");
        }

        // Tapping the current tab again pops a NavigationFragment back to its root.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            Log.d("TAB", "onTabReselected");
            androidx.fragment.app.Fragment fragment = tabs.get(tab.getPosition()).fragment;
            if (fragment instanceof NavigationFragment) {
                NavigationFragment navigationFragment = (NavigationFragment) fragment;
                navigationFragment.popToRoot();
            }
        }
    };

    /**
     * Static so that callers without a reference to the activity can rebuild the tabs; does
     * nothing when no activity is live.
     */
    public static void refreshTabs() {
        if (instance != null) {
            instance.rebuildTabs();
        }
    }

    public static void restart() {
        refreshTabs();
    }

    public void rebuildTabs() {
        // Remembers the selection by id rather than position, because positions shift when
        // optional tabs appear. Example: Settings is selected at index 2 (Radars, Recorder,
        // Settings); after Alerts is enabled it is found at 3 and reselected. No selection gives
        // -1 and then index 0.
        int selection = tabLayout.getSelectedTabPosition();
        int tabId = (selection >= 0 && selection < tabs.size()) ? tabs.get(selection).id : -1;

        // configura Tabs
        tabs.clear();
        tabs.add(tabRadars);
        // Radars, Recorder and Settings are always present; Alerts depends on entry 11 of
        // typeEnabled and Cameras on ThemeUtils.hasCameras.
        if (AppSettings.getInstance().typeEnabled[11]) {
            tabs.add(tabAlerts);
        }
        tabs.add(tabRecorder);

        if (ThemeUtils.hasCameras) {
            tabs.add(tabCameras);
        }

        tabs.add(tabSettings);

        // Notifying after tabs is rebuilt makes the pager query getItemPosition and drop the pages
        // whose tabs were removed.
        pagerAdapter.notifyDataSetChanged();
        tabLayout.removeAllTabs();

        for (int i = 0; i < tabs.size(); ++i) {
            TabLayout.Tab newTab = tabLayout.newTab();
            newTab.setIcon(tabs.get(i).iconRes);
            // Tabs are added unselected so that the single selection below decides which tab is
            // current.
            tabLayout.addTab(newTab, false);
        }

        int selectedIndex = 0;
        if (tabId != -1) {
            for (int i = 0; i < tabs.size(); ++i) {
                if (tabs.get(i).id == tabId) {
                    selectedIndex = i;
                }
            }
        }

        TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);
        if (tab != null) {
            tab.select();
        }

        // The skin handler is created and registered once; later rebuilds only reapply the current
        // color to the new tabs.
        if (skinHandler == null) {
            skinHandler = new TabLayoutSkin(tabLayout);
            SkinManager.getInstance().register(skinHandler);
        } else {
            skinHandler.setSkinColor(SkinManager.getInstance().getColor());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code showGpsDialog passes to startResolutionForResult, so any
        // outcome ends the resolution and allows a new prompt. 1001 is the code of the Play
        // Services error dialog and is only logged.
        switch (requestCode) {
            case 1000:  // GPS Activiation
                clearGpsResolve();
                break;
            case 1001:  // Play Services error resolution
                Log.d("PlayServices", "resultCode=" + resultCode);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ThemeUtils.queryPurchase(getString(R.string.sku_pro_upgrade), null);

        // Firebase registration
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("Firebase", "Token: " + token);

        invalidateOptionsMenu();

        AppSettings settings = AppSettings.getInstance();
        // Switches showOverlay off and saves it when overlay permission is no longer granted.
        if (settings.showOverlay) {
            settings.showOverlay = ThemeUtils.canDrawOverlays();
            settings.saveSettings();
        }

        // GPS is started on every resume, before any early return.
        RadarApp.getInstance().startGps();

        if (showSplashAd()) return;

        // Control the tutorial
        SharedPreferences prefs = BaseActivity.getCurrent().getSharedPreferences("TUTORIAL", MODE_PRIVATE);
        // The tutorial counts as seen only when version 2 is stored; any other value, including
        // the default 0, shows it once when remote config allows and then stores 2.
        int viewedTutorial = prefs.getInt("viewedTutorialVersion", 0);
        boolean showTutorial = viewedTutorial != 2;

        if (showTutorial && RemoteConfig.isShowTutorialStart()) {
            prefs.edit().putInt("viewedTutorialVersion", 2).apply();
            startActivity(new Intent(this, TutorialActivity.class));
        } else {
            // Firebase notification
            Bundle fcmExtras = getIntent().getBundleExtra("com.bridemex.radarbot.FCM_DATA");
            if (fcmExtras != null) {
                handleGiftNotification(fcmExtras);
            }

            // GPS status updates
            LocalBroadcastManager.getInstance(this).registerReceiver(gpsStatusReceiver, new IntentFilter("GPSStatusUpdateMessage"));

            // Registered only while no location provider exists; serviceStartedReceiver
            // unregisters itself after its first message.
            if (GPSTracker.locationProvider == null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(serviceStartedReceiver, new IntentFilter("ServiceStartedMessage"));
            }

            checkGpsEnabled();
        }

        // Tan sólo 1ª vez que se inicia la APP
        if (!showTutorial) {
            if (!welcomeShown) {
                welcomeShown = true;    // evitamos dobles
                ThemeUtils.showWelcome(this);
            }
        }

        // Runs on every resume that the splash ad did not cut short.
        checkPlayServices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("resolvingGps", resolvingGps);
    }

    // GPS Broadcast events

    /**
     * Muestra aviso para activar GPS
     */
    public void checkGpsEnabled() {
        // Returns early while a prompt is open or a resolution is running, and does nothing
        // without a tracker and provider; serviceStartedReceiver calls it again once the service
        // starts. A LocationManagerProvider is checked directly, and any other provider goes
        // through the Play Services settings check.
        if (gpsPromptDialog != null || resolvingGps) return;

        LocationProvider provider = null;
        if (GPSTracker.instance != null) {
            provider = GPSTracker.locationProvider;
        }
        if (provider == null) return;

        if (provider instanceof LocationManagerProvider) {
            handleGpsStatus((LocationManagerProvider) provider);
        } else {
            checkLocationSettings((PlayServicesLocationProvider) provider);
        }
    }

    /**
     * True from startGpsResolve until clearGpsResolve, and saved across recreation. It blocks new
     * prompts and settings checks so that the system resolution dialog is not stacked.
     */
    private boolean resolvingGps = false;

    private void startGpsResolve() {
        Log.d("GPS", "startGpsResolve");
        resolvingGps = true;
    }

    /**
     * Also dismisses a prompt that is still open, so a successful settings check closes it.
     */
    private void clearGpsResolve() {
        Log.d("GPS", "endGpsResolve");
        resolvingGps = false;

        if (gpsPromptDialog != null && gpsPromptDialog.isShowing()) {
            gpsPromptDialog.dismiss();
            gpsPromptDialog = null;
        }
    }

    private void openLocationSettings() {
        // Cleared first so that the next status message or resume can check and prompt again.
        clearGpsResolve();
        AnalyticsEvents.logFirebaseEvent(this, "open_location_settings");
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Registered in onResume for "GPSStatusUpdateMessage"; re-runs the GPS check on each message.
     */
    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkGpsEnabled();
        }
    };

    private BroadcastReceiver serviceStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself so that it runs once, then refreshes the location and checks GPS
            // now that a provider exists.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            if (GPSTracker.instance != null) {
                GPSTracker.instance.refreshLocation();
            }
            checkGpsEnabled();
        }
    };

    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Logs the availability code and returns false for any non-success result. For a
     * user-resolvable error it shows Google's non-cancelable error dialog, one at a time, whose
     * result arrives as request 1001.
     */
    private boolean checkPlayServices() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        CrashLog.logInt("google_play_services_availability", result);
        if (result != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(result)) {
                if (playServicesDialog == null || !playServicesDialog.isShowing()) {
                    playServicesDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, result, 1001);
                    playServicesDialog.setCancelable(false);
                    playServicesDialog.show();
                }
            }
            return false;
        }
        return true;
    }

    private Dialog playServicesDialog = null;
    private AlertDialog gpsPromptDialog = null;

    /**
     * Asynchronous: success clears the resolution and any prompt. On failure, the prompt is shown
     * when the GPS provider is off. With GPS on, it is shown only if forceHighAccuracy is set and
     * the failure is resolvable; for example, GPS on with forcing off just clears.
     */
    private void checkLocationSettings(PlayServicesLocationProvider provider) {
        if (resolvingGps) return;

        Task<LocationSettingsResponse> task = provider.checkSettings();
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                clearGpsResolve();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ResolvableApiException resolvable = null;
                if (e instanceof ResolvableApiException) {
                    resolvable = (ResolvableApiException) e;
                }

                boolean showPrompt = !provider.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
                if (!showPrompt && RemoteConfig.LocationConfig.forceHighAccuracy()) {
                    showPrompt = resolvable != null;
                }

                if (showPrompt) {
                    showGpsDialog(resolvable);
                } else {
                    clearGpsResolve();
                }
            }
        });
    }

    /**
     * Passes no resolvable exception, so the prompt's button always opens the system location
     * settings.
     */
    private void handleGpsStatus(LocationManagerProvider provider) {
        boolean gpsEnabled = provider.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        if (!resolvingGps && !gpsEnabled) {
            showGpsDialog((ResolvableApiException) null);
        }
    }

    /**
     * Shows one prompt at a time. The button first tries the in-app resolution with request code
     * 1000, and falls back to the system location settings when there is nothing to resolve or
     * sending fails. onDismiss clears gpsPromptDialog so that checkGpsEnabled can prompt again.
     * Build errors are swallowed, and the analytics event is logged in either case.
     */
    private void showGpsDialog(final ResolvableApiException resolvable) {
        if (gpsPromptDialog != null && gpsPromptDialog.isShowing()) {
            return;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setImageResource(R.drawable.i_permitir_gps);
            builder.setMessageText(getString(R.string.gps_inactive));
            builder.setCancelable(false);

            builder.setNeutralButton(R.string.enable_gps, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    boolean started = false;
                    if (resolvable != null) {
                        try {
                            // Set before the resolution starts so that a resume during it does not
                            // prompt again.
                            startGpsResolve();
                            resolvable.startResolutionForResult(MainActivity.this, 1000);
                            started = true;
                        } catch (IntentSender.SendIntentException e) {
                            // Error: imposible arrancar. Llama a la configuración de Android
                            clearGpsResolve();
                        }
                    }
                    if (!started) {
                        openLocationSettings();
                    }
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    gpsPromptDialog = null;
                }
            });

            gpsPromptDialog = builder.build();
            gpsPromptDialog.show();
        } catch (Exception ignore) {
        }

        AnalyticsEvents.logFirebaseEvent(this, "alert_gps_disabled");
    }

    /**
     * Does nothing when index has no tab.
     */
    public void selectTab(int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Returns true for any GIFT message, including a gift already given, for which no alert
     * appears; other types return false.
     */
    public boolean handleGiftNotification(Bundle extras) {
        String type = AnalyticsEvents.getEventType(extras);
        if (type != null && "GIFT".equals(type)) {
            final String giftId = AnalyticsEvents.getGiftId(extras);
            boolean isNew = AnalyticsEvents.giveGift(this, giftId);

            if (isNew) {
                showGiftAlert(giftId);
            }

            return true;
        }
        return false;
    }

    /**
     * Posted to the UI thread; the message is the string resource named giftId plus "_message",
     * and it is null when no such resource exists.
     */
    private void showGiftAlert(final String giftId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getString(R.string.gift_alert_title);
                String message = getStringByName(giftId + "_message");

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitleText(title);
                builder.setImageResource(R.drawable.i_robot_regalo);
                builder.setMessageText(message);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        });
    }

    private String getStringByName(String name) {
        // getIdentifier returns 0 for a missing resource, which is mapped to null.
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        if (resId != 0) {
            return getString(resId);
        } else {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // The current fragment can consume back first. Otherwise, with background GPS on, the user
        // can leave with GPS running or stop GPS and leave; with it off, confirming also finishes
        // the app. Calling super from the buttons delays the real back action until a choice is
        // made.
        androidx.fragment.app.Fragment f = tabs.get(viewPager.getCurrentItem()).fragment;
        if (f instanceof BackPressHandler && ((BackPressHandler) f).onBackPressed()) {
            // Handled by the current fragment
        } else if (AppSettings.getInstance().backgroundGps) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitleResource(R.string.warning);
            dialog.setMessageResource(R.string.text_exit_gps);
            dialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.super.onBackPressed();
                }
            });
            dialog.setNegativeButton(R.string.stop_radarbot, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    RadarApp.getInstance().stopGps();
                    MainActivity.super.onBackPressed();
                }
            });

            dialog.setCloseButtonMode(AlertParams.CLOSE_MODE_ALWAYS);
            dialog.show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitleResource(R.string.title_exit);
            dialog.setMessageResource(R.string.text_exit_no_gps);
            dialog.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.super.onBackPressed();
                    RadarApp.getInstance().finishApp();
                }
            });
            dialog.setNegativeButton(R.string.no, null);
            dialog.build().show();
        }
    }
}
