/*
 * Lazily created singleton around Firebase Remote Config. Construction sets in-app defaults from
 * an XML resource and starts a fetch with a 60-second cache expiration, activating the fetched
 * values only on success. The typed getters memoize the first value read for each key in a map, so
 * a key read before activation keeps its default value for the life of this instance even after
 * new values are activated. Nested static classes group the named keys by feature and all go
 * through getDefault(); some turn seconds into milliseconds or map a 1-based index to a string
 * resource.
 */
package com.bridemex.radarbot;

import android.graphics.Color;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RemoteConfig {

    /**
     * volatile so that double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile RemoteConfig instance;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Maps each key to the boxed value of its first read; a key must always be read through the
     * same getter type, since the cached box is cast to that getter's type.
     */
    private Map<String, Object> cache = new HashMap<>();

    private RemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are in place before any fetch, so reads made before activation return them
        // rather than empty values.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Firebase takes this expiration in seconds.
        long cacheExpiration = 60;
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation changes what remoteConfig returns for keys not yet cached here;
                    // keys already cached keep their earlier value.
                    remoteConfig.activate();
                }
            }
        });
    }

    /**
     * Ambos, getDefault y getInstance, retornan la misma instancia de RemoteConfig.
     */

    public static RemoteConfig getDefault() {
        return getInstance();
    }

    public static RemoteConfig getInstance() {
        if (instance==null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from creating two instances; the lock object is the Firebase class, not this
            // one.
            synchronized (FirebaseRemoteConfig.class) {
                if (instance==null) {
                    instance = new RemoteConfig();
                }
            }
        }

        return instance;
    }

    public boolean getBoolean(String key) {
        // Example: the first getBoolean("use_wakelock") asks Firebase and stores the Boolean;
        // every later call for that key returns the stored value.
        Boolean value = (Boolean)cache.get(key);
        if (value == null) {
            value = remoteConfig.getBoolean(key);
            cache.put(key, value);
        }

        return value;
    }

    public long getLong(String key) {
        Long value = (Long)cache.get(key);
        if (value == null) {
            value = remoteConfig.getLong(key);
            cache.put(key, value);
        }

        return value;
    }

    public String getString(String key) {
        String value = (String)cache.get(key);
        if (value == null) {
            value = remoteConfig.getString(key);
            cache.put(key, value);
        }

        return value;
    }

    public double getDouble(String key) {
        Double value = (Double)cache.get(key);
        if (value == null) {
            value = remoteConfig.getDouble(key);
            cache.put(key, value);
        }

        return value;
    }

    public float getFloat(String key) {
        // Goes through getDouble, so a key read as float shares the same cached Double as one read
        // as double.
        return (float)getDouble(key);
    }

    public static final class WakelockConfig {
        public static boolean useWakelock() {
            return RemoteConfig.getDefault().getBoolean("use_wakelock");
        }

        public static boolean isWakelockAvailable() {
            // Returns true without consulting remote config.
            return true;
        }
    }

    public static final class LocationConfig {
        private static long getLocationTimeout() {
            return RemoteConfig.getDefault().getLong("location_timeout");
        }

        public static long getMinTimeBetweenUpdates() {
            return RemoteConfig.getDefault().getLong("min_time_bw_updates");
        }

        public static float getMinDistanceChange() {
            return (float) RemoteConfig.getDefault().getDouble("min_distance_change_for_updates");
        }

        public static boolean forceHighAccuracy() {
            return RemoteConfig.getDefault().getBoolean("force_high_accuracy");
        }

        public static class LocationTimeout {
            public static long getLocationTimeoutMillis() {
                // Remote value is in seconds, e.g. 30 becomes 30000 ms.
                return TimeUnit.SECONDS.toMillis(RemoteConfig.LocationConfig.getLocationTimeout());
            }
        }

        public static long getTimeBetweenUpdates() {
            return RemoteConfig.getDefault().getLong("time_bw_updates");
        }
    }

    public static final class EngineConfig {
        public static boolean isDiscardRadarsByDirection() {
            return RemoteConfig.getDefault().getBoolean("engine_radarbot_discard_radars_by_direction");
        }

        public static boolean isDiscardByRoadName() {
            return RemoteConfig.getDefault().getBoolean("engine_radarbot_discard_by_roadname");
        }

        public static float getFov() {
            return (float) RemoteConfig.getDefault().getDouble("engine_radarbot_fov");
        }

        public static long getMinAccuracyToDiscardService() {
            return RemoteConfig.getDefault().getLong("engine_radarbot_min_accuracy_to_discard_service");
        }

        public static long getTicksDetect() {
            return RemoteConfig.getDefault().getLong("engine_radarbot_ticks_detect");
        }

        public static float getFactorAvisoPermanente() {
            return (float) RemoteConfig.getDefault().getDouble("engine_radarbot_factor_aviso_permanente");
        }

        public static long getWrongWayLimit() {
            return RemoteConfig.getDefault().getLong("engine_radarbot_counter_wrongway_limit");
        }

        public static double getMywayFactorDistanceWarning() {
            return RemoteConfig.getDefault().getDouble("myway_factor_distance_warning");
        }

        public static float getMywayMinDistanceCheck() {
            return (float) RemoteConfig.getDefault().getDouble("myway_min_distance_check");
        }

        public static final class MyWayTimeouts {
            public static long getMywayTimeBetweenCheckMillis() {
                // Remote value is in seconds, e.g. 5 becomes 5000 ms.
                return TimeUnit.SECONDS.toMillis(RemoteConfig.EngineConfig.getMywayTimeBetweenCheck());
            }
        }

        private static long getMywayTimeBetweenCheck() {
            return RemoteConfig.getDefault().getLong("myway_time_between_check");
        }
    }

    public static final class MapZoomConfig {
        public static float getDistToZoomMap() {
            return RemoteConfig.getDefault().getFloat("dist_to_zoom_map");
        }

        public static float getMapInitialZoom() {
            return RemoteConfig.getDefault().getFloat("map_initial_zoom");
        }

        public static float getMapNavigationZoom() {
            return RemoteConfig.getDefault().getFloat("map_navigation_zoom");
        }

        public static float getMapNearZoom() {
            return RemoteConfig.getDefault().getFloat("map_near_zoom");
        }

        public static float getMaxRadio2dVisible() {
            return RemoteConfig.getDefault().getFloat("max_radio_2d_visible");
        }

        public static float getMaxRadioRaVisible() {
            return RemoteConfig.getDefault().getFloat("max_radio_ra_visible");
        }

    }

    public static final class EndpointConfig {

        public static String getWsRoutingEndpoint() {
            return RemoteConfig.getDefault().getString("endpoint_ws_routing");
        }

        public static String getWsRadarbotEndpoint() {
            return RemoteConfig.getDefault().getString("endpoint_ws_radarbot");
        }

    }

    public static final class BannerConfig {

        public static boolean useInterstitialGoogleIa() {
            return RemoteConfig.getDefault().getBoolean("use_interstitial_google_ia");
        }

        public static String getBannerType() {
            return RemoteConfig.getDefault().getString("banner_type");
        }

        public static String getBannerPosition() {
            return RemoteConfig.getDefault().getString("banner_position");
        }

        public static boolean shouldShowInterstitialFirstUse() {
            return RemoteConfig.getDefault().getBoolean("show_interstitial_first_use");
        }

        public static boolean shouldShowFinishTripAlert() {
            return RemoteConfig.getDefault().getBoolean("show_finishtrip_gopro_alert");
        }

    }

    public static final class GetProText {

        private static final int[] proMessages = {
                R.string.get_pro_message,
                R.string.get_pro_message_v2,
                R.string.get_pro_message_v3,
                R.string.get_pro_message_v4,
        };

        private static final int[] proButtons = {
                R.string.get_pro,
                R.string.get_pro_gopro,
                R.string.get_pro_gopro_v2,
        };

        public static String getProButtonText() {
            RemoteConfig remoteConfig = RemoteConfig.getDefault();
            int value = (int)remoteConfig.getLong("get_pro_button_n");
            // Remote value is 1-based and must be 1 to 3, e.g. 2 selects get_pro_gopro.
            return RadarApp.getAppContext().getString(proButtons[value-1]);
        }

        public static String getProMessageText() {
            RemoteConfig remoteConfig = RemoteConfig.getDefault();
            int value = (int)remoteConfig.getLong("get_pro_message_n");
            // Remote value is 1-based and must be 1 to 4, e.g. 4 selects get_pro_message_v4.
            return RadarApp.getAppContext().getString(proMessages[value-1]);
        }

        public static int getNeutralButtonColor() {
            // Color.parseColor needs a "#RRGGBB" or "#AARRGGBB" string (or a named colour) and
            // throws IllegalArgumentException otherwise.
            return Color.parseColor(RemoteConfig.getDefault().getString("get_pro_neutral_button_color"));
        }

        public static int getPositiveButtonColor() {
            return Color.parseColor(RemoteConfig.getDefault().getString("get_pro_positive_button_color"));
        }

    }

    public static final class MailText {

        private static final int[] mailSubjects = {
                R.string.mail_subj,
                R.string.mail_subj_v2,
                R.string.mail_subj_v3,
        };

        private static final int[] mailBodies = {
                R.string.mail_body,
                R.string.mail_body_v2,
                R.string.mail_body_v3,
        };

        public static String getMailSubject() {
            RemoteConfig remoteConfig = RemoteConfig.getDefault();
            int value = (int)remoteConfig.getLong("mail_title_n");
            // Remote value is 1-based and must be 1 to 3, e.g. 1 selects mail_subj.
            return RadarApp.getAppContext().getString(mailSubjects[value-1]);
        }

        public static String getMailBody() {
            RemoteConfig remoteConfig = RemoteConfig.getDefault();
            int value = (int)remoteConfig.getLong("mail_text_n");
            // Remote value is 1-based and must be 1 to 3, e.g. 3 selects mail_body_v3.
            return RadarApp.getAppContext().getString(mailBodies[value-1]);
        }

    }

    public static String getEngineRouting() {
        return getDefault().getString("engine_routing");
    }

    public static boolean isShutdownAppOnDisconnectBt() {
        return getDefault().getBoolean("shutdown_app_on_disconnect_bt");
    }

    public static String getBtAutoConnect() {
        return getDefault().getString("bt_auto_connect");
    }

    public static boolean isShowTutorialStart() {
        return getDefault().getBoolean("show_tutorial_start");
    }

    public static long getAlertRefreshIntervalMillis() {
        // Remote value is in seconds, e.g. 15 gives 15000 ms.
        return getDefault().getLong("interval_refresh_alerts") * 1000;
    }

    public static boolean isHideLockedOptions() {
        return getDefault().getBoolean("hide_locked_options");
    }

    public static String getGiftPolicy() {
        return getDefault().getString("gift_policy");
    }

    public static String getConsentMode() {
        return getDefault().getString("consent_mode");
    }

    public static boolean isUseRoutingDiscardRadars() {
        return getDefault().getBoolean("use_routing_discard_radars");
    }

    public static boolean isWillChurn() {
        return getDefault().getBoolean("will_churn");
    }

}
