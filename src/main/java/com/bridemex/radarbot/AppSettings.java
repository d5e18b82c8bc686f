/*
 * Holds the app's user settings as a lazily created singleton whose public fields mirror values in
 * the "settings_radar" preferences file. loadSettings copies stored values into the fields,
 * falling back to defaults, and saveSettings writes the fields back and then sends a local
 * "SettingsSavedMessage" broadcast; both end by calling onSettingsChanged. A stored version number
 * guards the stored layout: on a mismatch every stored value is cleared before loading. Per-speed
 * radar filters are kept as SparseBooleanArrays serialized to strings, and isRadarEnabled combines
 * them with the per-type flags. Static helpers also persist string lists, used for the paired
 * Bluetooth device names and addresses.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarType;

import java.util.ArrayList;
import java.util.List;

public class AppSettings {
    public static int[] distanceValues;
    public static int[] timeValues;
    /**
     * speedValues is indexed by speedWarningIndex in getSpeedWarningValue.
     */
    public static int[] speedValues;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppSettings instance;

    private Context context;

    public boolean muteOnCall;
    public boolean speedWarning;
    public int speedWarningIndex;
    public boolean fixedSpeedWarning;

    public int representationSystem;
    /**
     * Indexed by RadarType.radarId, so every radarId must be below 12; entry 0 is forced to false
     * on every load.
     */
    public boolean[] typeEnabled = new boolean[12];
    public SparseBooleanArray fixedRadarFilters = new SparseBooleanArray();                 // key: speed level, value: enabled
    /**
     * Same speed-keyed layout as fixedRadarFilters; speeds with no stored value default to enabled
     * only for speed 0, while fixed radars default to enabled at every speed.
     */
    public SparseBooleanArray camouflagedRadarFilters = new SparseBooleanArray();
    public boolean showMap;
    public int nightMode;
    public int nightModeColor;
    public boolean showTraffic;
    public boolean countryChangeAuto;
    public boolean backgroundGps;
    public boolean updateAuto;
    public int autoPowerOffTime;
    public boolean usePhoneSpeaker;
    public boolean handsfree;
    public int screenMode;
    public boolean radarsMyWay;
    public int initialWarningDistance;
    public int permanentWarningDistance;
    public boolean voiceWarnings;
    public boolean soundWarnings;
    public boolean vibratorWarning;
    public boolean gpsOffWarning;
    public int soundVolume;
    public boolean showTrafficCameras;
    public boolean showOverlay;

    /**
     * Builds the instance with the application context on the first call, and that construction
     * also loads every setting from storage.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(RadarApp.getAppContext());
        }
        return instance;
    }

    private AppSettings(Context context) {
        this.context = context;
        // RadarDatabase.getInstance() runs before loadSettings, which reads
        // RadarDatabase.radarTypes and, through initFilters, RadarDatabase.speedLevels.
        RadarDatabase.getInstance();
        loadSettings();
    }

    /**
     * Parses the string written by saveBooleanArray: entries are split on ';' and each is
     * "speed,flag" with a one-character flag. For "50,1;80,0" the key is the text up to two
     * characters from the end ("50", "80") and the flag is the last character, giving {50: true,
     * 80: false}. Returns defval when the key is absent.
     */
    private SparseBooleanArray loadBooleanArray(SharedPreferences prefs, String key,
                                                SparseBooleanArray defval) {
        SparseBooleanArray array = null;
        String value = prefs.getString(key, null);
        if (value != null) {
            String[] values = value.split(";");
            array = new SparseBooleanArray(values.length);
            for (String str : values) {
                int index = Integer.valueOf(str.substring(0, str.length() - 2));
                boolean enabled = str.charAt(str.length() - 1) == '1';
                array.put(index, enabled);
            }
        }
        return array == null ? defval : array;
    }

    public static String getMapCountry() {
        return getPreferences(RadarApp.getAppContext()).getString("m_sMapCountry", null);
    }

    public static void setMapCountry(String country) {
        getPreferences(RadarApp.getAppContext()).edit().putString("m_sMapCountry", country).apply();
    }

    /**
     * Reads storage directly, so it gives the last saved value rather than the current updateAuto
     * field.
     */
    public static boolean isUpdateAuto() {
        return getPreferences(RadarApp.getAppContext()).getBoolean("m_bUpdateAuto", true);
    }

    /**
     * May first wipe storage, then fills every field. Int settings read through getIntOrDefault,
     * so a stored -1 also yields the default.
     */
    public synchronized void loadSettings() {
        // Stored settings are cleared when their version differs from the current one.
        String versionKey = "AppSettingsVersionKey";
        int versionValue = 8;

        SharedPreferences prefs = getPreferences(context);
        // A missing key reads as -1, so a first run also takes this branch; resetSettings(false)
        // clears without reloading because the fields are filled below anyway.
        if (prefs.getInt(versionKey, -1) != versionValue) {
            resetSettings(false);
            prefs.edit().putInt(versionKey, versionValue).apply();
        }

        // Always true after a load; the stored m_bBackgroundGPS value is not read.
        backgroundGps = true;
        showMap = prefs.getBoolean("m_bShowMap", true);
        representationSystem = getIntOrDefault(prefs, "m_iRepresentationSystem", 0);
        screenMode = getIntOrDefault(prefs, "m_iScreenMode", 0);
        nightMode = prefs.getInt("m_iNightMode", 0);
        radarsMyWay = prefs.getBoolean("m_bRadarsMyWay", true);

        voiceWarnings = prefs.getBoolean("m_bAvisosVoz", true);
        soundWarnings = prefs.getBoolean("m_bAvisosSonoros", true);
        vibratorWarning = prefs.getBoolean("m_bAvisoVibrador", false);
        initialWarningDistance = getIntOrDefault(prefs, "m_iDistAvisoInicial", 0);
        permanentWarningDistance = getIntOrDefault(prefs, "m_iDistAvisoPermanente", 0);
        speedWarning = prefs.getBoolean("m_bAvisoSpeed", true);
        muteOnCall = prefs.getBoolean("m_bSilenciarLlamada", true);
        gpsOffWarning = prefs.getBoolean("m_bAvisoGPS_Off", true);

        speedWarningIndex = getIntOrDefault(prefs, "m_iVelocidadAviso", 0);
        fixedSpeedWarning = prefs.getBoolean("m_bAvisoVelocidadFija", false);

        for (RadarType type : RadarDatabase.radarTypes) {
            // Types that ThemeUtils.isLockedRadar reports as locked start disabled when no value
            // is stored.
            boolean enabledByDefault = !ThemeUtils.isLockedRadar(type.radarId);
            typeEnabled[type.radarId] = prefs.getBoolean(preferenceKey(type), enabledByDefault);
        }
        // type 0 is never enabled
        typeEnabled[0] = false;

        // A null default leaves creation of the arrays to initFilters when nothing is stored;
        // initFilters(false) then only adds speed levels missing from the stored data, so user
        // choices are kept.
        fixedRadarFilters = loadBooleanArray(prefs, "m_bFiltersRadarFijo", null);
        camouflagedRadarFilters = loadBooleanArray(prefs, "m_bFiltersRadarCamuflado", null);
        initFilters(false);

        showTrafficCameras = prefs.getBoolean("m_bShowTrafficCameras", true);

        showOverlay = prefs.getBoolean("m_bShowOverlay", false);
        usePhoneSpeaker = prefs.getBoolean("m_usePhoneSpeaker", false);
        handsfree = prefs.getBoolean("m_handsfree", false);
        nightMode = prefs.getInt("m_iNightMode", 0);
        nightModeColor = prefs.getInt("m_iNightModeColor", 0);
        showTraffic = prefs.getBoolean("m_bShowTraffic", false);
        countryChangeAuto = prefs.getBoolean("m_bCountryChangeAuto", true);
        updateAuto = prefs.getBoolean("m_bUpdateAuto", true);
        autoPowerOffTime = prefs.getInt("m_iAutoPowerOffTime", 1);
        soundVolume = prefs.getInt("m_iSoundVolume", 1);

        Log.d("LOAD", "SETTINGS --------------------------");

        onSettingsChanged();
    }

    /**
     * Writes entries in the array's key order as "speed,flag" joined by ';'. For example, {50:
     * true, 80: false} becomes "50,1;80,0", the format loadBooleanArray parses.
     */
    private void saveBooleanArray(SharedPreferences.Editor editor, String key,
                                  SparseBooleanArray array) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            int index = array.keyAt(i);
            boolean filter = array.valueAt(i);
            if (i != 0) {
                value.append(';');
            }
            value.append(index);
            value.append(',');
            value.append(filter ? '1' : '0');
        }

        editor.putString(key, value.toString());
    }

    /**
     * Writes every field through one editor and commits with apply(), so the disk write is
     * asynchronous while readers in this process see the new values at once.
     */
    public synchronized void saveSettings() {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putBoolean("m_bBackgroundGPS", backgroundGps);

        // Rewrites the country already stored, so it is carried over unchanged.
        editor.putString("m_sMapCountry", getMapCountry());
        editor.putBoolean("m_bShowMap", showMap);
        editor.putInt("m_iRepresentationSystem", representationSystem);

        editor.putInt("m_iScreenMode", screenMode);
        editor.putInt("m_iNightMode", nightMode);
        editor.putBoolean("m_bRadarsMyWay", radarsMyWay);

        editor.putBoolean("m_bAvisosVoz", voiceWarnings);
        editor.putBoolean("m_bAvisosSonoros", soundWarnings);
        editor.putBoolean("m_bAvisoVibrador", vibratorWarning);
        editor.putInt("m_iDistAvisoInicial", initialWarningDistance);
        editor.putInt("m_iDistAvisoPermanente", permanentWarningDistance);
        editor.putBoolean("m_bAvisoSpeed", speedWarning);
        editor.putBoolean("m_bSilenciarLlamada", muteOnCall);
        editor.putBoolean("m_bAvisoGPS_Off", gpsOffWarning);

        editor.putInt("m_iVelocidadAviso", speedWarningIndex);
        editor.putBoolean("m_bAvisoVelocidadFija", fixedSpeedWarning);

        // Each value is stored under preferenceKey, built from the type string, while typeEnabled
        // is indexed by radarId.
        for (int i = 0; i < RadarDatabase.radarTypes.size(); i++) {
            RadarType type = RadarDatabase.radarTypes.get(i);
            editor.putBoolean(preferenceKey(type), typeEnabled[type.radarId]);
        }

        saveBooleanArray(editor, "m_bFiltersRadarFijo", fixedRadarFilters);
        saveBooleanArray(editor, "m_bFiltersRadarCamuflado", camouflagedRadarFilters);

        editor.putBoolean("m_bShowTrafficCameras", showTrafficCameras);

        editor.putBoolean("m_bShowOverlay", showOverlay);
        editor.putBoolean("m_usePhoneSpeaker", usePhoneSpeaker);
        editor.putBoolean("m_handsfree", handsfree);
        editor.putInt("m_iNightMode", nightMode);
        editor.putInt("m_iNightModeColor", nightModeColor);
        editor.putBoolean("m_bShowTraffic", showTraffic);
        editor.putBoolean("m_bCountryChangeAuto", countryChangeAuto);
        editor.putBoolean("m_bUpdateAuto", updateAuto);
        editor.putInt("m_iAutoPowerOffTime", autoPowerOffTime);
        editor.putInt("m_iSoundVolume", soundVolume);

        // store the current settings version
        editor.putInt("AppSettingsVersionKey", 8);
        // The version written just above must equal versionValue in loadSettings, or the next load
        // clears all of these values.
        editor.apply();

        // Sent after apply(), so listeners that re-read the preferences see the new values.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SettingsSavedMessage"));

        Log.d("SAVE", "SETTINGS --------------------------");

        onSettingsChanged();
    }

    /**
     * Empty; called as the last step of both loadSettings and saveSettings.
     */
    public void onSettingsChanged() {
    }

    public int getScreenMode() {
        return screenMode;
    }

    /**
     * Treats a stored -1 the same as a missing key and returns defaultValue in both cases.
     */
    private int getIntOrDefault(SharedPreferences prefs, String key, int defaultValue) {
        int result = prefs.getInt(key, defaultValue);
        if (result == -1) {
            result = defaultValue;
        }
        return result;
    }

    public void resetToDefaults() {
        resetSettings(true);
    }

    /**
     * Clears both the "settings_radar" file and the default preferences, keeping only the map
     * country and the PRO_UPGRADE_PREF_KEY flag. Both values are read before the clear and written
     * back afterwards. With reloadSettings false, the fields keep their old values until
     * loadSettings runs.
     */
    public void resetSettings(boolean reloadSettings) {
        String country = getMapCountry();
        boolean isPro = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PRO_UPGRADE_PREF_KEY", false);
        getPreferences(context).edit().clear().apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().putBoolean("PRO_UPGRADE_PREF_KEY", isPro).apply();
        setMapCountry(country);

        if (reloadSettings) {
            loadSettings();
        }
    }

    /**
     * A type is stored under "KEY_" followed by its type field, not its radarId.
     */
    String preferenceKey(RadarType type) {
        return "KEY_" + type.type;
    }

    public boolean isFilterEnabled(RadarAlert radar) {
        return isRadarEnabled(radar.type, radar.speedLimit);
    }

    public boolean isTypeEnabled(int type) {
        return isRadarEnabled(type, 0);
    }

    /**
     * For types 1 and 2, the speed is looked up as a key, and a speed never stored reads as its
     * initFilters default.
     * isFilterEnabled passes the alert's speed limit, and isTypeEnabled passes 0, which reads the
     * speed-0 entry. Other types index typeEnabled directly.
     */
    public boolean isRadarEnabled(int type, int speed) {
        // camouflaged (1) and fixed (2) radars are filtered by speed
        switch (type) {
            case 1:
                return camouflagedRadarFilters.get(speed, speed == 0);
            case 2:
                return fixedRadarFilters.get(speed, true);
            default:
                return typeEnabled[type];
        }
    }

    /**
     * Requires speedValues to be set and speedWarningIndex to lie within it; otherwise the lookup
     * throws.
     */
    public int getSpeedWarningValue() {
        return speedValues[speedWarningIndex];
    }

    /**
     * Private-mode file used by the static helpers and the instance methods.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("settings_radar", Context.MODE_PRIVATE);
    }

    /**
     * Names and addresses are stored as two parallel lists and paired by position; if their
     * lengths differ, an empty list is returned rather than a partial one.
     */
    public static List<BluetoothDevice2> getBluetoothDevices() {
        ArrayList<BluetoothDevice2> result = new ArrayList<>();
        List<String> names = loadStringList(getPreferences(RadarApp.getAppContext()), "bt_devices_name");
        List<String> addresses = loadStringList(getPreferences(RadarApp.getAppContext()), "bt_devices_address");
        if (names.size() == addresses.size()) {
            result.ensureCapacity(names.size());
            for (int i = 0; i < names.size(); i++) {
                result.add(new BluetoothDevice2(names.get(i), addresses.get(i)));
            }
        }

        return result;
    }

    /**
     * Null or empty input removes both stored lists.
     */
    public static void saveBluetoothDevices(List<BluetoothDevice2> devices) {
        if (devices != null && !devices.isEmpty()) {
            ArrayList<String> names = new ArrayList<>(devices.size());
            ArrayList<String> addresses = new ArrayList<>(devices.size());
            for (BluetoothDevice2 dev : devices) {
                names.add(dev.name);
                addresses.add(dev.address);
            }
            saveStringList(getPreferences(RadarApp.getAppContext()), "bt_devices_name", names);
            saveStringList(getPreferences(RadarApp.getAppContext()), "bt_devices_address", addresses);
        } else {
            removeStringList(getPreferences(RadarApp.getAppContext()), "bt_devices_name");
            removeStringList(getPreferences(RadarApp.getAppContext()), "bt_devices_address");
        }
    }

    /**
     * Makes sure both filter arrays exist and hold an entry for every speed in
     * RadarDatabase.speedLevels. With reset true, all entries are dropped first, so every speed
     * goes back to its default; with false, only missing speeds are added. For example, levels {0,
     * 50} give fixed {0: true, 50: true} and camouflaged {0: true, 50: false}.
     */
    private void initFilters(boolean reset) {
        if (fixedRadarFilters == null) {
            fixedRadarFilters = new SparseBooleanArray();
        }
        if (camouflagedRadarFilters == null) {
            camouflagedRadarFilters = new SparseBooleanArray();
        }

        if (reset) {
            fixedRadarFilters.clear();
            camouflagedRadarFilters.clear();
        }

        for (int i = 0; i < RadarDatabase.speedLevels.length; i++) {
            int speed = RadarDatabase.speedLevels[i];
            if (fixedRadarFilters.indexOfKey(speed) < 0) {
                fixedRadarFilters.put(speed, true);
            }
            if (camouflagedRadarFilters.indexOfKey(speed) < 0) {
                camouflagedRadarFilters.put(speed, speed == 0);
            }
        }
    }

    /**
     * Stores the list as tag_length plus entries tag_0, tag_1 and so on. Old entries are removed
     * first so a shorter list leaves no leftovers; a null or empty list only removes.
     */
    public static void saveStringList(SharedPreferences prefs, String tag, List<String> list) {
        removeStringList(prefs, tag);
        if (list != null && !list.isEmpty()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(tag + "_length", list.size());
            int i = 0;
            for (String value : list) {
                editor.putString(tag + "_" + i, value);
                i++;
            }
            editor.apply();
        }
    }

    public static void removeStringList(SharedPreferences prefs, String tag) {
        // The stored length tells how many indexed entries to delete; without it nothing is
        // removed.
        int size = prefs.getInt(tag + "_length", 0);
        if (size != 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(tag + "_length");
            for (int i = size - 1; i >= 0; i--) {
                editor.remove(tag + "_" + i);
            }
            editor.apply();
        }
    }

    /**
     * Always returns a new list, which is empty when tag_length is absent; an entry missing from
     * storage is added as null.
     */
    public static List<String> loadStringList(SharedPreferences prefs, String tag) {
        List<String> list = new ArrayList<>();

        int size = prefs.getInt(tag + "_length", 0);
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                list.add(prefs.getString(tag + "_" + i, null));
            }
        }

        return list;
    }

    /**
     * Maps soundVolume 0 to silence, 1 to half volume and any other value to full volume.
     */
    public float getVolume() {
        switch (soundVolume) {
            case 0:
                return 0f;
            case 1:
                return 0.5f;
            default:
                return 1f;
        }
    }

}
