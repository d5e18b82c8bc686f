/*
 * Runs the launch sequence that ends in MainActivity. A license check comes first, then the EULA,
 * then ad consent (with an optional pro purchase), then a 1000 ms delay. After that come the
 * location permission, the map country, and a database check or download, with an optional
 * interstitial ad last. Each step starts the next only from its own callback or Runnable, so the
 * order is fixed by that chaining. The static `purchasing` flag and the static `interstitialAd`
 * are shared across recreations of this activity.
 */
package com.bridemex.radarbot;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.storage.StorageException;

import com.renroren.util.AdLoader;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.CountryPicker;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import common.kit.billing.BillingStore;
import common.web.api.ApiError;
import common.web.api.DeviceIdentity;
import lib.app.legal.consent.ConsentForm;
import lib.app.legal.consent.ConsentManager;
import app.legal.eula.EulaDialog;
import app.legal.eula.EulaPrefs;
import lib.common.config.CommonConfig;
import lib.common.net.CountryLocator;
import lib.licensing.play.client.api.LicenseResultCallback;
import shared.util.io.IoUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class Splash extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this activity is
     * alive.
     */
    public static Splash instance;
    /**
     * True while a pro purchase started from the consent step is in progress; checkEula returns
     * early while it is set, so a recreated activity does not restart the EULA step.
     */
    static boolean purchasing = false;

    /**
     * Milliseconds that scheduleUpdateTask waits before updateTimeTask starts the permission step.
     */
    protected int updateDelay = 1000;
    /**
     * Upper bound in milliseconds for an interstitial to load before the flow goes on to
     * MainActivity without it.
     */
    protected int adTimeoutMillis = 12000;
    Handler delayHandler;
    Handler adTimeoutHandler;
    /**
     * Set when the ad timeout fires before the interstitial loaded; onAdLoaded then ignores a late
     * load so MainActivity is not opened twice.
     */
    boolean timedOut;
    static InterstitialAd interstitialAd;

    Bundle intentExtras;

    private AlertDialog errorDialog;

    private Handler uiHandler;

    /**
     * Runs both for an already accepted EULA and as the EULA dialog's dismiss listener.
     */
    private Runnable eulaAccepted = new Runnable() {
        @Override
        public void run() { runAfter(consentStep); }
    };

    /**
     * Consent is only asked when ads can be shown; otherwise the flow goes straight to the delayed
     * permission step.
     */
    private Runnable consentStep = new Runnable() {
        @Override
        public void run() {
            if(ThemeUtils.canShowAds())
                checkConsent();
            else scheduleUpdateStep.run();
        }
    };

    /**
     * Callback of the consent form. If the user's choice requires the pro version, a purchase is
     * launched. When it returns, canShowAds is checked again: if ads are still on, the consent
     * step repeats, and if they are off, the flow continues to the permission step.
     */
    private Runnable consentResult = new Runnable() {
        @Override
        public void run() {
            if (ConsentManager.getInstance(Splash.this).isProRequired()) {
                purchasing = true;
                ThemeUtils.launchPurchase(Splash.this, getString(R.string.sku_pro_upgrade), "", new BillingStore.ResultCallback() {
                    @Override
                    public void onResult(BillingStore store, int result) {
                        purchasing = false;
                        if(ThemeUtils.canShowAds())
                            consentStep.run();
                        else scheduleUpdateStep.run();
                    }
                });
            } else scheduleUpdateStep.run();
        }
    };

    private Runnable scheduleUpdateStep = new Runnable() {
        @Override
        public void run() {
            scheduleUpdateTask();
        }
    };

    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            Log.d("APP", "mUpdateTimeTask entrada");
            checkPermissions();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        instance=this;

        MobileAds.initialize(this, ThemeUtils.getAdUnitId(""));

        intentExtras = getIntent().getExtras();

        TextView localTitleView = findViewById(R.id.titleAppLocal);
        final String localTitle = this.getString(R.string.local_title);

        if(!localTitle.isEmpty()) {
            localTitleView.setText(localTitle);
        } else {
            localTitleView.setVisibility(View.GONE);
        }
        CommonConfig.init(49);
        // Restores the purchase flag after recreation, so checkLicense leading into checkEula does
        // not show the EULA again mid-purchase.
        purchasing = savedInstanceState != null && savedInstanceState.getBoolean("purchasing");
        // Created on the main thread; handleLicenseCheck posts through it so the EULA step runs on
        // this thread.
        uiHandler = new Handler();

        // Everything after this point is driven by the license callbacks.
        checkLicense();
    }

    @Override
    protected void onDestroy() {
        if(errorDialog != null) {
            // Dismissing can throw if the dialog's window is already gone, so the failure is
            // swallowed.
            try {
                errorDialog.dismiss();
            } catch (Exception e) {
            }
        }

        // Removing the pending tasks keeps the delayed permission step and the ad timeout from
        // running against a destroyed activity.
        if(delayHandler != null)
            delayHandler.removeCallbacks(updateTimeTask);
        if(adTimeoutHandler != null)
            adTimeoutHandler.removeCallbacksAndMessages(null);
        // Main has taken a loaded interstitial by now; neither field may keep this activity.
        interstitialAd = null;
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the tracker is running, its overlay is stopped while the splash is in front.
        GPSTracker gpsTracker = GPSTracker.instance;
        if(gpsTracker != null)
            gpsTracker.stopOverlay();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("purchasing", purchasing);
    }

    private void checkLicense() {
        // The device id goes to the AdLoader as its signature, together with the salt; the loader
        // is bound to this lifecycle.
        String signature = DeviceIdentity.getDeviceId(this);
        final AdLoader adLoader = new AdLoader(this, ThemeUtils.salt, "", signature);
        adLoader.bindLifecycle(getLifecycle());
        adLoader.setAdListener(new LicenseResultCallback() {
            @Override
            public void allow(int errorCode) {
                // Allowed results are always saved as licensed, with the error code doubled.
                ThemeUtils.saveLicenseState(ThemeUtils.licenseState, true, errorCode * 2);
                handleLicenseCheck(adLoader, true);
            }

            @Override
            public void applicationError(int errorCode) {

            }

            @Override
            public void dontAllow(int errorCode) {
                // Only a doubled code of exactly 1122 counts as unlicensed: errorCode 561 gives
                // 1122 and shows the dialog, while errorCode 3 gives 6 and continues as licensed.
                int value = errorCode * 2;
                ThemeUtils.saveLicenseState(ThemeUtils.licenseState, value != 1122, value);
                handleLicenseCheck(adLoader, value != 1122);
            }
        });
    }

    /**
     * When licensed, checkEula is posted to uiHandler rather than called directly. Otherwise an
     * event is logged and a non-cancelable dialog is shown, whose only button calls
     * adLoader.loadAd and then closes the splash, so the flow goes no further.
     */
    private void handleLicenseCheck(final AdLoader adLoader, boolean licensed) {
        if(licensed) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkEula();
                }
            });
        } else {
            AnalyticsEvents.logFirebaseEvent(Splash.this, "");
            AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
            builder.setImageResource(R.drawable.i_version_pirata);
            builder.setTitleResource(R.string.hack_version_title);
            builder.setMessageResource(R.string.hack_version_text);
            builder.setPositiveButton(R.string.hack_googleplay_download,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adLoader.loadAd(getApplicationContext());
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * When the EULA was accepted before, the flow moves on at once. Otherwise the raw EULA text is
     * shown in a dialog, and eulaAccepted runs on dismiss. If the raw resource cannot be read, no
     * dialog appears and the flow stops here.
     */
    void checkEula() {
        if(purchasing)
            return;

        EulaPrefs prefs = EulaPrefs.getInstance(this);
        if(prefs.isAccepted()) {
            runAfter(eulaAccepted);
        } else {
            try {
                String body = IoUtils.readString(getResources().openRawResource(R.raw.eula));
                EulaDialog.EulaDialogBuilder builder = new EulaDialog.EulaDialogBuilder(this);
                builder.setBody(body);
                builder.setDismissListener(eulaAccepted);
                EulaDialog dialog = builder.build();
                dialog.show();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The form is requested only when consent status is UNKNOWN, and consentResult handles the
     * answer; any known status skips straight to scheduling the permission step.
     */
    private void checkConsent() {
        ConsentManager consentManager = ConsentManager.getInstance(this);
        if(consentManager.getStatus() == ConsentStatus.UNKNOWN) {
            consentManager = ConsentManager.getInstance(this);
            ConsentForm dialog = ThemeUtils.createConsentForm(this);
            dialog.setCallback(consentResult);
            consentManager.requestConsent(dialog);
        } else {
            runAfter(scheduleUpdateStep);
        }
    }

    /**
     * Runs the step synchronously on the current thread.
     */
    private void runAfter(Runnable nextStep) {
        nextStep.run();
    }

    private void scheduleUpdateTask() {
        // Bound to the main looper, so updateTimeTask and the permission dialogs it leads to run
        // on the UI thread.
        delayHandler = new Handler(Looper.getMainLooper());
        delayHandler.postDelayed(updateTimeTask, updateDelay);
    }

    /**
     * Before Android M, permissions are granted at install time, so the runtime request is skipped
     * and the country step follows directly.
     */
    private void checkPermissions() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkCountry();
        } else {
            requestLocationPermission();
        }
    }

    /**
     * Asks for coarse and fine location. A permanent denial shows a dialog that opens this app's
     * system settings page and then finishes the splash. A plain denial shows a dialog that asks
     * again 10 ms after the button is pressed, so the request repeats until it is granted or
     * denied for good. Only a grant continues to checkCountry; any other result value ends with no
     * dialog and no next step.
     */
    private void requestLocationPermission() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new BaseActivity.PermissionCallback() {
            @Override
            public void onResult(int result) {
                // -2: denied for good, -1: denied, 0: granted
                AlertDialog.Builder builder;
                if(result == -2) {
                    builder = new AlertDialog.Builder(Splash.this);
                    builder.setMessageResource(R.string.permission_always_denied_warning);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", "com.bridemex.radarbot", null));
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    });
                } else if(result == -1) {
                    builder = new AlertDialog.Builder(Splash.this);
                    builder.setMessageResource(R.string.permission_denied_warning);
                    builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestLocationPermission();
                                }
                            }, 10L);
                        }
                    });
                } else {
                    if(result == 0) {
                        AnalyticsEvents.logFirebaseEvent(Splash.this, "permissions_granted");
                        checkCountry();
                    }
                    builder = null;
                }
                if(builder != null) {
                    builder.setTitleText(getString(R.string.permision_warning_gps));
                    builder.setImageResource(R.drawable.i_permitir_gps);
                    builder.setCancelable(false);
                    builder.build().show();
                }
            }
        });
    }

    /**
     * countryIndex must be a valid index into ThemeUtils.getCountries(); the chosen code is stored
     * as the map country before the database step reads it.
     */
    CountryPicker.OnCountrySelectedListener countrySelectedListener = new CountryPicker.OnCountrySelectedListener() {
        @Override
        public void onCountrySelected(int countryIndex, boolean automatic) {
            Country[] countryList = ThemeUtils.getCountries();
            AppSettings.setMapCountry(countryList[countryIndex].code);
            loadDatabase(4);
        }
    };

    /**
     * getCountryIndex returns -1 when the stored map country is not in the list (for example on
     * first launch), which triggers a lookup; otherwise the database step starts at once.
     */
    void checkCountry() {
        int lastIndex = ThemeUtils.getCountryIndex(AppSettings.getMapCountry());
        boolean hasCountry = lastIndex != -1;
        if(!hasCountry) {
            lookupCountry();
        } else {
            loadDatabase(0);
        }
    }

    /**
     * Resolves the country in three stages. First the last known location goes to
     * findCountryByLocation, then the same coordinates go to the radar server API, and last the
     * user is shown the picker. Each stage is used only when the one before gives no country or an
     * unknown one. With no last known location at all, the picker is shown immediately.
     */
    void lookupCountry() {
        // The loading layout is hidden while the country is unknown; loadDatabase makes it visible
        // again.
        findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
        final Location location = ThemeUtils.getLastKnownLocation(this);
        if(location == null) {
            ThemeUtils.showCountryPicker(countrySelectedListener);
            return;
        }

        ThemeUtils.findCountryByLocation(RadarApp.getAppContext(), location.getLatitude(), location.getLongitude(), new CountryLocator.OnCountryFoundListener() {
            @Override
            public void onCountryFound(String country) {
                Log.d("GPSTracker", "Google onCountryFound: " + country);
                int index = ThemeUtils.getCountryIndex(country);
                if(country != null && index != -1) {
                    countrySelectedListener.onCountrySelected(index, true);
                } else {
                    // LOOKUP USING RADAR SERVER API
                    RadarServerApi.getCountry(location.getLatitude(), location.getLongitude(), new RadarServerApi.ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject response, ApiError error) {
                            String country = null;
                            // A failed request leaves country null, which drops through to the
                            // picker.
                            if (error == null)
                                country = response.optString("country_code", null);
                            int index = ThemeUtils.getCountryIndex(country);
                            if (country != null && index != -1) {
                                countrySelectedListener.onCountrySelected(index, true);
                            } else {
                                //Mostar un cuadro de dialogo para seleccionar una opcion entre varios mapas
                                ThemeUtils.showCountryPicker(countrySelectedListener);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Decides whether an interstitial is shown before MainActivity. The first-use flag in the
     * FIRSTUSEAPP preferences is cleared on the first call. On that first run the ad is shown only
     * if remote config allows it. On later runs only canShowAds decides.
     */
    public void showInterstitialOrProceed(){
        RadarDatabase.getInstance();
        SharedPreferences mConfigPres = getCurrent().getSharedPreferences("FIRSTUSEAPP", MODE_PRIVATE);
        SharedPreferences.Editor editor = mConfigPres.edit();
        boolean mostrarIntersticial = true;

        if(mConfigPres.getBoolean("isFirstUseApp", true)){

            Log.d("+++ USE APP", "PRIMER USO");

            editor.putBoolean("isFirstUseApp", false);//Ponemos en falso a isFirstUseApp
            editor.apply();

            if(!RemoteConfig.BannerConfig.shouldShowInterstitialFirstUse()){
                mostrarIntersticial = false;
            }
        }else{
            Log.d("+++ USE APP", "SIGUIENTES USOS");
        }

        if(ThemeUtils.canShowAds() && mostrarIntersticial) {

            timedOut = false;

            // Start timeout to show interstitial
            adTimeoutHandler = new Handler(Looper.getMainLooper());
            // If the ad has not loaded by the timeout, the listener is detached and MainActivity
            // is opened with the splash finished. A load that already succeeded is left to
            // onAdLoaded.
            adTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("AD TIME OUT", "Cancel interstitial Show");
                    if(interstitialAd == null || !interstitialAd.isLoaded()) {
                        timedOut = true;
                        if(interstitialAd != null)
                            interstitialAd.setAdListener(null);
                        proceedToMain();
                    }
                }
                // TIMEOUT
            }, adTimeoutMillis);

            // Make interstitial and load it
            interstitialAd = new InterstitialAd(this);

            //IMPLEMENTAMOS IDS IA
            interstitialAd.setAdUnitId(ThemeUtils.getAdUnitId(RemoteConfig.BannerConfig.useInterstitialGoogleIa()?"":""));

            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A failed load cancels the timeout so proceedToMain runs only once.
                    adTimeoutHandler.removeCallbacksAndMessages(null);
                    proceedToMain();
                }

                @Override
                public void onAdLoaded()
                {
                    if(timedOut) return; // Timed out => discard interstitial
                    findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
                    adTimeoutHandler.removeCallbacksAndMessages(null);
                    // The splash is not finished here, and the loaded ad stays in the static field
                    // for MainActivity to show.
                    openMain(false);
                }
            });

            interstitialAd.loadAd(ThemeUtils.newAdRequestBuilder().build());

        } else {
            // IF NO INTERSTICIAL => PROCEED
            proceedToMain();
        }
    }

    private void proceedToMain() {
        openMain(true);
    }

    /**
     * Points the database at the map country and makes sure the database directory exists. It then
     * picks one path: download when the file is missing, update when its date differs from the
     * saved version, or go straight to the ad and MainActivity step. Any exception is only
     * printed, and no later step runs after it.
     */
    void loadDatabase(int retries) {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        try {
            RadarDatabase.setCountry(AppSettings.getMapCountry());
            boolean updateDb = false;

            File dir = new File(ThemeUtils.dbDirectory);
            if(!dir.exists())
                dir.mkdirs();

            File dbFile = new File(dir, RadarDatabase.currentFileName());
            boolean dbMissing = !dbFile.exists();

            if(!dbMissing) {
                String currentDbDate = RadarDatabase.currentDateString();
                String savedDbDate = RadarDatabase.getSavedDbVersion();
                Log.d("++ DATES DB:", currentDbDate + " ::: " + savedDbDate);
                updateDb = !currentDbDate.equals(savedDbDate);
            } else {
                String currentDbDate = RadarDatabase.currentDateString();
                // For a missing file, the current date is stored as the saved version up front, so
                // once the download finishes the next launch sees matching dates.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(RadarDatabase.dbVersionPrefKey, currentDbDate).apply();
            }

            // ONLY UPDATE IF NOT DB OR UPDATE IS AVAILABLE AND AUTO UPDATE IS ON
            if(dbMissing || updateDb) {
                // A missing database always downloads. An outdated one downloads only with auto
                // update on and the gift_free_updates feature enabled; otherwise the old file is
                // kept.
                boolean readyToUpdate = dbMissing || (AppSettings.isUpdateAuto() && AppFeatures.isFeatureEnabled(BaseActivity.current,"gift_free_updates"));
                if(readyToUpdate) {
                    showUpdateDialog(dbMissing);
                } else {
                    showInterstitialOrProceed();
                }
            } else {
                showInterstitialOrProceed();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With requiredInit set and no network, a non-cancelable retry dialog loops back here until a
     * connection exists. Otherwise the download runs. Its callback retries only when the result is
     * what == 2 with arg1 equal to ERROR_RETRY_LIMIT_EXCEEDED and the database is required. Every
     * other result, including other failures, continues to showInterstitialOrProceed.
     */
    private void showUpdateDialog(final boolean requiredInit) {
        if(requiredInit && !ThemeUtils.isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitleResource(R.string.sin_conexion);
            builder.setMessageResource(R.string.err_internet);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showUpdateDialog(true);
                }
            });
            // Kept in a field so onDestroy can dismiss it.
            errorDialog = builder.build();
            try {
                errorDialog.show();
            } catch (Exception ignored) {

            }
            return;
        } else {
            errorDialog = null;
        }
        ThemeUtils.updateDatabase(getCurrent(), new ThemeUtils.DbCallback() {
            @Override
            public void onResult(Message msg) {
                if(msg.what != 2 || msg.arg1 != StorageException.ERROR_RETRY_LIMIT_EXCEEDED || !requiredInit)

                    showInterstitialOrProceed();
                else
                    showUpdateDialog(true);
            }
        });
    }

    /**
     * Passes this activity's launch extras on to MainActivity under the FCM_DATA key. finish is
     * false only for the loaded-interstitial path.
     */
    private void openMain(boolean finish) {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);

        if(intentExtras != null)
            mainIntent.putExtra("com.bridemex.radarbot.FCM_DATA", intentExtras);

        startActivity(mainIntent);
        if(finish)
            finish();
    }

}
