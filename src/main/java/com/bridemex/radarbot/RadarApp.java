/*
 * Application subclass that sets up app-wide services in onCreate, exposes static access to its
 * single instance and follows the process lifecycle to know whether the app is in foreground. It
 * owns the binding to the GPSTracker service: startGps binds with a pending flag that the
 * connection callback consumes to start tracking, and stopGps stops and unbinds. Going to
 * background runs updateServices and both transitions send a local broadcast. An
 * uncaught-exception handler stops GPS before handing the crash to the previously installed
 * handler. It also lazily builds a request queue and a themed context and resolves resource ids by
 * name.
 */
package com.bridemex.radarbot;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import com.bridemex.radarbot.rating.AppRating;
import com.bridemex.radarbot.sound.SoundManager;

import common.kit.billing.BillingStore;

import java.util.Map;

public class RadarApp extends MultiDexApplication implements Thread.UncaughtExceptionHandler,
        LifecycleObserver {

    /**
     * Starts true until the first process ON_RESUME; written only by the lifecycle callbacks
     * below.
     */
    static boolean inBackground = true;
    /**
     * Assigned in onCreate; the static accessors dereference it, so they must not run before
     * Application.onCreate.
     */
    private static RadarApp instance;
    private static ContextThemeWrapper themedContext;

    private RequestQueue requestQueue;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private GPSTracker gpsTracker = null;
    private boolean serviceBound = false;
    /**
     * Set while a bind started by startGps is in flight, so the requested start is not lost while
     * binding is asynchronous.
     */
    private boolean startTrackingPending = false;

    // Gestion del servicio GPS
    private final ServiceConnection gpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is assumed to be a GPSTracker.GPSTrackerBinder; any other binder type
            // would throw here.
            gpsTracker = ((GPSTracker.GPSTrackerBinder) service).getService();
            // The observer lets the app detach from the service lifecycle once it reaches
            // destroyed.
            gpsTracker.getLifecycle().addObserver(gpsLifecycleObserver);
            serviceBound = true;
            if (startTrackingPending) {
                startTrackingPending = false;
                gpsTracker.restartService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies, not on unbind; clearing all state makes the
            // next startGps bind again.
            gpsTracker = null;
            serviceBound = false;
            startTrackingPending = false;
        }
    };

    // Metodos estaticos para acceso directo
    public static boolean hasLocationPermission() {
        // Either fine or coarse location permission is enough for this check to return true.
        return (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static RadarApp getInstance() {
        return instance;
    }

    /**
     * Built once and wraps the application context with AppTheme, for inflating themed views where
     * no activity is at hand.
     */
    public static Context getThemedContext() {
        if (themedContext == null) {
            themedContext = new ContextThemeWrapper(instance.getApplicationContext(), R.style.AppTheme);
        }
        return themedContext;
    }

    public static boolean isInBackground() {
        return inBackground;
    }


    /**
     * With background GPS disabled the service is stopped; otherwise a running tracker refreshes
     * its background alerts when the current activity carries the checked flag.
     */
    private void updateServices() {
        BaseActivity current = BaseActivity.getCurrent();
        AppSettings settings = AppSettings.getInstance();
        if (!settings.backgroundGps) {
            stopGps();
        } else if (GPSTracker.instance != null) {
            if (current != null) {
                if (current.hasFlag(121)) {
                    GPSTracker.instance.refreshBackgroundAlerts();
                }
            }
        }

        // El actualizador de fondo se indica en el ultimo activity
        if (current != null) {
            if (current.hasFlag(112)) {
                ThemeUtils.startBackgroundCheck(current);
            }
        }
    }

    /**
     * Called when returning to foreground, so an overlay the tracker shows is removed.
     */
    private void stopTrackerOverlay() {
        GPSTracker tracker = GPSTracker.instance;
        if (tracker != null) {
            tracker.stopOverlay();
        }
    }

    public boolean isRtl() {
        return getResources().getBoolean(R.bool.is_rtl);
    }

    /**
     * Only ON_DESTROY does anything; it removes this observer from the service lifecycle.
     */
    private final LifecycleObserver gpsLifecycleObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            Log.d("SERVICE", "onDestroy()");
            if (gpsTracker != null)
                gpsTracker.getLifecycle().removeObserver(gpsLifecycleObserver);
        }
    };

    public boolean isGpsActive() {
        // Counts as active only once the service lifecycle has reached at least STARTED.
        return serviceBound && gpsTracker.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * When already bound the service is restarted directly; otherwise the restart waits for
     * onServiceConnected.
     */
    public void startGps() {
        if (serviceBound) {
            gpsTracker.restartService();
        } else {
            startTrackingPending = true;
            Intent i = new Intent(this, GPSTracker.class);
            bindService(i, gpsConnection, BIND_AUTO_CREATE);
        }
    }

    public void stopGps() {
        if (serviceBound) {
            // stopService is skipped once the service lifecycle is already destroyed.
            if (gpsTracker.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                stopService(new Intent(this, GPSTracker.class));
            }
            unbindService(gpsConnection);
            // unbindService does not call onServiceDisconnected, so the bound flag is cleared
            // here.
            serviceBound = false;
        } else if (startTrackingPending) {
            // The bind has not completed yet: it is dropped, so no restart follows on connection.
            startTrackingPending = false;
            unbindService(gpsConnection);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onAppBackground() {
        // app moved to background
        inBackground = true;

        // The process ON_PAUSE fires once no activity is resumed, so services are adjusted for
        // running in background.
        updateServices();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.renroren.app.PauseAppMessage"));
        CrashLog.logBoolean("background", true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onAppForeground() {
        // app moved to foreground
        inBackground = false;
        stopTrackerOverlay();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.renroren.app.ResumeAppMessage"));
        CrashLog.logBoolean("background", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before instance is set, so it uses only this and not the static accessors.
        initAppsFlyer();
        // Must precede NightModeManager.getInstance below, whose constructor calls getAppContext.
        instance = this;
        SoundManager.getInstance(this).setHoldAudio(true);

        // The previous handler is kept so uncaughtException can pass the crash on to it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Fabric.with(this, new Crashlytics());

        // Forces the singleton to exist at startup so the saved night mode is applied and
        // lifecycle observation begins.
        NightModeManager.getInstance();
        AppRating.initialize(this);
        BillingStore.init(this);

        CrashLog.logString("device.manufacturer", Build.MANUFACTURER);
        CrashLog.logString("device.model", Build.MODEL);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Stops the GPS service before the crash is handed on and the process ends.
        stopGps();

        if (defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(thread, ex);
        } else {
            // Without a previous handler the process exits with status -1.
            System.exit(-1);
        }
    }

    public void initAppsFlyer() {
        AppsFlyerLib.getInstance().setAppInviteOneLink("YOUR_ONELINK_ID");
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };
        AppsFlyerLib.getInstance().init(getString(R.string.AF_DEV_KEY), conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Created once with the application context so the queue outlives any activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public void finishApp() {
        BaseActivity current = BaseActivity.getCurrent();
        if (current != null && !current.isFinishing()) {
            // Finishes the current activity and those below it in the task with the same affinity,
            // unless it is already finishing.
            ActivityCompat.finishAffinity(current);
        }

        stopGps();
    }

    public int getResourceId(String name, String resourceType) {
        // A null name returns 0, the same value getIdentifier gives for a name that is not found.
        if (name == null) return 0;

        return getResources().getIdentifier(name, resourceType, getPackageName());
    }

    public int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public void addToRequestQueue(Request<?> request) {
        getRequestQueue().add(request);
    }
}
