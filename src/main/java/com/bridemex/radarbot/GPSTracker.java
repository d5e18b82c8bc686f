/*
 * Runs as a long-lived Android service that receives location updates, picks the radar alert the
 * driver is approaching, and warns with sounds, voice, vibration and an on-screen or overlay
 * dialog. Each update enters onLocationChanged, which buffers it in recentLocations, runs the
 * country, region and user-alert work that the request* methods flagged, ranks POIs with
 * collectNearbyRadars and findClosestRadar, confirms the choice over several updates with
 * updateDistanceTrend, and then calls checkRadarAlert and the sound queue. An optional route query
 * (requestRadarRoute) mutes POIs whose road distance is far above their direct distance. A
 * once-per-second timer watches for lost GPS and inactivity, while the foreground notification and
 * the overlay window keep warnings visible in the background. Most state lives in instance fields
 * shared by the location callback, network callbacks and timer threads, plus static fields that
 * other screens read.
 */
package com.bridemex.radarbot;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renroren.ui.overlay.OverlayService;
import com.renroren.ui.overlay.OverlayWindow;
import com.renroren.util.AdLoader;
import com.renroren.util.PairConsumer;
import com.renroren.util.Permissions;
import com.renroren.util.Throttle;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.license.LicenseVerifier;
import com.bridemex.radarbot.rating.AppRating;
import com.bridemex.radarbot.sound.PhraseBuilder;
import com.bridemex.radarbot.sound.RawSoundSource;
import com.bridemex.radarbot.sound.SoundHook;
import com.bridemex.radarbot.sound.SoundManager;
import com.bridemex.radarbot.sound.SoundPlayer;
import com.bridemex.radarbot.sound.TtsFileBuilder;
import com.bridemex.radarbot.sound.TtsSound;
import com.bridemex.radarbot.ui.HackVersionDialogFragment;

import common.web.api.ApiError;
import common.web.api.DeviceIdentity;
import lib.common.net.CountryLocator;
import lib.licensing.play.client.api.LicenseResultCallback;
import app.location.provider.LocationManagerProvider;
import app.location.provider.LocationProvider;
import app.location.provider.PlayServicesLocationProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also a LifecycleOwner: onCreate, onStartCommand and onDestroy push the CREATE, START and DESTROY
 * events to lifecycleRegistry, and the service is the listener of whichever LocationProvider
 * startTracking creates.
 */
public class GPSTracker extends Service implements LifecycleOwner, LocationProvider.LocationProviderListener {

    private static final String TAG = "GPSTracker";
    private static final String TAG_PLAYER = "+++ PLAYER";

    /**
     * Send time of the last user-alert request; onLocationChanged compares it with the remote
     * refresh interval to decide when to call requestAlertsRefresh again.
     */
    long lastAlertsRequestTime;

    private LifecycleRegistry lifecycleRegistry;

    /**
     * Orientation that formatPrefKey builds overlay position keys for; it is updated when the
     * overlay starts and when orientationReceiver sees a real change.
     */
    private int lastOrientation;
    private OverlayWindow overlay;
    /**
     * Alert dialog shown through the overlay service while the app is in the background;
     * onLocationChanged dismisses it without dropping it, so later background alerts reuse it, and
     * only stopOverlay or a foreground alert sets it to null.
     */
    private RadarAlertDialog radarOverlay;

    // Saves the overlay position for the current orientation
    private OverlayWindow.DragListener dragListener = new OverlayWindow.DragListener() {
        @Override
        public void onMoved(OverlayWindow window, int x, int y) {
            super.onMoved(window, x, y);
            // The keys depend on lastOrientation, so portrait and landscape remember separate
            // positions, e.g. Portrait.RadarOverlay.x and Landscape.RadarOverlay.x.
            PreferenceManager.getDefaultSharedPreferences(GPSTracker.this).edit()
                    .putInt(formatPrefKey("RadarOverlay", "x"), x)
                    .putInt(formatPrefKey("RadarOverlay", "y"), y).apply();
        }
    };

    /**
     * Registered in startTracking for the local OverlayServiceStatusChangeMessage broadcast; once
     * the overlay service reports that it runs, the radar window is added at the position saved
     * for the current orientation.
     */
    BroadcastReceiver overlayStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (OverlayService.isRunning()) {
                OverlayService.getInstance().setTheme(R.style.AppTheme);
                // Recorded before addOverlayWindow so that formatPrefKey reads the keys of the
                // orientation in effect now.
                lastOrientation = getResources().getConfiguration().orientation;
                addOverlayWindow();
            }
        }
    };

    /**
     * Registered only between startOverlay and stopOverlay, for system configuration changes; it
     * acts only when the orientation itself changed, because other configuration changes arrive
     * here too.
     */
    BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation != lastOrientation) {
                lastOrientation = orientation;
                if (OverlayService.isRunning()) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GPSTracker.this);
                    int x = pref.getInt(formatPrefKey("RadarOverlay", "x"), -1);
                    int y = pref.getInt(formatPrefKey("RadarOverlay", "y"), -1);
                    // Both -1 means no position was ever dragged for this orientation, so the
                    // window is moved to where its current layout params already put it.
                    if (x == -1 && y == -1) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getView().getLayoutParams();
                        x = params.x;
                        y = params.y;
                    }
                    OverlayService.getInstance().moveWindow(overlay, x, y);
                }
            }
        }
    };

    /**
     * Loudness enhancer or equalizer attached to the shared audio session by createAudioEffect; it
     * is released and cleared in stopTracking.
     */
    private AudioEffect audioEffect;

    /**
     * Set in startTracking and cleared in stopTracking, so it is non-null only while tracking
     * runs; static helpers such as startLocationUpdates reach the service through it.
     */
    public static GPSTracker instance;

    /**
     * Static so that startLocationUpdates can start it again; created in startTracking and kept
     * after pauseLocationUpdates stops it.
     */
    public static LocationProvider locationProvider;

    /**
     * Whether the GPS provider is enabled, refreshed in startLocationUpdates and
     * onAvailabilityChanged.
     */
    static boolean gpsAvailable;
    /**
     * True while one location update is being processed; volatile so that the wait loop in
     * pauseGps sees another thread clear it.
     */
    private volatile boolean locationBusy;

    /**
     * MyWay route state: lastRouteRequestTime spaces requests, routeRequestCount counts answered
     * ones and routeRequestPending blocks a new request until the current one returns.
     */
    public long lastRouteRequestTime;
    public int routeRequestCount;
    public boolean routeRequestPending;

    boolean hasStartPosition;
    /**
     * Wall-clock time of the last received location, also set while paused; the tracking timer
     * treats 0 as no location yet and measures GPS loss from it.
     */
    public static long lastLocationMillis;
    /**
     * Time of the last fully processed location, read by scheduleInactivityCheck under
     * positionLock.
     */
    long lastLocationUpdate;

    /**
     * Armed by each processed location and disarmed once the GPS-lost phrase plays, so that phrase
     * plays once per outage.
     */
    public static boolean gpsLostAlertArmed;
    /**
     * Finish-trip prompt state used in onLocationChanged: highSpeedReached after passing 90 km/h,
     * finishTripAlertScheduled while the delayed prompt waits; stopTracking resets these statics
     * because they outlive the instance.
     */
    public static boolean finishTripAlertScheduled;
    public static boolean speedPromptShown;
    public static boolean highSpeedReached;

    /**
     * Makes onStartCommand run startTracking only once per service life, until stopTracking clears
     * it.
     */
    private boolean started;

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Tells RadarFragment.updateLocation that POI lists changed, after filterPois or an alerts
     * response; cleared once the fragment has been told.
     */
    boolean hasNewLocation = false;
    Location location = null;
    /**
     * Location around which POIs were last filtered; it moves once the driver is 5000 m or more
     * from it.
     */
    Location referenceLocation = null;
    /**
     * -1 until the first status is known, then 1 for lost or unavailable and 2 for receiving
     * locations; setGpsStatus broadcasts each change.
     */
    public int gpsStatus = -1;

    // Flags
    boolean countryLookupPending;
    /**
     * Work flags set by the request* methods and consumed by onLocationChanged on the next
     * processed location, so the database and network work runs with a current position.
     */
    boolean needsRegionUpdate = true;
    boolean needsAlertsFetch = true;
    boolean needsReliabilityCheck = true;

    /**
     * Guards the check-and-set of locationBusy so two overlapping location events cannot both
     * start processing.
     */
    private final Object busyLock = new Object();
    /**
     * Gates the radar speed-limit sound in checkSpeedLimitWarning; speedWarningCooldown does the
     * same for the fixed speed warning in onLocationChanged.
     */
    private Throttle alertCooldown = new Throttle(5000L);
    private Throttle speedWarningCooldown = new Throttle(10000L);

    // ==========================================================================
    // Recent location buffer for MyWay distance queries

    private static final int LOCATIONS_NEEDED = 10;
    /**
     * Newest location at index 0 and older ones after it; a null entry ends the trail.
     * buildRouteUrl sends them in this order and requestRadarRoute reads the accuracy and bearing
     * of index 0.
     */
    Location[] recentLocations = new Location[LOCATIONS_NEEDED];

    /**
     * Shifts the buffer one place towards the end, dropping the entry at the last index, and
     * stores the new location at index 0.
     */
    private void addRecentLocation(Location loc) {
        if (recentLocations[0] != null) {
            long timeDiff = loc.getTime() - recentLocations[0].getTime();
            // A gap of more than 30 s from the newest buffered location breaks the trail and
            // empties the buffer; e.g. newest at t=100 s and the new one at t=131 s. This runs
            // before the accuracy test, so even a rejected location can empty the buffer.
            if (timeDiff > 30000) {
                clearRecentLocations();
            }
        }

        // Locations with an error radius above 50 m are not buffered; a location without accuracy
        // reports 0 and is kept.
        if (loc.getAccuracy() > 50.0f) return;

        for (int i = LOCATIONS_NEEDED - 1; i > 0; i--) {
            recentLocations[i] = recentLocations[i - 1];
        }
        // Stored as a copy made with the Location copy constructor, not as the caller's instance.
        recentLocations[0] = new Location(loc);
    }

    private void clearRecentLocations() {
        for (int i = 0; i < LOCATIONS_NEEDED; i++) {
            recentLocations[i] = null;
        }
    }

    // ==========================================================================
    // Sound playing state

    private int audioSessionId = 0;
    /**
     * Player volume; setSoundVolume keeps it at 1.0 on API 19 and later, where any boost comes
     * from the loudness enhancer instead.
     */
    private float volume = 1.0f;
    /**
     * Playback state for playSoundQueue: while soundPlaying, a new sound is refused unless its
     * priority is higher than soundPriority; loopsRemaining counts the plays left for the current
     * sound.
     */
    public boolean soundPlaying;
    public int soundPriority;
    int loopsRemaining;

    /**
     * When true, phrases play as queued recorded sounds instead of text-to-speech; updateLocale
     * sets it from the TTS engine checks.
     */
    private static boolean alternateSoundEnabled;
    public boolean phoneCallActive;
    PhoneStateListener phoneStateListener;
    private boolean active;
    /**
     * Length of the current run of locations without speed; logged at every 20th.
     */
    private int noSpeedCount = 0;

    // ==========================================================================
    // Radar matching state

    public double accumulatedDelta;
    /**
     * Matching state: accumulatedDelta and previousDistance track how far the driver moves away
     * from currentRadar, radarCounter counts consecutive updates on the same radar, and alertMask
     * holds bit 1 for the voice warning and bit 2 for the proximity beep already given.
     */
    public double distanceToRadar;
    public boolean radarAlerting;
    public int alertMask;
    public RadarAlert currentRadar;
    public RadarAlert nearestRadar;
    /**
     * Radar whose reliability request is in flight; the response writes a level into the slot of
     * whichever radar this holds when it arrives.
     */
    public RadarAlert queriedRadar;
    /**
     * POIs sent in the last route request, in request order; the response's distances are matched
     * to it by position.
     */
    private ArrayList<RadarAlert> radarCompareList;
    public RadarAlert lastRadar;
    public int radarCounter;
    public double previousDistance;

    /**
     * Guards inactivityTimer between the tracking timer thread and pauseLocationUpdates.
     */
    private final Object positionLock = new Object();

    // ==========================================================================
    // Service binding

    private final GPSTrackerBinder binder = new GPSTrackerBinder();

    public class GPSTrackerBinder extends Binder {
        /**
         * Clients bound in the same process call getService to reach this instance directly.
         */
        public GPSTracker getService() {
            return GPSTracker.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    // ==========================================================================
    // Service lifecycle

    @Override
    public void onCreate() {
        // Counts app runs in preferences and reports the count, takes the wakelock when remote
        // config asks for it, then moves the lifecycle to CREATED; tracking itself starts in
        // onStartCommand.
        super.onCreate();
        CrashLog.CrashlyticsLog.log(TAG, "onCreate()");
        Log.d(TAG, "instance=" + this);

        SharedPreferences pref = AnalyticsEvents.getPrefs(this);
        int run = pref.getInt("app_run_count", 0);
        // The counter is incremented before it is logged, so the first run reports 1.
        pref.edit().putInt("app_run_count", ++run).apply();

        Bundle bundle = new Bundle();
        bundle.putLong("value", 1);
        bundle.putInt("run_count", run);
        AnalyticsEvents.logEventWithBundle(this, "app_run_count", bundle);

        CrashLog.logInt("app_run_count", run);

        AnalyticsEvents.logFirebaseEvent(this, "service_init_ok");

        // With the remote wakelock switch on, a partial wakelock is held for the service's life
        // and released in stopTracking.
        if (RemoteConfig.WakelockConfig.useWakelock()) {
            acquireWakeLock();
        }

        AppRating.getInstance().countRun();

        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onDestroy() {
        CrashLog.CrashlyticsLog.log(TAG, "onDestroy()");
        // stopTracking releases receivers, timers, location updates, the wakelock and audio before
        // the lifecycle reaches DESTROYED.
        stopTracking();

        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        CrashLog.CrashlyticsLog.log(TAG, "onStartCommand()");

        // Every start command reaches this method, but tracking is set up only once; the overlay
        // and locale checks below run on every start.
        if (!started) {
            started = true;
            startTracking();
        }

        refreshBackgroundAlerts();
        updateLocale();

        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    // ==========================================================================
    // Service mode

    public static boolean gpsPaused = false;

    /**
     * Looks for a TTS engine only when the default locale changed since the last call; locale
     * starts null, so the first call always runs. No engine, or an engine whose availability check
     * does not return SUCCESS, switches phrases to recorded sounds through
     * setAlternateSound(true).
     */
    public void updateLocale() {
        Locale currLocale = Locale.getDefault();
        if (currLocale.equals(locale)) return;

        locale = currLocale;
        TtsEngineHelper.findBestEngine(RadarApp.getAppContext(), ThemeUtils.getTtsLocale(), new TtsEngineHelper.ResultCallback<String>() {
            @Override
            public void onResult(String engine) {
                ThemeUtils.ttsEngineName = engine;
                if (engine == null) {
                    setAlternateSound(true);
                } else {
                    TtsEngineHelper.checkAvailability(RadarApp.getAppContext(), ThemeUtils.getTtsLocale(), ThemeUtils.ttsEngineName, new TtsEngineHelper.ResultCallback<TtsEngineHelper.TtsResult>() {
                        @Override
                        public void onResult(TtsEngineHelper.TtsResult result) {
                            ThemeUtils.ttsResult = result;
                            setAlternateSound(result.errorCode != TextToSpeech.SUCCESS);
                        }
                    });
                }
            }
        });
    }

    private Locale locale;
    private boolean recentlyMoving;
    /**
     * Ten minutes: how long after the last location at 20 km/h or more isRecentlyMoving stays
     * true.
     */
    private static final long RECENTLY_MOVING_INTERVAL = 10 * 60 * 1000;

    /**
     * Order matters: instance is set first so startLocationUpdates can push the last known
     * location into this service, and the provider must exist before startLocationUpdates runs.
     */
    private void startTracking() {
        phoneCallActive = false;
        instance = this;
        location = null;
        hasStartPosition = false;

        resetRadarState();

        gpsPaused = false;
        routeRequestPending = false;

        // Uses the Play services provider when Play services are available, otherwise the platform
        // LocationManager; the choice is also logged as an analytics event.
        boolean playServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
        AnalyticsEvents.logFirebaseEvent(this, "it_gserv_" + (playServicesAvailable? "available":"not_available"));

        // Create location provider
        locationProvider = playServicesAvailable? new PlayServicesLocationProvider(this) : new LocationManagerProvider(this);
        locationProvider.setListener(this);
        // Interval, fastest interval and distance filter all come from remote config.
        locationProvider.setInterval(RemoteConfig.LocationConfig.getTimeBetweenUpdates());
        locationProvider.setFastestInterval(RemoteConfig.LocationConfig.getMinTimeBetweenUpdates());
        locationProvider.setDistanceFilter(RemoteConfig.LocationConfig.getMinDistanceChange());
        locationProvider.setPriority(1);

        startLocationUpdates();
        registerPhoneStateListener();

        startTimers();

        LocalBroadcastManager.getInstance(this).registerReceiver(overlayStatusReceiver, new IntentFilter("OverlayServiceStatusChangeMessage"));

        AppSettings.getMapCountry(); // Init preferences and map if needed
        this.setTheme(R.style.AppTheme);

        // Starts the inactivity clock at service start, before any location is processed.
        lastLocationUpdate = System.currentTimeMillis();
        // Tells local listeners that tracking is set up.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ServiceStartedMessage"));

        markActive();
    }

    /**
     * Returns whether the GPS provider is enabled, even without location permission;
     * locationProvider must already exist.
     */
    public static boolean startLocationUpdates() {
        // Initial location status
        gpsAvailable = locationProvider.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Start updates
        if (RadarApp.hasLocationPermission()) {
            // Started only with permission; without it gpsAvailable is still computed so callers
            // can show the GPS state.
            locationProvider.start();
            CrashLog.CrashlyticsLog.log(TAG, "locationManager.startUpdates()");

            // Send the last known location
            GPSTracker tracker = GPSTracker.instance;
            // Delivers the cached location at once, so screens do not wait for the first new
            // update.
            if (tracker != null) tracker.pushLastKnownLocation();
        }

        GPSTracker.gpsPaused = false;
        GPSTracker tracker = GPSTracker.instance;
        // With automatic country detection, a lookup is requested for the next processed location.
        if (tracker != null) tracker.countryLookupPending = AppSettings.getInstance().countryChangeAuto;

        return gpsAvailable;
    }

    public void pauseLocationUpdates() {
        // Stops updates and the inactivity timer; locationProvider itself is kept so
        // startLocationUpdates can start it again.
        if (locationProvider != null) locationProvider.stop();

        cancelInactivityTimer();
    }

    private void stopTracking() {
        // Teardown roughly mirrors startTracking: instance is cleared only after location updates
        // stop, and started is cleared last so a later start command sets everything up again.
        stopForegroundService();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(overlayStatusReceiver);
        stopOverlay();

        unregisterPhoneStateListener();

        if (trackingTimer != null) {
            trackingTimer.cancel();
            trackingTimer = null;
        }

        clearSoundState();
        SoundManager.getInstance(this).resetPlayback();

        pauseLocationUpdates();
        instance = null;

        // These statics outlive the service instance, so they are reset here for the next run.
        finishTripAlertScheduled = false;
        highSpeedReached = false;
        speedPromptShown = false;

        if (RemoteConfig.WakelockConfig.useWakelock()) releaseWakeLock();
        TtsFileBuilder.release();

        if (audioEffect != null) {
            audioEffect.release();
            audioEffect = null;
        }

        started = false;
    }

    Timer trackingTimer;

    /**
     * Feeds the provider's cached location through onLocationChanged as if it had just arrived;
     * does nothing without permission, a provider or a cached location.
     */
    private void pushLastKnownLocation() {
        if (RadarApp.hasLocationPermission()) {
            LocationProvider provider = GPSTracker.locationProvider;
            if (provider != null) {
                Location lastLocation = provider.getLastLocation();
                if (lastLocation != null) {
                    onLocationChanged(GPSTracker.locationProvider, lastLocation);
                }
            }
        }
    }

    // ==========================================================================
    // Location update handling

    private boolean firstLocationReceived = false;

    @Override
    public void onStartResult(LocationProvider locationProvider, boolean success, Exception e) {
        // Only logs the start result; updates arrive through onLocationChanged regardless.
        CrashLog.CrashlyticsLog.log(TAG, "GPS initialization: " + (success? "ok" : "error"));
        if (e != null) CrashLog.logException(e);

        AnalyticsEvents.logFirebaseEvent(this, "gps_started_" + (success ? "ok":"error"));
    }

    @Override
    public void onAvailabilityChanged(LocationProvider locationProvider, boolean isAvailable) {
        // gpsAvailable follows the GPS provider setting, while the status broadcast follows the
        // isAvailable flag: 2 when available, 1 when not.
        gpsAvailable = locationProvider.isProviderEnabled(LocationManager.GPS_PROVIDER);
        CrashLog.CrashlyticsLog.log("GPS", "availability=" + isAvailable);
        setGpsStatus(isAvailable? 2 : 1);
    }

    @Override
    public void onLocationChanged(LocationProvider locationProvider, Location newLocation) {
        if (newLocation != null) {
            // The CrashLog values are updated for every update, before the pause check, so the
            // last position is on record even while paused.
            CrashLog.logString("location.position", newLocation.getLatitude() + "," + newLocation.getLongitude());

            String accuracy = newLocation.hasAccuracy()? String.valueOf(newLocation.getAccuracy()) : "no";
            CrashLog.logString("location.accuracy", accuracy);

            String bearing = newLocation.hasBearing() ? String.valueOf(newLocation.getBearing()) : "no";
            CrashLog.logString("location.bearing", bearing);

            String speed = newLocation.hasSpeed()? String.valueOf(newLocation.getSpeed()) : "no";
            CrashLog.logString("location.speed", speed);

            CrashLog.logString("location.provider", newLocation.getProvider());

            if (newLocation.hasSpeed()) noSpeedCount = 0;
            else {
                noSpeedCount++;
                if (noSpeedCount % 20 == 0) CrashLog.CrashlyticsLog.log(TAG, "Locations without speed: " + noSpeedCount);
            }
        }

        // While paused the location is only stored; no buffering, alerting or broadcasts happen
        // and locationBusy is never taken.
        if (GPSTracker.gpsPaused) {
            location = newLocation;
            lastLocationMillis = System.currentTimeMillis();
            return;
        }

        if (newLocation != null) {
            addRecentLocation(newLocation);
        }

        // Speed in km/h
        int speed = (int) (newLocation.getSpeed() * 3600.0f / 1000.0f);

        // One update at a time: an update arriving while the previous one is still processing is
        // dropped, not queued. Every path below ends at releaseLocationLock, so a new early return
        // must release it first. The speed above is m/s times 3.6, truncated; e.g. 25 m/s gives
        // 90.
        if (!tryLockLocationEvent()) return;

        // First processed location of this service: logged once, and the license check in
        // startAdLoader starts here.
        if (!firstLocationReceived) {
            firstLocationReceived = true;
            AnalyticsEvents.logFirebaseEvent(this, "gps_receive_first_location");
            CrashLog.logDate("first_location_time", System.currentTimeMillis());

            startAdLoader();
        }

        // Any processed location means GPS works; setGpsStatus broadcasts only when the value
        // changes.
        setGpsStatus(2);

        AppSettings appSettings = AppSettings.getInstance();
        RadarDatabase db = RadarDatabase.getInstance();
        long currentTime = System.currentTimeMillis();

        // Periodic user-alert refresh while type 11 is enabled; requestAlertsRefresh sets
        // alertsLoading, which blocks this until a response clears it. The fetch itself runs near
        // the end of this method.
        if (appSettings.isTypeEnabled(11) && !alertsLoading && currentTime - lastAlertsRequestTime >= RemoteConfig.getAlertRefreshIntervalMillis()) {
            requestAlertsRefresh();
        }

        // Check country every 2 minutes
        if (appSettings.countryChangeAuto && currentTime - lastCountryRequestTime >= 120 * 1000) {
            requestCountryLookup();
        }

        // Uses location, which at this point still holds the previous update; the first update
        // never triggers a lookup, so a pending lookup waits for the next one. The local country
        // table is tried first and the server only when it finds nothing.
        if (countryLookupPending && location != null) {
            countryLookupPending = false;
            lastCountryRequestTime = System.currentTimeMillis();

            // Check local country database first
            ThemeUtils.findCountryByLocation(RadarApp.getAppContext(), location.getLatitude(), location.getLongitude(), new CountryLocator.OnCountryFoundListener() {
                @Override
                public void onCountryFound(String countryCode) {
                    if (countryCode != null) {
                        GPSTracker.countryCode = countryCode;
                        handleCountryChange(countryCode);
                    } else {
                        // Fallback: Query server for country change
                        RadarServerApi.getCountry(location.getLatitude(), location.getLongitude(), new RadarServerApi.ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject response, ApiError error) {
                                String country = null;
                                if (error == null) {
                                    // With a null fallback, a reply without country_code leaves
                                    // country null and nothing changes.
                                    country = response.optString("country_code", null);
                                }
                                if (country != null) {
                                    GPSTracker.countryCode = country;
                                    handleCountryChange(country);
                                }
                            }
                        });
                    }
                }
            });
        }

        // After exceeding 90 km/h, schedule the finish trip alert once the vehicle stops
        if (!ThemeUtils.isFreeVersion() || speedPromptShown || !newLocation.hasSpeed()) {
            // Speed prompt not applicable
        } else if (highSpeedReached) {
            // Practically stopped, 1 km/h or less, after high speed: the prompt is scheduled once,
            // and only if remote config allows it.
            if (speed <= 1) {
                if (!finishTripAlertScheduled) {
                    finishTripAlertScheduled = !RemoteConfig.isWillChurn() && RemoteConfig.BannerConfig.shouldShowFinishTripAlert();
                    if (finishTripAlertScheduled) {
                        // The prompt shows 13 s later only if the radar screen is visible and the
                        // flag is still set; moving again clears it in the branch below.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isRadarScreenVisible() && finishTripAlertScheduled) {
                                    RadarFragment.showInstanceProDialog();
                                }

                                finishTripAlertScheduled = false;
                            }
                        }, 13000);
                    }
                }
            } else {
                // Moving again cancels a pending prompt.
                finishTripAlertScheduled = false;
            }
        } else if (speed > 90) {
            // Strictly above 90: 25 m/s gives exactly 90 and does not count.
            highSpeedReached = true;
        }

        // From here on location holds the new update; gpsLostAlertArmed re-arms the lost-GPS
        // phrase for the next outage.
        location = newLocation;
        lastLocationMillis = System.currentTimeMillis();
        gpsLostAlertArmed = true;
        lastLocationUpdate = currentTime;

        // Search POIs around
        if (hasStartPosition) {
            // Region filtering is requested only after 5000 m from the last reference, not on
            // every update; filterPois runs below through needsRegionUpdate.
            if (referenceLocation.distanceTo(location) >= 5000) {
                referenceLocation = location;
                requestRegionUpdate();
            }
        } else {
            // First location after start or clearStartPosition: set the reference and request
            // region, reliability and alert work.
            referenceLocation = newLocation;
            requestRegionUpdate();
            requestReliabilityCheck();
            requestAlertsRefresh();
            hasStartPosition = true;
        }

        // hasNewLocation makes the radar screen redraw its POIs in bulk on the next update.
        if (needsRegionUpdate) {
            db.filterPois(referenceLocation, 10000);
            hasNewLocation = true; // Bulk update
            needsRegionUpdate = false;
        }

        RadarAlert radar = null;
        boolean inRange = false;
        ArrayList<RadarAlert> radars = null;

        // With an empty buffer nearestRadar keeps the value from the last scan.
        if (countRecentLocations() > 0) {
            // The buffer must hold an entry because collectNearbyRadars measures from
            // recentLocations[0], which can be older than newLocation when that update was too
            // inaccurate to buffer. The route check also needs the remote switch and the user's
            // MyWay setting.
            radars = collectNearbyRadars();
            if (RemoteConfig.isUseRoutingDiscardRadars() && appSettings.radarsMyWay) requestRadarRoute(radars);
        }

        // Speed converted by the database into the user's unit, used for limit checks and display;
        // the km/h value above is used for the fixed thresholds.
        float speedInUnits = db.convertSpeed(newLocation.getSpeed());
        radar = nearestRadar;
        distanceToRadar = 0;
        double distanceToWarn = 0;
        if (radar != null) {
            // Distance is measured from the new location here, unlike the ranking, which used the
            // newest buffered one.
            distanceToRadar = radar.distanceFrom(newLocation);
            distanceToWarn = radar.getWarningDistance();
            // Example: warning distance 500 m, distance 420 m and accuracy 30 m give in range; accuracy worse
            // than 100 m never does.
            inRange = distanceToRadar <= distanceToWarn && location.getAccuracy() <= 100;
        }

        // updateDistanceTrend runs on every update, even out of range, so its counter and
        // moving-away check stay current. Speed above 4 km/h is needed unless an alert dialog is
        // already showing, so a stopped car does not start a new alert but a running one can
        // continue.
        boolean alerting = updateDistanceTrend(radar, distanceToRadar) &&
                inRange && ((speed > 4) || isAlertDialogShowing());

        // Reliability is asked at most once per alerting stretch; needsReliabilityCheck is set
        // again when alerting ends or by requestReliabilityCheck. Only the latest queried radar
        // receives the answer.
        if (alerting && radar != null && needsReliabilityCheck && (radar.slot == 0 || radar.type == 1)) {
            needsReliabilityCheck = false;
            if (radar.slot == 0) radar.slot = 1;
            queriedRadar = radar;

            RadarServerApi.getMobileRadarReliability(radar, new RadarServerApi.ResponseCallback() {
                @Override
                public void onResponse(JSONObject response, ApiError error) {
                    // The reply can arrive after queriedRadar has changed; it is written to
                    // whatever queriedRadar holds then, and a failed parse leaves the slot as it
                    // was.
                    if (error == null && queriedRadar != null) {
                        try {
                            double reliability = response.optDouble("reliability", 0);
                            queriedRadar.slot = ThemeUtils.getReliabilityLevel((float)reliability);
                        } catch (Exception e) { /**/ }
                    }
                }
            });
        }

        if (alerting && radar != null) {
            // Sound and vibration first, then the visible dialog: on the radar screen when the app
            // is in the foreground, or in the overlay when it is in the background with the
            // overlay running and enabled.
            checkRadarAlert(radar, distanceToRadar, distanceToWarn);
            checkSpeedLimitWarning(radar, speedInUnits);

            if (ThemeUtils.isInForeground()) {
                if (isRadarScreenVisible()) {
                    if (ThemeUtils.alertDialog == null) {
                        // Created once with the fragment's context and reused for later alerts.
                        ThemeUtils.alertDialog = new RadarAlertDialog(RadarFragment.instance.getContext());
                    }

                    RadarFragment.instance.showRadarDialog(radar, (int) speedInUnits, (int) distanceToRadar);
                }
                // In the foreground the overlay dialog is not needed, so it is dismissed and
                // dropped.
                if (radarOverlay != null) {
                    radarOverlay.dismissSafely();
                    radarOverlay = null;
                }
            } else {
                if (OverlayService.isRunning() && AppSettings.getInstance().showOverlay) {
                    if (radarOverlay == null) {
                        // The overlay dialog also becomes ThemeUtils.alertDialog, so
                        // isAlertDialogShowing sees it.
                        RadarAlertDialog dialog = new RadarAlertDialog(this);
                        ThemeUtils.alertDialog = dialog;
                        radarOverlay = dialog;
                    }
                    radarOverlay.updateAlert(radar, (int) speedInUnits, (int) distanceToRadar);
                }
            }
        } else {
            // Not alerting: mark no sound as playing, hide both dialogs and allow a new
            // reliability query for the next alert. radarOverlay keeps its dialog, so the next
            // background alert reuses it.
            clearSoundState();
            if (ThemeUtils.alertDialog != null) ThemeUtils.alertDialog.dismissSafely();
            if (radarOverlay != null) radarOverlay.dismissSafely();
            needsReliabilityCheck = true;
        }

        // Update activity with new location and speed
        {
            // Sent for every processed location; the action tells listeners whether the radar
            // screen is visible, and the fragment also gets a direct call with the bulk-update
            // flag, which is cleared once delivered.
            Intent intent = new Intent();
            intent.putExtra("GPSLocationExtra", newLocation);

            if (isRadarScreenVisible()) {
                if (RadarFragment.instance != null) {
                    RadarFragment.instance.updateLocation(location, hasNewLocation, radar);
                    hasNewLocation = false;
                }
                intent.setAction("GPSLocationUpdateMessage");

            } else {
                intent.setAction("GPSLocationBackgroundUpdateMessage");
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // Fixed speed warning only when no radar alert runs; the cooldown restarts only when the
        // sound actually started, so a refused sound is tried again on the next update.
        if (!alerting && appSettings.fixedSpeedWarning && appSettings.speedWarningIndex != 0 && speedInUnits > appSettings.getSpeedWarningValue()) {
            if (speedWarningCooldown.tryAcquire(false)) {
                boolean played = playSound(new RawSoundSource(this, R.raw.road_speed_limit_warning), 2, 2);
                if (played) speedWarningCooldown.markNow();
            }
        }

        // Consumed here, after location was updated, so fetchNearbyAlerts has a position.
        if (needsAlertsFetch) {
            needsAlertsFetch = false;
            fetchNearbyAlerts();
        }

        releaseLocationLock();
    }

    /**
     * Counts non-null entries; the buffer fills from index 0, so this equals the trail length.
     */
    private int countRecentLocations() {
        int count = 0;
        for (int i = 0; i < LOCATIONS_NEEDED; i++)
            if (recentLocations[i] != null) count++;
        return count;
    }

    // ==========================================================================
    // User driving alerts

    public void fetchNearbyAlerts() {
        // Requires location to initialize the request

        if (location == null) {
            // Without a position the error is recorded and listeners are told at once;
            // alertsLoading is cleared so the periodic refresh can try again.
            alertsError = new ApiError(-1, "Not initialized");

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GPSUserAlertsUpdatedMessage"));
            alertsLoading = false;
            return;
        }

        // Type 11 disabled: both POI lists are cleared and listeners are told, with no request
        // sent.
        if (!AppSettings.getInstance().typeEnabled[11]) {
            // Clear drawn POIs
            RadarDatabase.getInstance().setValidPois(null);
            RadarDatabase.getInstance().setFinalAlertPois(null);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GPSUserAlertsUpdatedMessage"));
            alertsLoading = false;
        } else {
            // Stamped at send time, so the refresh interval counts from the request.
            lastAlertsRequestTime = System.currentTimeMillis();

            RadarServerApi.ResponseCallback callback = new RadarServerApi.ResponseCallback() {
                @Override
                public void onResponse(JSONObject response, ApiError error) {
                    // The error is kept for getAlertsError. On error, or when parsing throws, the
                    // lists passed on stay null and the drawn alerts are cleared; if only the
                    // second array fails to parse, the first is still applied.
                    alertsError = error;

                    ArrayList<RadarAlert> alertsNear = null;
                    ArrayList<RadarAlert> alertsLoaded = null;

                    if (error == null) {
                        try {
                            alertsNear = parseAlerts(response.optJSONArray("alerts_near"));
                            alertsLoaded = parseAlerts(response.optJSONArray("myalerts"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    RadarDatabase.getInstance().setValidPois(alertsNear);
                    RadarDatabase.getInstance().setFinalAlertPois(alertsLoaded);
                    hasNewLocation = true;

                    Intent intent = new Intent("GPSUserAlertsUpdatedMessage");
                    // The error rides along only when there is one; alertsLoading is cleared last
                    // on every path.
                    if (error != null) intent.putExtra("error", error);

                    LocalBroadcastManager.getInstance(GPSTracker.this).sendBroadcast(intent);
                    alertsLoading = false;
                }
            };

            RadarServerApi.getAlerts(location.getLatitude(), location.getLongitude(), callback);
        }
    }

    /**
     * Fields read with getX are required and throw JSONException when missing, which aborts the
     * whole array; lt is read only so that it is required. ok, ko and f default to 0 when absent.
     * A missing array gives null and an empty array an empty list.
     */
    private ArrayList<RadarAlert> parseAlerts(JSONArray array) throws JSONException {
        if (array == null) return null;

        ArrayList<RadarAlert> results = new ArrayList<>(array.length());

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            int id = obj.getInt("id");
            double lat = obj.getDouble("la");
            double lon = obj.getDouble("lo");
            String label = obj.getString("t");
            int type = obj.getInt("ta");
            String description = obj.getString("txt");
            String address = obj.getString("ad");
            obj.getString("lt");
            int likes = obj.optInt("ok");
            int dislikes = obj.optInt("ko");
            float avgRatings = (float) obj.optDouble("f", 0);

            // id, type, label, description, lat, lon
            RadarAlert poi = new RadarAlert(id, type, label, description, lat, lon);

            // Other props
            poi.label = address;
            // The address replaces the label passed to the constructor.
            poi.slot = ThemeUtils.getReliabilityLevel(avgRatings);
            poi.likes = likes;
            poi.dislikes = dislikes;

            results.add(poi);
        }

        return results;
    }

    // ==========================================================================
    // Alert checking

    ArrayList<RadarAlert> collectNearbyRadars() {
        // For each POI: decide whether it lies inside the field of view ahead, optionally mute it
        // by direction, store its distances, and track two winners, nearestInView over all in-view
        // POIs and findClosestRadar's pick among those within the extended range, preferring the
        // latter. POIs leaving the view get muted, wrongWayCount and fired reset, so route-based
        // muting lasts only while they stay ahead.
        RadarDatabase db = RadarDatabase.getInstance();
        RadarAlert nearestInView = null;
        boolean firstInView = true;
        double bestInViewDistance = 0;

        ArrayList<RadarAlert> alertList = new ArrayList<>();

        // Scan all POIs
        for (RadarAlert alert : db.radialPois) {
            // compass is the angle from the heading to the POI, folded into 0..359. Example:
            // heading 10 and bearing to the POI -10, normalized to 350, give a difference of -20
            // and compass 340.
            int compass = modulo((int) angleDifference(location.getBearing(), normalizeAngle(location.bearingTo(alert.location), 360)), 360);

            float angle = RemoteConfig.EngineConfig.getFov() / 2.0f;
            boolean insideFieldOfView = false;

            // Both ends of the circle count: with a field of view of 90, half is 45, so compass
            // 0..45 or 315..359 is inside; the 340 from the example is inside.
            if (Math.abs(compass) <= angle || compass >= 360.0f - angle) {
                alert.enabled = true;
                insideFieldOfView = true;
            } else {
                alert.enabled = false;
            }

            // discard behind us
            if (RemoteConfig.EngineConfig.isDiscardRadarsByDirection() && AppSettings.getInstance().radarsMyWay && insideFieldOfView && alert.rangeMeters == 1) {
                // direction becomes a unit vector with cos on longitude and sin on latitude; a
                // negative dot product with the vector from the driver to the POI mutes it. Only
                // POIs with rangeMeters 1 are checked, and this mute is lifted here only when the
                // POI leaves the view.
                double dirLon = Math.cos(alert.direction * Math.PI / 180.0);
                double dirLat = Math.sin(alert.direction * Math.PI / 180.0);

                double deltaLon = alert.location.getLongitude() - location.getLongitude();
                double deltaLat = alert.location.getLatitude() - location.getLatitude();
                double dotProduct = dirLon * deltaLon + dirLat * deltaLat;

                if (dotProduct < 0.0) alert.muted = true;
            }

            if (insideFieldOfView) {
                // A muted POI keeps getting fresh distances until wrongWayCount reaches the remote
                // limit, but it never wins a selection.
                if (!alert.muted || alert.wrongWayCount < RemoteConfig.EngineConfig.getWrongWayLimit()) {
                    // Measured from the newest buffered location, which can be older than location
                    // when the latest update was too inaccurate to buffer.
                    double distance = alert.distanceFrom(recentLocations[0]);
                    double warningDistance = alert.getWarningDistance();
                    // Distance minus warning distance; negative means already inside the zone.
                    // Example: 300 m away with a 500 m warning distance gives -200. The lowest value
                    // wins, and it is stored in `distanceToZone` for findClosestRadar.
                    double distanceToZone = distance - warningDistance;
                    alert.distance = distance;
                    alert.distanceToZone = distanceToZone;

                    // Fired or muted POIs keep their distances but are skipped as candidates;
                    // firstInView makes the first candidate the initial best.
                    if (!alert.fired && !alert.muted) {
                        if (firstInView) {
                            firstInView = false;
                            bestInViewDistance = distanceToZone;
                            nearestInView = alert;
                        } else if (distanceToZone < bestInViewDistance) {
                            bestInViewDistance = distanceToZone;
                            nearestInView = alert;
                        }
                    }
                    // Only POIs within the extended range go into the list that findClosestRadar
                    // and the route request use.
                    if (isWithinRange(alert, distance)) {
                        alertList.add(alert);
                    }
                }
            } else {
                alert.muted = false;
                alert.wrongWayCount = 0;
                alert.fired = false;
            }
        }

        // An in-range winner is preferred; otherwise the closest in-view POI, however far, becomes
        // nearestRadar, or null when no POI qualifies.
        nearestRadar = findClosestRadar(alertList);
        if (nearestRadar == null) nearestRadar = nearestInView;

        return alertList;
    }

    boolean isWithinRange(RadarAlert zone, double distance) {
        // A factor of 0 keeps the plain warning distance.
        double warningDistance = zone.getWarningDistance();
        double factor = RemoteConfig.EngineConfig.getMywayFactorDistanceWarning();

        // Extended range is the warning distance times (1 + factor). Example: 500 and factor 0.5
        // give 750 m.
        return distance <= warningDistance + factor * warningDistance;
    }

    /**
     * Same ranking as collectNearbyRadars over the in-range list: the lowest distanceToZone among
     * POIs neither fired nor muted, or null if none qualifies. Ties keep the earlier POI, because
     * only a strictly lower value replaces it.
     */
    RadarAlert findClosestRadar(ArrayList<RadarAlert> alertList) {    // Final selection
        boolean first = true;
        double bestDistance = 0;
        RadarAlert nearestZone = null;

        for (RadarAlert zone : alertList) {
            if (!zone.fired && !zone.muted) {
                if (first) {
                    first = false;
                    bestDistance = zone.distanceToZone;
                    nearestZone = zone;
                } else if (zone.distanceToZone < bestDistance) {
                    bestDistance = zone.distanceToZone;
                    nearestZone = zone;
                }
            }
        }

        return nearestZone;
    }

    // ==========================================================================
    // Helper methods

    public void clearStartPosition() { hasStartPosition = false; }

    public boolean isStartPositionSet() { return hasStartPosition; }

    /**
     * True only when both screens exist, the radar tab is shown and the activity is not finishing.
     */
    public boolean isRadarScreenVisible() { return RadarFragment.instance != null && MainActivity.instance != null && RadarFragment.instance.tabShown && !MainActivity.instance.isFinishing(); }

    private boolean isAlertDialogShowing() {
        return ThemeUtils.alertDialog != null && ThemeUtils.alertDialog.isShowing();
    }

    // ==========================================================================
    // Public API methods (MainActivity)

    public boolean playSoundFlagged(SoundHook sound, int priority, boolean loop) {
        // loop true maps to 0 loops, which playSoundQueue plays forever; false plays once.
        return playSound(sound, priority, !loop ? 1 : 0);
    }

    public boolean playSound(SoundHook sound, int priority, int loops) {
        // A single sound is played as a one-element queue.
        return playSoundQueue(new SoundHook[] { sound }, 0, priority, loops);
    }

    public boolean playSoundQueue(SoundHook[] sounds, final int index, final int priority, final int loops) {
        // Returns false during a call when muting on calls is on, or while a sound of equal or
        // higher priority plays; otherwise it stops the current players and starts sounds[index].
        // It returns true once preparation has started, even if setDataSource failed.
        if (phoneCallActive && AppSettings.getInstance().muteOnCall) return false;
        if (soundPlaying && priority <= soundPriority) return false; // No has terminado, se requiere mas prioridad

        Log.d(TAG_PLAYER,"SOUND ******************** " +sounds[index]);

        final SoundManager manager = SoundManager.getInstance(this);
        manager.stopPlayers(false);

        clearSoundState();

        // Priorities used in this service: 2 for speed warnings, 3 for voice phrases and the
        // proximity beep, so a phrase can cut into a speed warning but not the other way round.
        soundPlaying = true;
        soundPriority = priority;
        loopsRemaining = loops;

        ThemeUtils.prepareAudio(this);

        final SoundPlayer soundPlayer = new SoundPlayer();

        // The first player's audio session is kept and reused by every later player, so the effect
        // created once stays attached to all sounds.
        if (audioSessionId == 0) {
            audioSessionId = soundPlayer.getAudioSessionId();

            audioEffect = createAudioEffect(audioSessionId);
            // setSoundVolume must follow createAudioEffect because it programs the new effect and
            // sets the volume field used just below.
            setSoundVolume(AppSettings.getInstance().getVolume());
            if (audioEffect != null) audioEffect.setEnabled(true);

        } else {
            soundPlayer.setAudioSessionId(audioSessionId);
        }

        soundPlayer.setVolume(volume, volume);

        try {
            soundPlayer.setDataSource(sounds[index]);
        } catch (Exception e) {
            Log.d("+++ PLAYER","except. setDataSource");
        }
        // loops 0 means endless looping through MediaPlayer.
        soundPlayer.setLooping(loops == 0);
        soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer soundPlayer) {

                // Counts plays: loops 5 restarts on the first four completions (4, 3, 2, 1 left)
                // and moves on at the fifth; loops 1 moves on at the first. A looping player with
                // loops 0 does not report completion.
                if (loopsRemaining > 0 && --loopsRemaining > 0) {
                    soundPlayer.seekTo(0);
                    soundPlayer.start();

                }else if (index < sounds.length - 1) {
                    // soundPlaying is cleared so the next item, which has the same priority,
                    // passes the priority check; each queued sound gets the full loop count again.
                    soundPlaying = false;
                    playSoundQueue(sounds, index + 1, priority, loops);
                } else{

                    // End of the queue: sounds of any priority may play again.
                    clearSoundState();

                }

            }
        });
        soundPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Playback starts through SoundManager only once the asynchronous preparation has
                // finished.
                manager.play(soundPlayer);
            }
        });

        try {
            soundPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return true;
    }

    private String formatPrefKey(String topic, String key) {
        // Any orientation other than portrait, including undefined, uses the Landscape keys.
        String orientation = lastOrientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape";
        return orientation + "." + topic + "." + key;
    }

    /**
     * Runs on every start command. With the feature off nothing is started or stopped; otherwise
     * the overlay runs only when the app is licensed and in the background, the user wants it and
     * overlay permission is granted, and is stopped in every other case.
     */
    void refreshBackgroundAlerts() {
        if (!AppFeatures.isFeatureEnabled(this, "gift_background_alerts")) return;

        if (ThemeUtils.isLicensed() && !ThemeUtils.isInForeground() && AppSettings.getInstance().showOverlay && Permissions.canDrawOverlays(RadarApp.getAppContext())) {
            startOverlay();
        } else {
            stopOverlay();
        }
    }

    void startOverlay() {
        // The orientation receiver is registered only when the overlay service is not yet running,
        // which keeps registrations paired with stopOverlay.
        if (OverlayService.isRunning()) return;

        registerReceiver(orientationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        startService(new Intent(this, OverlayService.class));
    }

    void stopOverlay() {
        if (radarOverlay != null) {
            radarOverlay.dismissSafely();
            radarOverlay = null;
        }

        // unregisterReceiver throws when the receiver is not registered, e.g. when the overlay
        // never started; the catch lets stopOverlay run from any state.
        try {
            stopService(new Intent(this, OverlayService.class));
            unregisterReceiver(orientationReceiver);
        } catch (Exception e) {
            // Ignore
        }
    }

    void addOverlayWindow() {
        if (OverlayService.isRunning()) {
            OverlayService.setDragViewId(R.id.overlay_drag_view);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            Bundle bundle = new Bundle();
            bundle.putInt("OVERLAY_X", pref.getInt(formatPrefKey("RadarOverlay", "x"), 0));
            // Position 0,0 when nothing was saved for this orientation; dragListener stores new
            // positions as the window moves.
            bundle.putInt("OVERLAY_Y", pref.getInt(formatPrefKey("RadarOverlay", "y"), 0));
            overlay = OverlayService.getInstance().addWindow(R.layout.overlay_radar, bundle);
            overlay.setDragListener(dragListener);
        }
    }

    /**
     * value is the user volume scale; the soundVolume read here is only logged. With a loudness
     * enhancer the gain is (int)(value * 20) * 100 millibels, e.g. 0.5 gives 1000 mB, that is 10
     * dB; on API 19 and later players stay at full volume either way. Before API 19 the player
     * volume is 0.2 + 0.8 * value, e.g. 0.5 gives 0.6.
     */
    public void setSoundVolume(float value) {
        int volume = AppSettings.getInstance().soundVolume;
        CrashLog.logInt("sound_volume", volume);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (audioEffect instanceof LoudnessEnhancer) {
                LoudnessEnhancer enhancer = (LoudnessEnhancer) audioEffect;
                int b = (int) (value * 20) * 100;
                CrashLog.logInt("LoudnessEnhancer.db", b);

                try {
                    // Failures are logged, not thrown, so playback still starts.
                    enhancer.setTargetGain(b);
                } catch (Exception e) {
                    CrashLog.logException(e);
                }
            }

            this.volume = 1.0f;

        } else {
            this.volume = 0.2f + 0.8f * value;
        }
    }

    /**
     * Prefers a loudness enhancer on API 19 and later; otherwise, on API 18 and later, an
     * equalizer with every band at the top of its level range. Returns null when the device offers
     * neither, and logs the last descriptor looked up.
     */
    private AudioEffect createAudioEffect(int id) {
        AudioEffect effect = null;
        AudioEffect.Descriptor descriptor = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            descriptor = findEffectDescriptor(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER);
            if (descriptor != null) effect = new LoudnessEnhancer(id);
        }

        if (effect == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            descriptor = findEffectDescriptor(AudioEffect.EFFECT_TYPE_EQUALIZER);
            if (descriptor != null) {
                Equalizer equalizer = new Equalizer(0, id);
                // Index 1 of the band level range is its upper bound, in millibels.
                short gain = equalizer.getBandLevelRange()[1];
                for (short band = (short) (equalizer.getNumberOfBands() - 1); band >= 0; --band) {
                    equalizer.setBandLevel(band, gain);
                }
                effect = equalizer;
            }
        }

        CrashLog.logString("audio_effect", (descriptor != null)? descriptor.name : "null");

        return effect;
    }

    /**
     * First descriptor of the given effect type among the effects the device offers, or null.
     */
    private AudioEffect.Descriptor findEffectDescriptor(UUID uuid) {
        for (AudioEffect.Descriptor descriptor : AudioEffect.queryEffects()) {
            if (descriptor.type.equals(uuid)) return descriptor;
        }

        return null;
    }

    /**
     * Only flips the flag; a call with the current value does nothing.
     */
    public static void setAlternateSound(boolean alternative) {
        if (alternative == alternateSoundEnabled) return;
        alternateSoundEnabled = alternative;
    }

    private void registerPhoneStateListener() {
        // Keeps phoneCallActive in step with the call state; when muting on calls is on, ringing
        // and off-hook also drop the current sound's priority hold.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                AppSettings settings = AppSettings.getInstance();

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        phoneCallActive = false;
                        break;

                    case TelephonyManager.CALL_STATE_RINGING: {
                        // Ringing or off hook: Sound muted in playSoundQueue
                        if (settings.muteOnCall)
                            clearSoundState();
                        phoneCallActive = true;
                        break;
                    }

                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        // Ringing or off hook: Sound muted in playSoundQueue
                        if (settings.muteOnCall)
                            clearSoundState();
                        phoneCallActive = true;
                        break;
                    }
                }

                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            try {
                // If listening is refused with a SecurityException, calls are not tracked and
                // phoneCallActive stays false.
                manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException e) { }
        }
    }

    private void unregisterPhoneStateListener() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            try {
                manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (SecurityException e) { }
        }

        phoneStateListener = null;
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        // Held at most once; a failure to create or acquire leaves wakeLock null.
        if (wakeLock != null) return;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            try {
                // A partial wakelock keeps the CPU running with the screen off, without a timeout,
                // until releaseWakeLock.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "radarbot:tracker:wakelock");
                wakeLock.acquire();

            } catch (Exception e) {
                wakeLock = null;
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) { }
            wakeLock = null;
        }
    }

    private boolean tryLockLocationEvent() {
        // Check and set happen under one lock, so exactly one caller wins.
        synchronized (busyLock) {
            if (locationBusy) {
                Log.w(TAG, "Skip location event...");
                return false;
            }

            locationBusy = true;
            return true;
        }
    }

    private void releaseLocationLock() {
        synchronized (busyLock) {
            locationBusy = false;
        }
    }

    /**
     * Signed turn from current to target in (-180, 180]; e.g. current 350 and target 10 give -340,
     * corrected to 20.
     */
    private static double angleDifference(double current, double target) {
        double diff = target - current;
        if (diff > 180.0) diff -= 360.0;
        if (diff <= -180.0) diff += 360.0;
        return diff;
    }

    /**
     * Folds any angle into [0, range): it is first raised to at least range, then lowered; e.g.
     * -10 becomes 710, then 350.
     */
    private static double normalizeAngle(double angle, int range) {
        while (angle < range) {
            angle += range;
        }
        while (angle >= range) {
            angle -= range;
        }
        return angle;
    }

    /**
     * Java % keeps the sign of the dividend, so -20 % 360 is -20; adding 360 gives 340.
     */
    private static int modulo(int dividend, int divisor) {
        int result = dividend % divisor;
        if (result < 0) result += divisor;
        return result;
    }

    private void setGpsStatus(int status) {
        // Broadcasts only on a change, so repeated updates with the same status send nothing.
        if (status != this.gpsStatus) {
            this.gpsStatus = status;

            Intent intent = new Intent("GPSStatusUpdateMessage");
            intent.putExtra("GPSStatusExtra", this.gpsStatus);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public boolean canPlaySound() {
        // A phrase at priority 3 may start when nothing plays or the current sound is below 3; the
        // call-mute rule matches playSoundQueue.
        if (phoneCallActive && AppSettings.getInstance().muteOnCall) return false;
        return !soundPlaying || soundPriority < 3;
    }

    public void markActive() {
        active = false;
    }

    /**
     * Bit 1 marks the voice warning and bit 2 the proximity beep as given for the current radar;
     * cleared when a new radar starts alerting.
     */
    public boolean hasAlertFlag(int flag) { return (flag & this.alertMask) != 0; }

    /**
     * Returns whether the alert for `radar` should be active. A change of radar resets the count
     * and returns false. On the same radar the count rises by one per call until it equals
     * getTicksDetect(). Example with 3 ticks: change, then 1, 2, 3, and alerting starts on the
     * fifth consecutive call.
     */
    public boolean updateDistanceTrend(RadarAlert radar, double distance) {
        if (currentRadar != radar) {
            // Reset matching when detected radar has changed
            this.radarCounter = 0;
            currentRadar = radar;
            // Zero makes the elapsed-time check in requestRadarRoute pass on the next fix.
            lastRouteRequestTime = 0; // Force next request to run
            radarAlerting = false;

        } else {

            // Once the counter reaches the threshold it stays there, so alerting is set again on
            // every call for this radar.
            if (radarCounter == RemoteConfig.EngineConfig.getTicksDetect()) {
                // Reset warning flags when the radar changes
                if (lastRadar != currentRadar) this.alertMask = 0;

                if (currentRadar != null) {
                    radarAlerting = true;
                    lastRadar = currentRadar;
                }

            } else {
                this.radarCounter++;
            }

            // Moving away, with distance growing, adds up; 25 m or more stops alerting. Example:
            // 300, 310, 320 and 326 m add 10, 10 and 6, reaching 26. Any update that is not
            // farther resets the sum; while the driver keeps moving away the sum stays at 25 or
            // more, so the alerting set again above drops at once.
            if (radarAlerting && previousDistance - distance < 0) {

                accumulatedDelta += Math.abs(previousDistance - distance);
                if (accumulatedDelta >= 25) radarAlerting = false;

            } else {
                accumulatedDelta = 0.0;
            }

            previousDistance = distance;
        }

        return radarAlerting;
    }

    void playPhrase(PhraseBuilder phrase) {
        // Voice through TTS unless the alternate sound is on, then the phrase's recorded parts as
        // a queue; both at priority 3 and played once.
        if (!canPlaySound()) return;

        if (!alternateSoundEnabled) {
            playSound(new TtsSound(this, phrase.getText(), ThemeUtils.getTtsLocale(), ThemeUtils.ttsEngineName), 3, 1);

        } else {
            playSoundQueue(phrase.getSounds(), 0, 3, 1);
        }
    }

    boolean playAlertSound(RadarAlert radar) {
        // Returns true when the phrase was started; canPlaySound applies the same rules that
        // playSoundQueue applies at priority 3.
        if (AppSettings.getInstance().voiceWarnings && canPlaySound()) {
            playPhrase(radar.buildPhrase());
            return true;
        }
        return false;
    }

    public void checkRadarAlert(RadarAlert radar, double distance, double range) {
        // Two stages per radar, each given once: within the permanent distance a beep played 5
        // times at priority 3 and a 1.5 s vibration, within the warning range the voice phrase and
        // a 1 s vibration. A bit is set only when its sound starts, so until then each update
        // tries the sound and vibrates again.
        AppSettings settings = AppSettings.getInstance();

        double permanentAlertDistance;
        int permanentWarningDistance = settings.permanentWarningDistance;

        // 0 means a fraction of the warning range from remote config, e.g. a factor of 0.3 and a
        // range of 500 m give 150 m; other values index AppSettings.timeValues.
        if (permanentWarningDistance == 0) {
            permanentAlertDistance = RemoteConfig.EngineConfig.getFactorAvisoPermanente() * range;
        } else {
            permanentAlertDistance = AppSettings.timeValues[permanentWarningDistance];
        }

        // Entering directly inside the permanent distance beeps first; on the next update bit 2 is
        // set, so the else-if below plays the voice phrase while bit 1 is still clear.
        if (distance <= permanentAlertDistance && !hasAlertFlag(2)) {
            if (settings.soundWarnings && playSound(new RawSoundSource(this, R.raw.beep_prox), 3, 5)) {
                this.alertMask |= 2;
            }

            if (settings.vibratorWarning) {
                vibrate(1500);
            }

        } else if (distance <= range && !hasAlertFlag(1)) {
            if (playAlertSound(radar)) {
                this.alertMask |= 1;
            }

            if (settings.vibratorWarning) {
                vibrate(1000);
            }
        }
    }

    public void checkSpeedLimitWarning(RadarAlert radar, float speedInUnits) {
        // Only when the user enabled it, the radar has a limit (0 means none) and the speed in
        // user units is above it.
        if (AppSettings.getInstance().speedWarning && radar.speedLimit != 0 && speedInUnits > radar.speedLimit) {
            if (alertCooldown.tryAcquire(false)) {
                boolean played = playSound(new RawSoundSource(this, R.raw.radar_speed_limit_warning), 2, 2);
                if (played) alertCooldown.markNow();
            }
        }
    }

    /**
     * Replays the cached location through onLocationChanged.
     */
    public void refreshLocation() { pushLastKnownLocation(); }

    public void resumeGps() {
        Log.d("+++ GPS","RESUME GPS");
        gpsPaused = false;

        CrashLog.logBoolean("gps_paused", false);
    }

    public void pauseGps(boolean waitForIdle) {
        // With waitForIdle it spins until the update in progress releases locationBusy, after
        // which updates take the paused path in onLocationChanged. It must not be called with
        // waitForIdle from inside onLocationChanged, where locationBusy cannot clear.
        gpsPaused = true;

        CrashLog.logBoolean("gps_paused", true);

        if (waitForIdle && locationBusy) {
            while (locationBusy);
        }
    }

    public void clearSoundState() {
        // Only marks nothing as playing; players already started are stopped by SoundManager in
        // playSoundQueue or resetPlayback.
        soundPlaying = false;
        soundPriority = 0;
    }

    public void vibrate(int duration) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(duration);
    }

    public Location getLocation() { return location; }
    public int getGpsStatus() { return gpsStatus; }

    public boolean isActive() { return active; }
    public boolean isRecentlyMoving() { return recentlyMoving; }

    public ApiError getAlertsError() { return alertsError; }

    public void resetRadarState() {
        // Forgets the current and last radar and the warning bits, so the next radar starts its
        // count and warnings from zero.
        clearSoundState();

        alertMask = 0;
        currentRadar = null;
        lastRadar = null;
        soundPlaying = false;
        soundPriority = 0;
    }

    // Base interval of 1 seconds
    private static final long INTERVAL_MS = 1000;

    /**
     * Created on demand by scheduleInactivityCheck, cleared on cancel or timeout, guarded by
     * positionLock.
     */
    private Timer inactivityTimer;

    public void startTimers() {
        // Every second on the timer thread, once a location exists: mark GPS lost after the remote
        // timeout, speak the lost-GPS phrase once per outage if enabled, then update the moving
        // state and check inactivity. lastLocationMillis is zeroed so no check runs before the
        // first location.
        lastLocationMillis = 0;
        gpsLostAlertArmed = true;

        trackingTimer = new Timer();
        trackingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (lastLocationMillis != 0) {
                    // Measured from the last received location, including those stored while
                    // paused.
                    if (System.currentTimeMillis() - lastLocationMillis > RemoteConfig.LocationConfig.LocationTimeout.getLocationTimeoutMillis()) {
                        setGpsStatus(1);

                        if (gpsLostAlertArmed && AppSettings.getInstance().gpsOffWarning) {
                            gpsLostAlertArmed = false;
                            playPhrase(new PhraseBuilder(GPSTracker.this, ThemeUtils.getTtsLocale()).appendResource(R.string.gps_lost_message));
                        }
                    }

                    updateMovingState();
                    scheduleInactivityCheck();
                }
            }
        }, INTERVAL_MS, INTERVAL_MS);
    }

    void updateMovingState() {
        // Moving: at least 20 km/h
        if (location != null && location.getSpeed() >= 5.55556f) {
            lastMovingTime = lastLocationMillis;
        }

        this.recentlyMoving = System.currentTimeMillis() - lastMovingTime < RECENTLY_MOVING_INTERVAL;
    }

    private long lastMovingTime;

    private void scheduleInactivityCheck() {
        // Stopped: below 20 km/h
        boolean stopped = location == null || location.getSpeed() < 5.55556f;

        // Only in the background and stopped: the app is finished once no location has been
        // processed for autoPowerOffTime hours, and 0 disables this. Already past the timeout
        // finishes at once; otherwise a single timer runs for the full timeout and is cancelled
        // when the app comes to the foreground or the vehicle moves. Updates arriving while
        // stopped do not restart it.
        if (ThemeUtils.isInForeground() || !stopped) {
            cancelInactivityTimer();
            return;
        }

        int autoPowerOffHours = AppSettings.getInstance().autoPowerOffTime; // hours
        if (autoPowerOffHours == 0) return;

        // 3600L and 1000L make the product long, so large hour counts do not overflow int; e.g. 2
        // hours give 7,200,000 ms.
        final long inactivityTimeout = autoPowerOffHours * 3600L * 1000L;

        synchronized (positionLock) {
            if (System.currentTimeMillis() - lastLocationUpdate > inactivityTimeout) {
                onInactivityTimeout();
            } else {
                if (inactivityTimer == null) {
                    inactivityTimer = new Timer();
                    inactivityTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onInactivityTimeout();
                        }
                    }, inactivityTimeout);
                }
            }
        }
    }

    private void cancelInactivityTimer() {
        synchronized (positionLock) {
            if (inactivityTimer != null) {
                inactivityTimer.cancel();
                inactivityTimer = null;
            }
        }
    }

    private void onInactivityTimeout() {
        // Runs on the inactivity timer thread or the tracking timer thread.
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            inactivityTimer = null;
        }

        // Auto-killing the app when appropriate
        RadarApp.getInstance().finishApp();
    }

    public void requestRegionUpdate() {
        // Consumed on the next processed location, which runs filterPois around referenceLocation.
        needsRegionUpdate = true;
    }

    public static String countryCode;
    long lastCountryRequestTime;

    public void requestCountryLookup() {
        // Consumed in onLocationChanged once a previous location exists.
        countryLookupPending = true;
    }

    /**
     * Allows a new reliability query for the next alerted radar.
     */
    public void requestReliabilityCheck() {
        // Called for the first location after start and whenever an alerting stretch ends.
        needsReliabilityCheck = true;
    }

    public void requestAlertsRefresh() {
        // alertsLoading is set here so onLocationChanged does not request again before the fetch
        // answers.
        needsAlertsFetch = true;
        alertsLoading = true;
    }

    // Alerts loading and error states
    boolean alertsLoading;
    private ApiError alertsError;

    /**
     * License check started after the first location. allow records the state and reports true;
     * dontAllow records it with a reason of data * 2 and reports false only when that reason is
     * exactly 1122, and only false shows HackVersionDialogFragment.
     */
    private void startAdLoader() {
        final PairConsumer<AdLoader, Boolean> consumer = new PairConsumer<AdLoader, Boolean>() {
            @Override
            public void accept(AdLoader loader, Boolean result) {
                if (Boolean.FALSE.equals(result)) {
                    AnalyticsEvents.logFirebaseEvent(GPSTracker.this, "lck_2_srv");
                    new HackVersionDialogFragment(loader).showInCurrentActivity();
                }
            }
        };

        final AdLoader loader = new AdLoader(this,
                ThemeUtils.salt,
                "YOUR_LICENSE_PUBLIC_KEY",
                DeviceIdentity.getDeviceId(this),
                new LicenseVerifier());

        loader.setAdListener(new LicenseResultCallback() {
            @Override
            public void allow(int data) {
                int[] results = ThemeUtils.licenseState;
                ThemeUtils.saveLicenseState(results, true, data * 2);
                consumer.accept(loader, true);
            }
            @Override
            public void dontAllow(int data) {
                int[] results = ThemeUtils.licenseState;
                int reason = data * 2;
                ThemeUtils.saveLicenseState(results, reason != 1122, reason);
                consumer.accept(loader, reason != 1122);
            }
            @Override
            public void applicationError(int data) {}
        });
    }

    /**
     * Ignores null, the current country and countries without an index. A new country resets radar
     * state and switches map and database; an existing database is reloaded at once unless
     * gift_free_updates is enabled, otherwise a download starts. A download result other than 4
     * restores the previous country and reloads its database, and every path ends in
     * resetAndReturnToMain.
     */
    void handleCountryChange(String newCountryCode) {
        final String prevCountryCode = AppSettings.getMapCountry();
        if (newCountryCode == null || prevCountryCode.equals(newCountryCode)) return;
        if (ThemeUtils.getCountryIndex(newCountryCode) == -1) return; // Country not supported

        resetRadarState();

        // Request new country database
        AppSettings.setMapCountry(newCountryCode);
        RadarDatabase.setCountry(newCountryCode);

        if (!AppFeatures.isFeatureEnabled(this, "gift_free_updates") && RadarDatabase.hasCountryDatabase()) {
            // Reload DB
            RadarDatabase.reload();
            resetAndReturnToMain();

        } else {
            // Start download
            File dbDirectory = new File(ThemeUtils.dbDirectory);
            // The database directory is created first so the download has a place to write.
            if (!dbDirectory.exists()) dbDirectory.mkdirs();

            ThemeUtils.startDownload(new ThemeUtils.DownloadListener() {
                @Override
                public void onResult(int status) {
                    if (status == 4) {
                        ThemeUtils.updateDatabase(GPSTracker.this, new ThemeUtils.DbCallback() {
                            @Override
                            public void onResult(Message msg) { resetAndReturnToMain(); }
                        });
                    } else {
                        // Revert to previous country
                        AppSettings.setMapCountry(prevCountryCode);
                        RadarDatabase.setCountry(prevCountryCode);
                        RadarDatabase.reload();
                        resetAndReturnToMain();
                    }
                }
            }, 12);
        }
    }

    /**
     * Clearing the start position makes the next location act as a first one: new reference,
     * region filter, reliability check and alerts.
     */
    void resetAndReturnToMain() {
        clearStartPosition();
        MainActivity.refreshTabs();
    }

    // ==========================================================================
    // Foreground notification

    public void stopForegroundService() {
        stopForeground(true);
    }

    void restartService() {
        // startForeground must follow startForegroundService, as Android requires of a service
        // started that way.
        ContextCompat.startForegroundService(this, new Intent(this, GPSTracker.class));
        startForegroundNotification();
    }

    public void updateForegroundState() {
        // The notification is dropped only when the app is visible and no wakelock is available;
        // otherwise it is shown.
        if (!RadarApp.isInBackground() && !RemoteConfig.WakelockConfig.isWakelockAvailable()) {
            stopForegroundService();
        } else {
            startForegroundNotification();
        }
    }

    private void startForegroundNotification() {
        // Tapping opens the app's launch activity, or MainActivity when there is none; swiping it
        // away and the stop button send broadcasts to NotificationActionReceiver. The fixed id
        // 1000 makes repeated calls update the same notification.
        final String notificationTitle = getString(R.string.notification_title);
        final String notificationText = getString(R.string.notification_text);
        Intent intentMain;
        PackageManager manager = getPackageManager();
        intentMain = manager.getLaunchIntentForPackage("com.bridemex.radarbot");
        if (intentMain != null) {
            // setPackage(null) clears the package on the launch intent; its component stays set.
            intentMain.setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
            intentMain = new Intent(this, MainActivity.class);
        }
        PendingIntent intent = PendingIntent.getActivity(this, 0, intentMain, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder nBuilder = NotificationHelper.createNotificationBuilder(this);
        nBuilder.setOngoing(true);
        nBuilder.setContentTitle(notificationTitle);
        nBuilder.setContentText(notificationText);
        nBuilder.setContentIntent(intent);


        Intent intentDelete = new Intent("ACTION_NOTIFICATION_DELETED", null, this, NotificationActionReceiver.class);
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(getApplicationContext(), 0, intentDelete, PendingIntent.FLAG_IMMUTABLE);
        nBuilder.setDeleteIntent(pendingIntentDelete);
        nBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        Intent intentStop = new Intent(this, NotificationActionReceiver.class);
        intentStop.setAction("ACTION_GPSTRACKER_STOP");
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, 0, intentStop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_full);
        contentView.setTextViewText(R.id.text, notificationText);

        nBuilder.setContent(contentView);
        contentView.setOnClickPendingIntent(R.id.button_stop, pendingIntentStop);

        startForeground(1000, nBuilder.build());

        CrashLog.CrashlyticsLog.log("GPSTracker", "startForeground");
    }

    // ==========================================================================
    // MyWay processing

    // Request route by user local list of pois
    public synchronized void requestRadarRoute(ArrayList<RadarAlert> radarList) {
        // Synchronized; at most one request is outstanding, and requests are spaced by the remote
        // interval, which lastRouteRequestTime 0, set on a radar change, lets the next update
        // pass. Only POIs beyond the minimum check distance are sent, and nothing is sent when
        // none qualify, when the newest buffered location is less accurate than the remote limit,
        // or when it has no bearing.
        String url;

        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastRouteRequestTime;

        // The pending flag keeps radarCompareList unchanged while a response is outstanding,
        // because the response is matched to this list by position.
        if (routeRequestPending || elapsed < RemoteConfig.EngineConfig.MyWayTimeouts.getMywayTimeBetweenCheckMillis()) {
            return;
        }

        if (radarCompareList == null) {
            radarCompareList = new ArrayList<>();
        } else {
            radarCompareList.clear();
        }

        for (RadarAlert alert : radarList) {
            // Only POIs farther than the minimum check distance
            if (alert.distance > RemoteConfig.EngineConfig.getMywayMinDistanceCheck()) radarCompareList.add(alert);
        }

        // Returns before routeRequestPending is set, so the next update may try again.
        if (radarCompareList.size() == 0) return;

        int accuracy = (int) recentLocations[0].getAccuracy();
        if (accuracy > RemoteConfig.EngineConfig.getMinAccuracyToDiscardService() || !recentLocations[0].hasBearing()) return;

        routeRequestPending = true;
        lastRouteRequestTime = currentTime;

        url = buildRouteUrl(radarCompareList);

        AnalyticsEvents.logFirebaseEvent(this, "start_rt_" + RemoteConfig.getEngineRouting());
        requestRoute(url);
    }

    private void requestRoute(String url) {
        // The reply holds 4 integers per sent POI, in radarCompareList order, and -1 marks a
        // missing value. A route distance above twice the direct one mutes the POI and counts a
        // wrong-way hit, e.g. 800 m direct and 1700 m by road; otherwise it is unmuted. With
        // road-name discard on and flag bit 2 clear, a present d1s0 with d1s1 equal to 0 marks it
        // fired.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resObject = new JSONObject(response);
                    String code = resObject.getString("code");

                    String eventName = "end_rt_" + RemoteConfig.getEngineRouting();
                    AnalyticsEvents.logFirebaseEvent(getApplicationContext(), eventName);

                    if (code.compareTo("ok") == 0) {
                        AnalyticsEvents.logFirebaseEvent(getApplicationContext(), eventName + "_ok");
                        JSONArray resDistances = resObject.getJSONArray("d");
                        int index = 0;
                        // Positions rely on radarCompareList staying unchanged since the request,
                        // which routeRequestPending ensures; POIs with flag bit 1 skip their four
                        // values unread.
                        for(RadarAlert r: radarCompareList){
                            if ((r.flags & 1) != 0) {
                                index++;
                                continue;
                            }
                            int d0s0 = resDistances.getInt(index * 4);
                            resDistances.getInt(index * 4 + 1);
                            int d1s0 = resDistances.getInt(index * 4 + 2);
                            int d1s1 = resDistances.getInt(index * 4 + 3);

                            // Camera reverse filter
                            if ((d0s0 != -1 && d0s0 > r.distance * 2.0) || (d1s0 != -1 && d1s0 > r.distance * 2.0)) {
                                // Route distance exceeds twice the direct distance: not on our way
                                r.muted = true;
                                r.wrongWayCount++;
                            } else {
                                // On our way: clear mute
                                r.wrongWayCount = 0;
                                r.muted = false;
                            }

                            if ((r.flags & 2) == 0 && RemoteConfig.EngineConfig.isDiscardByRoadName()) {
                                if (d1s0 != -1 && d1s1 == 0) {
                                    r.fired = true;
                                } else {
                                    r.fired = false;
                                }
                            }

                            index++;
                        }

                    } else {
                        // A code other than ok, or any parse error below, clears fired on all
                        // compared POIs; mute state stays as it was.
                        resetRadarCompare();

                        AnalyticsEvents.logFirebaseEvent(getApplicationContext(), eventName + "_ko");
                    }

                    routeRequestCount++;

                } catch (Exception e) {
                    resetRadarCompare();
                }

                // Cleared on every listener path, and in the error listener too, so a later update
                // can send a new request.
                routeRequestPending = false;
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                resetRadarCompare();
                routeRequestPending = false;
            }
        };

        Request<String> request = new StringRequest(Request.Method.GET, url, listener, errorListener) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };
        // 5000 ms timeout, one retry, and a backoff multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        RadarApp.getInstance().addToRequestQueue(request);
    }

    private void resetRadarCompare() {
        // Only fired is reset; muted and wrongWayCount keep their values.
        Log.d("RESET","->-> RESET ROAD COMPARE <-<-");
        for (RadarAlert r : radarCompareList) r.fired = false;
    }

    private String buildRouteUrl(ArrayList<RadarAlert> alerts) {
        // dest lists lat,lon of each POI; point, accuracy and heading list the buffered locations
        // newest first, with -1 for a missing accuracy or bearing, up to the first empty slot.
        // With two locations and one POI the query looks like
        // point=a,b,c,d&accuracy=5,8&heading=90,-1&dest=e,f; current_point=0 names the first
        // point, the newest location.
        String engine = "&engine=" + RemoteConfig.getEngineRouting();

        StringBuilder destinations = new StringBuilder();
        boolean firstDestination = true;
        for (RadarAlert alert : alerts) {
            if (!firstDestination) destinations.append(',');
            destinations.append(alert.location.getLatitude()).append(',').append(alert.location.getLongitude());
            firstDestination = false;
        }

        StringBuilder points = new StringBuilder();
        StringBuilder accuracies = new StringBuilder();
        StringBuilder headings = new StringBuilder();
        boolean firstPoint = true;
        for (int i = 0; i < LOCATIONS_NEEDED && recentLocations[i] != null; i++) {
            if (!firstPoint) {
                points.append(',');
                accuracies.append(',');
                headings.append(',');
            }
            points.append(recentLocations[i].getLatitude()).append(',').append(recentLocations[i].getLongitude());
            if (recentLocations[i].hasAccuracy()) accuracies.append((int) recentLocations[i].getAccuracy());
            else accuracies.append("-1");

            if (recentLocations[i].hasBearing()) headings.append((int) recentLocations[i].getBearing());
            else headings.append("-1");
            firstPoint = false;
        }

        // Constants.ROUTING_URL_OVERRIDE is used when set; otherwise the endpoint comes from
        // remote config.
        String baseUrl = Constants.ROUTING_URL_OVERRIDE;
        if (baseUrl == null) {
            baseUrl = RemoteConfig.EndpointConfig.getWsRoutingEndpoint() + "/ws_radardist.php";
        }

        String params = "?point=" + points + "&accuracy=" + accuracies + "&heading="
                + headings + "&dest=" + destinations + engine;
        return baseUrl + params + "&current_point=0";
    }
}
