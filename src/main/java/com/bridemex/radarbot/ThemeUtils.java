package com.bridemex.radarbot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.cameras.Camera;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.sound.PhraseBuilder;
import com.bridemex.radarbot.sound.SoundManager;
import com.bridemex.radarbot.ui.CountryPicker;
import com.bridemex.radarbot.ui.RadarUpdateDialog;
import com.bridemex.radarbot.ui.ReliabilityBarView;
import com.bridemex.radarbot.ui.alert.AlertDialog;
import com.bridemex.radarbot.ui.alert.AlertParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.renroren.util.Permissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import app.legal.privacy.PrivacyDialog;
import common.kit.billing.BillingStore;
import lib.app.legal.consent.ConsentForm;
import lib.common.net.CountryLocator;
import lib.common.ui.ToastMessage;

/**
 * The app's shared state and helpers: current country and database folder, Pro and licence state,
 * ads, countries, sharing, colours and sounds.
 */
public class ThemeUtils {

    public interface DownloadListener {
        /** 4: the download may go ahead; 2: it may not (no network). */
        void onResult(int status);
    }

    public interface DbCallback {
        /** The DatabaseUpdater's message: what 0 done, 2 failed. */
        void onResult(Message msg);
    }

    // Country and database, set by RadarDatabase.setCountry and from db/<country>/info.json
    public static String country;
    public static String dbDirectory;
    public static double startLatitude;
    public static double startLongitude;
    public static boolean hasCameras;
    public static String gasStationsUrl;
    /** Radar database format: name, major, minor. */
    public static final String[] engineName = {"radars"};
    public static final int[] engineMajor = {2};
    public static final int[] engineMinor = {0};

    /** The radar alert dialog on screen, or null. */
    public static RadarAlertDialog alertDialog;

    // Licence
    public static final byte[] salt = {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89};
    /** [0] 1 when the last licence check allowed, [1] its code. */
    public static final int[] licenseState = new int[2];

    // Text to speech
    public static String ttsEngineName;
    public static TtsEngineHelper.TtsResult ttsResult;

    private static final String PRO_PREF_KEY = "PRO_UPGRADE_PREF_KEY";
    private static final String PLAY_URL = "https://play.google.com/store/apps/details?id=";
    /** Radar type shown only in the Pro version: the average-speed sections. */
    private static final int PRO_RADAR_TYPE = 8;
    private static final int[] NIGHT_COLORS = {Color.WHITE, 0xFFFF5252, 0xFF69F0AE, 0xFF40C4FF, 0xFFFFD740};

    private static Country[] countries;

    // ==========================================================================
    // Pro, ads and licence

    public static boolean isFreeVersion() {
        return !PreferenceManager.getDefaultSharedPreferences(RadarApp.getAppContext()).getBoolean(PRO_PREF_KEY, false);
    }

    public static boolean canShowAds() {
        return isFreeVersion();
    }

    /** Ad-unit ids are used as given. */
    public static String getAdUnitId(String adUnitId) {
        return adUnitId;
    }

    public static AdRequest.Builder newAdRequestBuilder() {
        return new AdRequest.Builder();
    }

    /**
     * Starts the purchase flow of sku. An owned Pro purchase is remembered and broadcast as
     * "ProUpgradeMessage" before the callback (may be null) hears the result.
     */
    public static void launchPurchase(Activity activity, final String sku, String source, final BillingStore.ResultCallback callback) {
        BillingStore.purchase(activity, sku, new BillingStore.ResultCallback() {
            @Override
            public void onResult(BillingStore store, int result) {
                checkPurchase(store, sku, result);
                if (callback != null)
                    callback.onResult(store, result);
            }
        });
    }

    /** Asks the store again whether sku is owned; an owned Pro purchase is remembered. */
    public static void queryPurchase(final String sku, final BillingStore.ResultCallback callback) {
        BillingStore.querySku(sku, new BillingStore.ResultCallback() {
            @Override
            public void onResult(BillingStore store, int result) {
                checkPurchase(store, sku, result);
                if (callback != null)
                    callback.onResult(store, result);
            }
        });
    }

    /** result 7 (ITEM_ALREADY_OWNED): the store says sku is owned without listing it. */
    private static void checkPurchase(BillingStore store, String sku, int result) {
        if ((store.hasPurchase(sku) || result == 7) && isFreeVersion()) {
            Context context = RadarApp.getAppContext();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PRO_PREF_KEY, true).apply();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ProUpgradeMessage"));
        }
    }

    public static ConsentForm createConsentForm(Activity activity) {
        return new ConsentForm(activity);
    }

    public static void saveLicenseState(int[] state, boolean licensed, int code) {
        state[0] = licensed ? 1 : 0;
        state[1] = code;
    }

    public static boolean isLicensed() {
        return licenseState[0] == 1;
    }

    /** The signed data (JSON) as Base64. */
    public static String signatureX(String signed) {
        return Base64.encodeToString(signed.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** SHA-1 of the signed data (JSON), in hex. */
    public static String signatureH(String signed) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(signed.getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, digest));
    }

    public static int getCloseButtonMode() {
        return AlertParams.CLOSE_MODE_AUTO;
    }

    /** Radar types that the Pro version frees. */
    public static boolean isFreeRadar(int radarId) {
        return radarId == PRO_RADAR_TYPE;
    }

    /** Pro radar types are locked, and off, in the free version. */
    public static boolean isLockedRadar(int radarId) {
        return isFreeRadar(radarId) && isFreeVersion();
    }

    // ==========================================================================
    // Countries

    /** The countries with a database in assets/db/<code>. */
    public static Country[] getCountries() {
        if (countries == null) {
            ArrayList<Country> list = new ArrayList<>();
            try {
                // A device lists the folders ("es"); Robolectric lists the files below them ("es/info.json").
                TreeSet<String> codes = new TreeSet<>();
                for (String entry : RadarApp.getAppContext().getAssets().list("db"))
                    codes.add(entry.split("/")[0]);
                for (String code : codes)
                    list.add(new Country(code, new Locale("", code).getDisplayCountry()));
            } catch (IOException e) {
            }
            countries = list.toArray(new Country[0]);
        }
        return countries;
    }

    /** -1 when code is null or not in the list. */
    public static int getCountryIndex(String code) {
        Country[] list = getCountries();
        for (int i = 0; i < list.length; i++) {
            if (list[i].code.equals(code))
                return i;
        }
        return -1;
    }

    /** The device's country when supported, else the first one. */
    public static String getDefaultCountry() {
        String code = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);
        return getCountryIndex(code) != -1 ? code : getCountries()[0].code;
    }

    /** null when code is not supported. */
    public static String getCountryName(String code) {
        int index = getCountryIndex(code);
        return index != -1 ? getCountries()[index].name : null;
    }

    public static void showCountryPicker(CountryPicker.OnCountrySelectedListener listener) {
        CountryPicker.show(BaseActivity.getCurrent(), listener);
    }

    /**
     * Asks the platform geocoder for the country at a point, off the main thread. The listener hears
     * the lower-case code on the main thread, or null when the geocoder has none.
     */
    public static void findCountryByLocation(final Context context, final double latitude, final double longitude,
                                             final CountryLocator.OnCountryFoundListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String code = null;
                try {
                    List<Address> addresses = new Geocoder(context, Locale.ENGLISH).getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null)
                        code = addresses.get(0).getCountryCode().toLowerCase(Locale.ENGLISH);
                } catch (Exception e) {
                }
                final String result = code;
                runLater(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCountryFound(result);
                    }
                });
            }
        }).start();
    }

    /** The newest last known fix of the enabled providers, or null. */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e) {
        }
        return best;
    }

    // ==========================================================================
    // Database

    /** Tells the listener whether a database download can go ahead now. */
    public static void startDownload(DownloadListener listener, int flags) {
        listener.onResult(isNetworkAvailable() ? 4 : 2);
    }

    /** Downloads the current country's database; the callback hears the result on the main thread. */
    public static void updateDatabase(Context context, final DbCallback callback) {
        new DatabaseUpdater(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                callback.onResult(msg);
            }
        }).downloadDatabase();
    }

    private static boolean isUpdateDue() {
        return !RadarDatabase.currentDateString().equals(RadarDatabase.getSavedDbVersion());
    }

    /** When a newer database may be had, offers it (Pro or a video); then runs onDone. */
    public static void checkForUpdates(final Activity activity, final Runnable onDone) {
        if (isUpdateDue()) {
            RadarUpdateDialog.present(new Runnable() {
                @Override
                public void run() {
                    updateDatabase(activity, new DbCallback() {
                        @Override
                        public void onResult(Message msg) {
                            onDone.run();
                        }
                    });
                }
            });
        }
    }

    /** As the app goes to the background, updates the database when automatic updates apply. */
    public static void startBackgroundCheck(BaseActivity activity) {
        if (AppSettings.isUpdateAuto() && AppFeatures.isFeatureEnabled(activity, "gift_free_updates")
                && isNetworkAvailable() && isUpdateDue()) {
            new DatabaseUpdater(RadarApp.getAppContext(), null).downloadDatabase();
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) RadarApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void runLater(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    // ==========================================================================
    // App state, screen and dialogs

    public static boolean isInForeground() {
        return !RadarApp.isInBackground();
    }

    public static void showDialog(AlertDialog dialog) {
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /** Tilts the radar map for the screen mode: 0 flat (2D), else 45 degrees (3D). */
    public static void applyScreenMode(final int mode) {
        if (RadarFragment.instance == null || RadarFragment.instance.mapFragment == null)
            return;
        RadarFragment.instance.mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition());
                builder.tilt(mode == 0 ? 0 : 45);
                map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 200, null);
            }
        });
    }

    /** direction: AudioManager.ADJUST_RAISE (1) or ADJUST_LOWER (-1), after a beep. */
    public static void changeVolume(Context context, int direction) {
        SoundManager.getInstance(context).playResourceAndAdjustVolume(R.raw.beep_prox, direction);
    }

    public static boolean canDrawOverlays() {
        return Permissions.canDrawOverlays(RadarApp.getAppContext());
    }

    /** Greets the user once the main screen is up. */
    public static void showWelcome(Activity activity) {
        ToastMessage.make(activity, R.string.welcome_message, Toast.LENGTH_LONG).show();
    }

    public static void openPlayStore(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_URL + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static PrivacyDialog.PrivacyDialogBuilder getPrivacyManager(Context context) {
        return new PrivacyDialog.PrivacyDialogBuilder(context)
                .setUrl(context.getString(R.string.privacy_url))
                .setSkipConsent(!canShowAds());
    }

    /** Index 0 is the plain (untinted) night skin. */
    public static int getNightColor(int index) {
        return NIGHT_COLORS[index];
    }

    public static int encodeNightColor(int color) {
        for (int i = 0; i < NIGHT_COLORS.length; i++) {
            if (NIGHT_COLORS[i] == color)
                return i;
        }
        return 0;
    }

    /** Starts the tracker when a Bluetooth headset is already connected. */
    public static void reconnectBluetooth(Context context) {
        if (SoundManager.isBluetoothHeadsetConnected() && !RadarApp.getInstance().isGpsActive())
            RadarApp.getInstance().startGps();
    }

    public static String getPlatform() {
        return "android";
    }

    // ==========================================================================
    // Sound and speech

    /** Routes the sounds as the settings ask: to a handsfree device unless the phone speaker is wanted. */
    public static void prepareAudio(Context context) {
        AppSettings settings = AppSettings.getInstance();
        SoundManager.getInstance(context).setPreferBluetooth(settings.handsfree && !settings.usePhoneSpeaker);
    }

    public static Locale getTtsLocale() {
        return RadarApp.getAppContext().getResources().getConfiguration().locale;
    }

    public static String getLocalizedString(int resId) {
        return RadarApp.getAppContext().getString(resId);
    }

    public static PhraseBuilder createPhraseBuilder() {
        return new PhraseBuilder(RadarApp.getAppContext(), getTtsLocale());
    }

    // ==========================================================================
    // Alerts

    /** Reliability 0..1 as a level 1 (low) .. 4 (high). */
    public static int getReliabilityLevel(float reliability) {
        return Math.max(1, Math.min(4, (int) Math.ceil(reliability * 4)));
    }

    /** Colour of a reliability level 1..4; 0 counts as 1. */
    public static int getReliabilityColor(int level) {
        return ReliabilityBarView.SEGMENT_COLORS[Math.max(1, Math.min(4, level)) - 1];
    }

    /** Colour of an alert type (R.array.alert_type_colors, indexed like R.array.alert_name). */
    public static int getIconTint(int alertType) {
        TypedArray colors = RadarApp.getAppContext().getResources().obtainTypedArray(R.array.alert_type_colors);
        int color = colors.getColor(alertType, 0);
        colors.recycle();
        return color;
    }

    /** Icon of an alert type (R.array.alert_type_icons), 0 for none. */
    public static int getIconResource(Context context, int alertType) {
        TypedArray icons = context.getResources().obtainTypedArray(R.array.alert_type_icons);
        int icon = icons.getResourceId(alertType, 0);
        icons.recycle();
        return icon;
    }

    /** Distance from the tracker's last fix, "" without one. */
    public static String formatDistance(RadarAlert alert) {
        Location here = GPSTracker.instance != null ? GPSTracker.instance.location : null;
        return here != null ? RadarDatabase.getInstance().formatDistance(alert.distanceFrom(here)) : "";
    }

    /** The alert's age as hours and minutes. */
    public static String formatTime(RadarAlert alert) {
        if (alert.time == null)
            return "";
        return alert.time.hour > 0 ? String.format(Locale.getDefault(), "%d h %d min", alert.time.hour, alert.time.minute)
                : String.format(Locale.getDefault(), "%d min", alert.time.minute);
    }

    // ==========================================================================
    // Sharing

    /** Writes bitmap to the shared cache folder; null on failure. */
    public static File saveBitmap(Context context, Bitmap bitmap, String name, Bitmap.CompressFormat format) {
        File dir = new File(context.getCacheDir(), "shared");
        dir.mkdirs();
        File file = new File(dir, name.replace('/', '_'));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shares text, whose "%s" becomes the app's store link carrying the tags, with the image if
     * there is one.
     */
    public static void shareImage(Context context, String text, File image, Map<String, String> tags) {
        Uri.Builder link = Uri.parse(PLAY_URL + context.getPackageName()).buildUpon();
        for (Map.Entry<String, String> tag : tags.entrySet())
            link.appendQueryParameter(tag.getKey(), tag.getValue());

        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text.replace("%s", link.build().toString()));
        if (image != null) {
            intent.setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image));
        } else {
            intent.setType("text/plain");
        }
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareCamera(Context context, Camera camera) {
        File image = camera.image != null ? saveBitmap(context, camera.image, "camera.jpg", Bitmap.CompressFormat.JPEG) : null;
        shareImage(context, camera.name + "\n" + camera.road + "\n\n%s", image, new java.util.HashMap<String, String>());
    }
}
