/*
 * Settings screen that mirrors the AppSettings singleton. refreshFromSettings inflates the XML
 * screen through initSettings and pushes stored values into the widgets through updateSettings.
 * onSharedPreferenceChanged goes the other way: saveSettings copies every widget back into
 * AppSettings, and then a side effect specific to the changed key is applied.
 * onPreferenceTreeClick handles action rows such as database download, country choice, sharing,
 * radar filters and the sound test. Three pieces of shared state tie it to the rest of the app:
 * GPSTracker.instance, the static instance field and pendingRefresh. Through pendingRefresh,
 * refreshes requested while the fragment is not resumed are deferred until markResumed.
 */
package com.bridemex.radarbot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat;
import com.bridemex.radarbot.data.AlertIcons;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarType;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.gopro.GoProActivity;
import com.bridemex.radarbot.sound.RawSoundSource;
import com.bridemex.radarbot.ui.CountryPicker;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import lib.common.ui.ToastMessage;
import lib.common.net.CountryLocator;
import common.util.text.TextFormatter;
import common.web.api.ApiError;
import common.kit.bluetooth.BluetoothHelper;

/**
 * Pausing and resuming goes through markPaused and markResumed rather than only onPause and
 * onResume. The shared preference listener is still attached in onResume and detached in onPause.
 */
public class SettingsFragment extends ProAwarePreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final String tag = SettingsFragment.class.getSimpleName();

    /**
     * Set by markFiltersChanged and consumed in markPaused, where it makes GPSTracker drop its
     * start position once the screen is left.
     */
    private boolean filtersChanged;

    /**
     * Widget references are cached by initSettings and replaced on every rebuild, because
     * setPreferencesFromResource creates new preference objects. updateSettings, saveSettings and
     * the key checks in onSharedPreferenceChanged all dereference them, so initSettings must have
     * run first.
     */
    SwitchPreferenceCompat mapPref, speedExceedPref, gpsLostPref,  limitWarningPref,
            backgroundGpsPref, directionPref, voicePref, soundPref, vibratorPref, trafficCamerasPref,
    silenceCallPref, speakerPref, handsfreePref, overlayPref, trafficPref, countryAutoPref, updateAutoPref;
    ListPreference displaySystemPref, screenModePref,
            alert1Pref, permanentAlertPref, userSpeedLimitPref, nightModePref,
            autoPowerOffPref, soundVolumePref;
    MultiSelectListPreference bluetoothDevicesPref;
    ColorPreferenceCompat nightModeColorPref;
    Preference mapCountryPref, updateDatabasePref, bluetoothEmptyPref;

    /**
     * Country seen by the previous refreshFromSettings call. A difference from the current map
     * country forces the unit-dependent lists and the radar rows to be rebuilt.
     */
    String lastCountry;
    // Refresh flags: 1 = rebuild the preference screen, 2 = reload values from settings
    int pendingRefresh;

    /**
     * Reacts to app feature changes, which can lock or unlock rows. It rebuilds at once when
     * resumed. Otherwise it stores 1, which markResumed later widens to 3, giving a full rebuild
     * plus a value reload.
     */
    private BroadcastReceiver appFeatureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed()) {
                refreshFromSettings(1);
            } else {
                pendingRefresh = 1;
            }
        }
    };

    /**
     * Set in onCreate and cleared in onDestroy, so code outside the fragment's lifetime can check
     * whether a live screen exists.
     */
    static public SettingsFragment instance;

    /**
     * The start position is reset only when a tracker exists. With no tracker, filtersChanged
     * stays true and is applied on a later pause.
     */
    @Override
    public void markPaused() {
        super.markPaused();

        if (filtersChanged && GPSTracker.instance != null) {
            GPSTracker.instance.hasStartPosition = false;
            filtersChanged = false;
        }
    }

    /**
     * Values are reloaded on every resume. For example, a deferred pendingRefresh of 1 becomes 3,
     * which rebuilds the screen and then calls updateSettings(true). The flags are cleared
     * afterwards so the work is not repeated.
     */
    @Override
    public void markResumed() {
        super.markResumed();

        pendingRefresh |= 2;
        refreshFromSettings(pendingRefresh);
        pendingRefresh = 0;
    }

    /**
     * After an upgrade every free radar type is switched on while type 0 is forced off;
     * updateSettings also never gives type 0 a row. The rebuild is deferred through
     * pendingRefresh, and the filter flag makes the tracker recompute on the next pause.
     */
    @Override
    public void onProUpgradeMessage() {
        super.onProUpgradeMessage();

        AppSettings settings = AppSettings.getInstance();
        for (RadarType radarType : RadarDatabase.radarTypes) {
            if (ThemeUtils.isFreeRadar(radarType.radarId)) {
                settings.typeEnabled[radarType.radarId] = true;
            }
        }
        settings.typeEnabled[0] = false;
        pendingRefresh = 1;
        markFiltersChanged();
    }

    /**
     * Replaces the whole preference hierarchy from the XML resource, caches the widgets, and then
     * applies feature locks, which may rekey or hide rows. It does not load values;
     * refreshFromSettings follows it with updateSettings.
     */
    private void initSettings() {
        Log.d(tag, "init_settings()");

        setPreferencesFromResource(R.xml.settings, null);

        backgroundGpsPref = (SwitchPreferenceCompat) findPreference("key_background_gps");
        mapCountryPref = findPreference("key_map_country");
        mapPref = (SwitchPreferenceCompat) findPreference("key_mapa");
        displaySystemPref = (ListPreference) findPreference("key_sistema_visualizacion");
        screenModePref = (ListPreference) findPreference("key_modo_pantalla");
        updateDatabasePref = findPreference("key_update_database");
        findPreference("key_reset");

        directionPref = (SwitchPreferenceCompat) findPreference("key_avisos_sentido_marcha");
        voicePref = (SwitchPreferenceCompat) findPreference("key_avisos_voz");
        soundPref = (SwitchPreferenceCompat) findPreference("key_avisos_sonoros");
        vibratorPref = (SwitchPreferenceCompat) findPreference("key_avisos_vibrador");
        alert1Pref = (ListPreference) findPreference("key_dist_aviso1");
        permanentAlertPref = (ListPreference) findPreference("key_dist_aviso_permanente");
        speedExceedPref = (SwitchPreferenceCompat) findPreference("key_avisos_superar_limite");
        silenceCallPref = (SwitchPreferenceCompat) findPreference("key_avisos_silenciar_llamada");
        gpsLostPref = (SwitchPreferenceCompat) findPreference("key_avisos_perdida_gps");
        userSpeedLimitPref = (ListPreference) findPreference("key_user_speeed_limit");
        limitWarningPref = (SwitchPreferenceCompat) findPreference("key_user_speeed_limit_warning");

        speakerPref = (SwitchPreferenceCompat) findPreference("key_use_phone_speaker");
        handsfreePref = (SwitchPreferenceCompat) findPreference("key_handsfree");

        findPreference("key_recomendar");
        findPreference("key_siguenos_fb");
        findPreference("key_puntuanos");

        overlayPref = (SwitchPreferenceCompat) findPreference("key_show_overlay");
        nightModePref = (ListPreference) findPreference("key_settings_night_mode");
        nightModeColorPref = (ColorPreferenceCompat) findPreference("key_settings_night_mode_color");
        trafficPref = (SwitchPreferenceCompat)findPreference("key_settings_traffic");
        countryAutoPref = (SwitchPreferenceCompat)findPreference("key_settings_country_change_auto");
        updateAutoPref = (SwitchPreferenceCompat)findPreference("key_settings_update_auto");
        bluetoothDevicesPref = (MultiSelectListPreference)findPreference("key_bluetooth_auto_start_device");
        bluetoothEmptyPref = findPreference("key_bluetooth_auto_start_device_empty");
        autoPowerOffPref = (ListPreference)findPreference("key_auto_power_off");
        soundVolumePref = (ListPreference) findPreference("key_sound_volume");

        // The inflated XML has no traffic camera switch. It is cleared here and only recreated by
        // updateSettings when lists are rebuilt.
        trafficCamerasPref = null;

        // When the feature is off, the row is either hidden or rekeyed to key_locked, so a click
        // opens the upgrade screen instead of toggling.
        lockPreference(overlayPref, "gift_background_alerts");

        // Without night themes the colour picker is hidden and the free colour row goes through
        // disablePreference. That row is then locked only in the free version, since
        // lockPreference receives a null feature. With the feature on, the free row just stays
        // disabled.
        if (!AppFeatures.isFeatureEnabled(getContext(), "gift_night_themes")) {
            nightModeColorPref.setVisible(false);
            disablePreference("key_settings_night_mode_color_free");
        } else
            setPreferenceEnabled("key_settings_night_mode_color_free", false);

        lockPreference(updateAutoPref, "gift_free_updates");
        lockPreference(bluetoothDevicesPref, "gift_bt_auto_connect");
        lockPreference(bluetoothEmptyPref, "gift_bt_auto_connect");

        // The purchase group is enabled only in the free version.
        setPreferenceEnabled("key_buy_group", ThemeUtils.isFreeVersion());
        // The background GPS switch is never clickable here. updateSettings still sets its checked
        // state from the settings.
        setPreferenceEnabled(backgroundGpsPref.getKey(), false);

        // The freshly inflated multi-select list has no entries until this fills it from paired or
        // saved devices.
        refreshBluetoothDevices();
    }

    /**
     * Ignores null input, the current country and codes without a country index. Otherwise it
     * pauses GPS and clears radar state before the database is switched. Both paths then end in
     * restartGps, either directly or through downloadDatabase, and that is where GPS resumes.
     */
    void changeCountry(final String country) {
        final String current = AppSettings.getMapCountry();

        if (country == null || country.equals(current))
            return;

        if (ThemeUtils.getCountryIndex(country) == -1)
            return;

        if (GPSTracker.instance != null) {
            GPSTracker.instance.pauseGps(true);
            GPSTracker.instance.resetRadarState();
        }

        AppSettings.setMapCountry(country);
        RadarDatabase.setCountry(country);

        // A download is attempted when the free updates feature is on, or when no local database
        // exists for the new country. Otherwise the local file is simply reloaded.
        if (AppFeatures.isFeatureEnabled(getContext(), "gift_free_updates") || !RadarDatabase.hasCountryDatabase()) {
            // The directory is created first so the downloader has somewhere to write on a fresh
            // install.
            File databaseDirectory = new File(ThemeUtils.dbDirectory);

            if (!databaseDirectory.exists())
                databaseDirectory.mkdirs();

            // Status 4 hands over to downloadDatabase, which restarts GPS when it finishes. Any
            // other status reloads and restarts right away. When the status is 2 and the file
            // version reads 0, the previous country is restored first so the app does not stay on
            // a country with no usable data.
            ThemeUtils.startDownload(new ThemeUtils.DownloadListener() {
                @Override
                public void onResult(int status) {
                    if (status == 4) {
                        downloadDatabase();
                    }
                    else
                    {
                        if (status == 2
                            && RadarDatabase.readFileVersion() == 0) {
                            AppSettings.setMapCountry(current);
                            RadarDatabase.setCountry(current);
                        }
                        RadarDatabase.reload();
                        restartGps();
                    }
                }
            }, 5);

        } else {
            RadarDatabase.reload();
            restartGps();
        }

    }

    /**
     * Clears the start position so the tracker recomputes from scratch, then resumes it. Flag 2
     * reloads the widget values; lists are rebuilt only if the map country differs from
     * lastCountry. The main activity is restarted last.
     */
    void restartGps()
    {
        if (GPSTracker.instance != null) {
            GPSTracker.instance.clearStartPosition();
            GPSTracker.instance.resumeGps();
        }
        refreshFromSettings(2);
        MainActivity.restart();
    }

    /**
     * Previews a raw sound through the tracker's player; it does nothing when no tracker exists.
     */
    private void playSound(int id)
    {
        if(GPSTracker.instance != null)
            GPSTracker.instance.playSoundFlagged(new RawSoundSource(getContext(), id), 1, false);
    }

    /**
     * Pushes AppSettings values into the widgets. With listsChanged it also regenerates entries
     * whose labels depend on the database's units, and rebuilds the radar rows. Each setValueIndex
     * needs the stored index to lie within its list's entries.
     */
    private void updateSettings(final boolean listsChanged)
    {
        Log.d(tag, "update_settings( " + listsChanged + " )");

        final RadarDatabase radarDatabase = RadarDatabase.getInstance();

        AppSettings settings = AppSettings.getInstance();
        getResources().getStringArray(R.array.sistemas_v);
        getResources().getStringArray(R.array.modos_pantalla);

        backgroundGpsPref.setChecked(settings.backgroundGps);
        mapCountryPref.setSummary(ThemeUtils.getCountryName(AppSettings.getMapCountry()));
        mapPref.setChecked(settings.showMap);
        displaySystemPref.setValueIndex(settings.representationSystem);
        screenModePref.setValueIndex(settings.getScreenMode());
        updateDatabasePref.setSummary(radarDatabase.getVersionText());
        directionPref.setChecked(settings.radarsMyWay);
        voicePref.setChecked(settings.voiceWarnings);
        speakerPref.setChecked(settings.usePhoneSpeaker);
        handsfreePref.setChecked(settings.handsfree);
        soundPref.setChecked(settings.soundWarnings);
        vibratorPref.setChecked(settings.vibratorWarning);

        if (listsChanged) {
            // Entry values are the indices themselves, "0" to "n-1", so findListIndex in
            // saveSettings returns the same number that was stored. For example, if
            // distanceValues[2] were 500, entry 2 would read 500 followed by the subunit, with
            // value "2".
            String[] distances = new String[AppSettings.distanceValues.length];
            String[] values = new String[distances.length];

            for (int k = 0; k < AppSettings.distanceValues.length; ++k) {
                distances[k] = (0 == k ? getString(R.string.dist_aviso_variable)
                                       : TextFormatter.format("%d %s", AppSettings.distanceValues[k], radarDatabase.getSubunitDistanceUnit()));
                values[k] = String.valueOf(k);
            }

            alert1Pref.setEntries(distances);
            alert1Pref.setEntryValues(values);
        }

        // Set after the entries, so the index resolves against the current list.
        alert1Pref.setValueIndex(settings.initialWarningDistance);

        if (listsChanged) {
            String[] times = new String[AppSettings.timeValues.length];
            String[] values = new String[times.length];

            // Index 0 again gets the variable label. The remaining entries pair each time value
            // with the database's distance subunit.
            for (int k = 0; k < AppSettings.timeValues.length; ++k) {
                times[k] = (0 == k ? getString(R.string.dist_aviso_variable)
                                   : TextFormatter.format("%d %s", AppSettings.timeValues[k], radarDatabase.getSubunitDistanceUnit()));
                values[k] = String.valueOf(k);
            }

            permanentAlertPref.setEntries(times);
            permanentAlertPref.setEntryValues(values);
        }

        // permanentWarningDistance is an index into timeValues and must lie inside the list built
        // above.
        permanentAlertPref.setValueIndex(settings.permanentWarningDistance);
        speedExceedPref.setChecked(settings.speedWarning);
        silenceCallPref.setChecked(settings.muteOnCall);
        gpsLostPref.setChecked(settings.gpsOffWarning);

        if (listsChanged) {
            // Index 0 is labelled as no limit. The other entries are speed values in the
            // database's speed unit.
            String[] speeds = new String[AppSettings.speedValues.length];
            String[] values = new String[speeds.length];

            for (int k = 0; k < AppSettings.speedValues.length; ++k) {
                int v = AppSettings.speedValues[k];
                speeds[k] = (0 == k ? getString(R.string.user_speed_limit_none)
                                    : TextFormatter.format("%d %s", v, radarDatabase.getSpeedUnit()));
                values[k] = String.valueOf(k);
            }

            userSpeedLimitPref.setEntries(speeds);
            userSpeedLimitPref.setEntryValues(values);
        }

        userSpeedLimitPref.setValueIndex(settings.speedWarningIndex);
        limitWarningPref.setChecked(settings.fixedSpeedWarning);

        if (listsChanged) {
        	// A theme wrapper built from preferenceTheme makes the rows created in code look like
        	// the inflated ones.
        	Context context = getActivity();
            PreferenceCategory radarsPref = getPreferenceManager().findPreference("key_radares_activos");
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
            Context contextThemeWrapper = new ContextThemeWrapper(context, typedValue.resourceId);
            Preference radarPref;

            // Old rows are removed first, so repeated rebuilds do not stack duplicates.
            radarsPref.removeAll();

            // Both arrays are indexed by radarId, so they need an element for every id in
            // RadarDatabase.radarTypes.
            String[] speeds = getResources().getStringArray(R.array.settings_radar_icon);
            String[] names = getResources().getStringArray(R.array.settings_radar_name);
            HashMap<String,Object> iconParams = new HashMap<String, Object>();

            for (RadarType radarType : RadarDatabase.radarTypes)
            {
                // Type 0 never gets a row.
                if (radarType.radarId == 0)
                    continue;

                String name = names[radarType.radarId];
                boolean isLocked = ThemeUtils.isLockedRadar(radarType.radarId);
                // Locked types become type 0. Ids 1 and 2 become type 2, which opens a filter
                // sub-screen. Every other unlocked id becomes type 1, a plain switch. For example,
                // an unlocked id 5 gets a switch keyed key_chk_radar_5, which
                // onPreferenceTreeClick turns back into id 5.
                int prefType = isLocked ? 0 :
                        (radarType.radarId == 2 || radarType.radarId == 1) ? 2 : 1;

                if (prefType == 1) {
                    radarPref = new SwitchPreferenceCompat(contextThemeWrapper);
                    radarPref.setKey("key_chk_radar_" + radarType.radarId);
                    radarPref.setTitle(name);
                    ((SwitchPreferenceCompat)radarPref).setChecked(settings.typeEnabled[radarType.radarId]);
                } else if (prefType == 0) {       // Locked
                    radarPref = new Preference(contextThemeWrapper);
                    // All locked rows share this key, so onPreferenceTreeClick sends any of them
                    // to GoProActivity.
                    radarPref.setKey("key_locked");
                    radarPref.setTitle(name);
                    radarPref.setWidgetLayoutResource(R.layout.locked_widget);
                } else {
                    radarPref = new Preference(contextThemeWrapper);
                    radarPref.setKey(radarType.radarId == 2 ? "key_screen_fijos" : "key_screen_camuflados");
                    radarPref.setTitle(name);
                    radarPref.setWidgetLayoutResource(R.layout.right_arrow_widget);
                }

                // The map is reused for every type, so it is cleared to keep one type's icon
                // parameters from leaking into the next.
                iconParams.clear();
                AlertIcons.radarParams(radarType, iconParams);
                iconParams.put("alert_type", 0);
                // The icon array holds numeric strings; a non-numeric element would throw
                // NumberFormatException during the rebuild.
                iconParams.put("speed", Integer.parseInt(speeds[radarType.radarId]));

                radarPref.setIcon(AlertIcons.createDrawable('i', radarType, iconParams));
                radarsPref.addPreference(radarPref);
            }

            // The camera switch is added only when the data has cameras. Otherwise the field stays
            // null and saveSettings leaves showTrafficCameras untouched.
            if (ThemeUtils.hasCameras) {
                trafficCamerasPref = new SwitchPreferenceCompat(contextThemeWrapper);
                trafficCamerasPref.setKey("key_show_traffic_cameras");
                trafficCamerasPref.setTitle(R.string.traffic_cameras);
                trafficCamerasPref.setChecked(settings.showTrafficCameras);
                trafficCamerasPref.setIcon(R.drawable.icono_radar_camara_dgt);
                radarsPref.addPreference(trafficCamerasPref);
            } else {
                trafficCamerasPref = null;
            }
        }

        overlayPref.setChecked(settings.showOverlay);
        nightModePref.setValueIndex(settings.nightMode);
        // Colours are stored in encoded form. getNightColor decodes them here, and saveSettings
        // encodes them back with encodeNightColor.
        nightModeColorPref.setValue(ThemeUtils.getNightColor(settings.nightModeColor));
        trafficPref.setChecked(settings.showTraffic);
        countryAutoPref.setChecked(settings.countryChangeAuto);
        updateAutoPref.setChecked(settings.updateAuto);
        autoPowerOffPref.setValueIndex(settings.autoPowerOffTime);
        soundVolumePref.setValueIndex(settings.soundVolume);

        // The gas group and its children are enabled only when a gas stations URL is known, and
        // this is checked only on list rebuilds.
        if (listsChanged)
            setPreferenceEnabled("key_gas_group", ThemeUtils.gasStationsUrl != null);
    }

    private void markFiltersChanged()
    {
        filtersChanged = true;
    }

    /**
     * Registration goes through the preference screen's SharedPreferences, so the fragment hears
     * the writes its own widgets make. showResetDialog also toggles it around a reset.
     */
    private void registerPrefListener()
    {
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterPrefListener()
    {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterPrefListener();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerPrefListener();
    }

	/**
	 * Any deferred refresh is dropped because flag 1 already rebuilds everything.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
        pendingRefresh = 0;
	    refreshFromSettings(1);
	}

    /**
     * Expanding flag 1 to all bits makes a rebuild always include a value reload, with lists
     * forced to rebuild. For example, flags 2 with an unchanged country calls
     * updateSettings(false), while flags 1 calls initSettings and then updateSettings(true).
     */
    void refreshFromSettings(int flags)
    {
        String country = AppSettings.getMapCountry();
        // The first call always counts as a change, since lastCountry starts null.
        boolean changed = lastCountry == null || !lastCountry.equals(country);

        // Updated before any rebuild, so the next call compares against this country.
        lastCountry = country;

        if ((flags & 1) != 0) {
            flags = 0xFFFF;
            initSettings();
            changed = true;
        }

        if ((flags & 2) != 0)
            updateSettings(changed);
    }

	// Call when changing any setting
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
	    // saveSettings runs first, so every branch below reads fresh values from AppSettings and
	    // not from the raw SharedPreferences entry.
	    Log.d("PREF", "onSharedPreferenceChanged: " + key);

        saveSettings();
        AppSettings settings = AppSettings.getInstance();

        // The screen mode takes effect at once instead of on the next restart.
        if (key.equals("key_modo_pantalla"))
        {
            ThemeUtils.applyScreenMode(settings.screenMode);
        }
        else
        if (key.equals("key_mapa"))
        {
            // The tracker is not touched here; the recompute happens when the screen is paused.
            markFiltersChanged();
        }
        else
        if (key.equals("key_show_overlay"))
        {
            // With overlay permission the background alerts are refreshed at once. Without it, a
            // dialog appears only when the switch was turned on. Cancelling or dismissing unchecks
            // the switch, which fires this listener again with showOverlay false, so no second
            // dialog appears.
            if (ThemeUtils.canDrawOverlays()) {
                if (GPSTracker.instance != null)
                    GPSTracker.instance.refreshBackgroundAlerts();
            }
            else if(settings.showOverlay) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitleResource(R.string.permision_warning);
                builder.setMessageResource(R.string.overlay_permission_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system overlay permission page for this package and leaves the
                        // switch on.
                        SettingsFragment.this.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + SettingsFragment.this.getContext().getPackageName())));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        overlayPref.setChecked(false);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        overlayPref.setChecked(false);
                    }
                });
                builder.build().show();
            }
        }
        else
        if (key.equals("key_settings_traffic"))
        {
            RadarFragment.setTrafficStatic(settings.showTraffic);
        }
        else
        if (key.equals("key_settings_night_mode"))
        {
            // Both night mode keys reapply the same stored mode through NightModeManager, so a
            // colour change shows without picking the mode again.
            NightModeManager.getInstance().setMode(settings.nightMode);
        }
        else
        if (key.equals("key_settings_night_mode_color"))
        {
            NightModeManager.getInstance().setMode(settings.nightMode);
        }
        else
        if (key.equals("key_settings_country_change_auto"))
        {
            // Runs only when auto change is switched on and a last known location exists. The
            // device locator is tried first, and the server lookup uses the same coordinates. If
            // neither yields a code, the country stays as it is.
            if (settings.countryChangeAuto) {
                final Location location = ThemeUtils.getLastKnownLocation(RadarApp.getAppContext());
                if (location != null) {
                    ThemeUtils.findCountryByLocation(RadarApp.getAppContext(), location.getLatitude(), location.getLongitude(), new CountryLocator.OnCountryFoundListener() {
                        @Override
                        public void onCountryFound(String country) {
                            Log.d("GPSTracker", "Google onCountryFound: " + country);
                            if (country != null) {
                                changeCountry(country);
                            } else {
                                RadarServerApi.getCountry(location.getLatitude(), location.getLongitude(), new RadarServerApi.ResponseCallback() {
                                    @Override
                                    public void onResponse(JSONObject response, ApiError error) {
                                        String code = null;
                                        if (error == null) {
                                            // optString with a null fallback gives null when the
                                            // key is absent, so a response without a code leaves
                                            // the country unchanged.
                                            code = response.optString("country_code", null);
                                        }

                                        if (code != null)
                                            changeCountry(code);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
        else
        if (key.equals(bluetoothDevicesPref.getKey()))
        {
            // The chosen devices are saved every time. A reconnect is attempted only when at least
            // one is chosen.
            if (loadBluetoothDevices())
                ThemeUtils.reconnectBluetooth(getContext());
        }
        else
        if (key.equals(soundVolumePref.getKey()))
        {
            if (GPSTracker.instance != null)
                GPSTracker.instance.setSoundVolume(settings.getVolume());
        }
        else
        if (key.equals(soundPref.getKey()))
        {
            // Turning a sound-related switch on plays a sample of the sound it enables.
            if (soundPref.isChecked())
                playSound(R.raw.beep_prox);
        }
        else
        if (key.equals(speedExceedPref.getKey()))
        {
            if (speedExceedPref.isChecked())
                playSound(R.raw.radar_speed_limit_warning);
        }
        else
        if (key.equals(limitWarningPref.getKey()))
        {
            if (limitWarningPref.isChecked())
                playSound(R.raw.road_speed_limit_warning);
        }
	}

    /**
     * The event is logged before the profile URL from the string resource opens in a viewer.
     */
    void openFacebook()
    {
        AnalyticsEvents.logEvent(getContext(), "follow_facebook", 3);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_url))));
    }

    void openGasLink()
    {
        if (ThemeUtils.gasStationsUrl != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ThemeUtils.gasStationsUrl)));
        }
    }

    /**
     * The invite link is generated asynchronously. On success the link is formatted into the
     * remote mail body template, a share chooser opens and the invite is tracked. On error nothing
     * happens and no chooser appears.
     */
    void shareApp()
    {
        AnalyticsEvents.logFirebaseEvent(getContext(), "share_app");

        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(BaseActivity.getCurrent());
        CreateOneLinkHttpTask.ResponseListener listener = new CreateOneLinkHttpTask.ResponseListener() {
            @Override
            public void onResponse(String link) {
                Log.d("+++ Invite Link", link);
                // The body template must contain a format specifier that takes the link string.
                String mailText = String.format(Locale.ENGLISH, RemoteConfig.MailText.getMailBody(), link);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, RemoteConfig.MailText.getMailSubject());
                intent.putExtra(Intent.EXTRA_TEXT, mailText);
                startActivity(Intent.createChooser(intent, getString(R.string.seleccion_app_mail)));

                ShareInviteHelper.trackInvite(getContext(), "any_channel", null);
            }

            @Override
            public void onResponseError(String error) {

            }
        };
        linkGenerator.generateLink(BaseActivity.getCurrent(), listener);
    }

    /**
     * Holds the pending GPS resume from the last sound test, so a new test can cancel it.
     */
    Handler handler;

    /**
     * Returns at once while the tracker is active. Otherwise it pauses GPS, speaks the test phrase
     * and schedules a resume after 10000 ms, that is 10 seconds. Earlier pending resumes are
     * cancelled first, so repeated taps leave just one scheduled resume, timed from the latest
     * test.
     */
    public void playSoundTest()
    {
        if (GPSTracker.instance != null && GPSTracker.instance.isActive()) {
            return;
        }

        AnalyticsEvents.logFirebaseEvent(getContext(), "sound_test");

        Log.d("+++ GPS", "PAUSE FOR SOUND TEST");
        if(handler != null)
            handler.removeCallbacksAndMessages(null);

        GPSTracker.instance.pauseGps(true);
        GPSTracker.instance.playPhrase(ThemeUtils.createPhraseBuilder().appendString(ThemeUtils.getLocalizedString(R.string.sound_test_message)));
        ThemeUtils.prepareAudio(getContext());

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GPSTracker.instance != null)
                    GPSTracker.instance.resumeGps();
            }
        }, 10000);
    }

    /**
     * Runs only while the current activity exists and is not destroyed. DatabaseUpdater reports
     * its outcome to the handler as msg.what.
     */
    void downloadDatabase() {
        BaseActivity activity = BaseActivity.getCurrent();
        if (activity != null && !activity.isDestroyed()) {
            // The no-argument Handler binds to the looper of the thread creating it, so the result
            // is handled on that thread.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Context context = RadarApp.getAppContext();
                    int result = msg.what;
                    // result: 0=OK, 1=Cancel, 2=Error
                    if (result == 0)
                        ToastMessage.make(context, context.getString(R.string.bb_down_ok), Toast.LENGTH_SHORT).show();
                    else
                    if (result == 1)
                        ToastMessage.make(context, context.getString(R.string.bb_down_cancel), Toast.LENGTH_SHORT).show();
                    else
                    if (result == 2)
                        ToastMessage.make(context, context.getString(R.string.bb_down_err), Toast.LENGTH_SHORT).show();

                    if (result == 0) {
                        // The version summary changes only when the download succeeded.
                        updateDatabasePref.setSummary(RadarDatabase.getInstance().getVersionText());
                    }

                    // If no file exists for the current country after the attempt, the database is
                    // reloaded rather than left pointing at nothing.
                    File file = new File(ThemeUtils.dbDirectory + RadarDatabase.currentFileName());
                    if (!file.exists())
                        RadarDatabase.reload();

                    // Goes through the static instance because this fragment may already be gone
                    // when the download ends; instance is cleared in onDestroy.
                    if (instance != null)
                        instance.restartGps();
                }
            };

            DatabaseUpdater updater = new DatabaseUpdater(BaseActivity.getCurrent(), handler);
            updater.downloadDatabase();
        }
    }

	/**
	 * Dispatches clicks by key. Only key_locked returns true directly; every other branch, and a
	 * null key, falls through to the superclass.
	 */
	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
        String key = preference.getKey();

        if (key != null) {
            Log.d("PREF", "onPreferenceTreeClick: " + key);
        }

		if (key == null)
        { }
		else if (key.equals("key_update_database")) {
            // Status 4 saves the current widget values and then defers downloadDatabase to a later
            // run. Other statuses do nothing.
            ThemeUtils.startDownload(new ThemeUtils.DownloadListener() {
                @Override
                public void onResult(int status) {
                    if (status == 4) {
                        saveSettings();
                        ThemeUtils.runLater(new Runnable() {
                            @Override
                            public void run() {
                                downloadDatabase();
                            }
                        });
                    }
                }
            }, 1);
		}
		else if (key.equals("key_reset"))
        {
            showResetDialog();
		}
		else if (key.equals("key_recomendar"))
		{
            shareApp();
		}
		else if (key.equals("key_siguenos_fb"))
		{
            openFacebook();
		}
		else if (key.equals("key_puntuanos"))
		{
            ThemeUtils.openPlayStore(getContext());
		}
		else if (key.equals("key_gas"))
		{
		    openGasLink();
		}
		else if (key.equals("key_map_country"))
        {
            // The country changes only when the picker reports saveSettings true. The index
            // selects from getCountries.
            ThemeUtils.showCountryPicker(new CountryPicker.OnCountrySelectedListener() {
                @Override
                public void onCountrySelected(int countryIndex, boolean saveSettings) {
                    if (saveSettings) {
                        String code = ThemeUtils.getCountries()[countryIndex].code;
                        changeCountry(code);
                    }
                }
            });
        }
        else if (key.equals("key_fullversion"))
        {
            startActivity(new Intent(getContext(), GoProActivity.class));
        }
        else if (key.equals("key_locked"))
        {
            startActivity(new Intent(getContext(), GoProActivity.class));
            // Returning here keeps a locked row's click from reaching the superclass.
            return true;
        }
        else if (key.equals("key_screen_fijos"))
        {
            getNavigationFragment().replaceFragment(RadarFilterFragment.newInstance(2));
        }
        else if (key.equals("key_screen_camuflados"))
        {
            // Besides opening the filter screen, this shows an explanation dialog on top.
            getNavigationFragment().replaceFragment(RadarFilterFragment.newInstance(1));

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitleResource(R.string.warning);
            alertDialog.setMessageResource(R.string.mobile_radar_filters_explain);
            alertDialog.setPositiveButton(R.string.ok, null);
            alertDialog.build().show();
        }
        else if(key.startsWith("key_chk_radar_"))
        {
            int id;
            // By the time this runs the switch has already toggled, so isChecked is the new state.
            SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat)preference;

            // The prefix key_chk_radar_ has 14 characters, so the rest is the radar id. For
            // example, key_chk_radar_7 gives 7.
            id = Integer.valueOf(key.substring(14));
            // typeEnabled is not among the fields saveSettings copies, so this branch is what
            // records radar switches. It saves at the end of the branch.
            AppSettings.getInstance().typeEnabled[id] = switchPreference.isChecked();
            markFiltersChanged();

            // The local broadcast lets other components react to the new filters. Id 11
            // additionally restarts the main activity.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("RadarFiltersChangedMessage"));
            if (id == 11) {
                MainActivity.restart();
            }

            AppSettings.getInstance().saveSettings();
        }
        else if(key.equals("key_show_traffic_cameras"))
        {
            // The switch value itself reaches showTrafficCameras through saveSettings in the
            // shared preference listener. This branch only flags, broadcasts and persists.
            markFiltersChanged();
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("RadarFiltersChangedMessage"));
            AppSettings.getInstance().saveSettings();
        }
        else if(key.equals("key_prueba_sonido"))
        {
            // The test is skipped when no tracker exists or it reports it cannot play sound.
            if (GPSTracker.instance != null && GPSTracker.instance.canPlaySound())
                playSoundTest();
        }
        else if(key.equals("key_privacy"))
        {
            ThemeUtils.getPrivacyManager(getContext()).build().show();
        }
        else if(key.equals(bluetoothEmptyPref.getKey()))
        {
            // The placeholder row, shown when no devices are listed, only explains that there are
            // none.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitleResource(R.string.bluetooth_auto_start);
            builder.setMessageResource(R.string.bt_no_devices);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
        else if(key.equals("key_customer_service"))
        {
            // Drafts a support mail whose body is the system report. Nothing happens when no app
            // handles mailto.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
            intent.putExtra(Intent.EXTRA_TEXT, buildSystemInfo());

            if (intent.resolveActivity(getContext().getPackageManager()) != null)
                startActivity(intent);
        }

        return super.onPreferenceTreeClick(preference);
	}

    /**
     * Builds a plain-text report that begins with blank lines, so the writer has room above it. A
     * lowercase v marks the free version.
     */
    private String buildSystemInfo()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("\n\n\n--- SYSTEM INFO ---\n");
        sb.append(String.format(Locale.ENGLISH, "%s %c%s (%d)\n",
                getString(R.string.app_name),
                ThemeUtils.isFreeVersion() ? 'v' : 'V', "7.0.3", 73));
        sb.append(requireContext().getPackageName());
        sb.append('\n');
        sb.append(String.format(Locale.ENGLISH, "Android %s (%d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        // The security patch string is available only from API 23, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            sb.append(String.format(Locale.ENGLISH, ", rev. %s", Build.VERSION.SECURITY_PATCH));
        sb.append('\n');
        sb.append(String.format(Locale.ENGLISH, "%s / %s\n", Build.MANUFACTURER, Build.MODEL));
        sb.append(String.format("Locale: %s", Locale.getDefault()));
        sb.append('\n');

        RadarDatabase database = RadarDatabase.getInstance();
        // A null database instance is reported as missing rather than dereferenced.
        if (database != null)
            sb.append(String.format(Locale.ENGLISH, "Database: %s.%d\n", database.country, database.version));
        else
            sb.append("No database\n");

        sb.append("Database engine: ");
        sb.append(ThemeUtils.engineName[0]);
        sb.append('.');
        sb.append(ThemeUtils.engineMajor[0]);
        sb.append('.');
        sb.append(ThemeUtils.engineMinor[0]);
        sb.append('\n');

        // The country comes from the tracker's detected code, not the map country, and falls back
        // to Unknown when no name resolves.
        String country = ThemeUtils.getCountryName(GPSTracker.countryCode);
        sb.append("Country: ");
        sb.append((country != null) ? country : "Unknown");
        sb.append('\n');

        AppSettings settings = AppSettings.getInstance();
        sb.append("Use speaker: ");
        sb.append(settings.usePhoneSpeaker);
        sb.append('\n');
        sb.append("Handsfree: ");
        sb.append(settings.handsfree);
        sb.append('\n');

        String ttsEngine = ThemeUtils.ttsEngineName;
        // When no engine name is stored, the device default TTS engine is reported.
        if (ttsEngine == null)
            ttsEngine = TtsEngineHelper.getDefaultEngine(getContext());

        sb.append("TTS Engine: ");
        sb.append(ttsEngine);
        Locale ttsLocale = ThemeUtils.getTtsLocale();
        if (ttsLocale != null) {
            sb.append(" (");
            sb.append(ttsLocale);
            sb.append(')');
        }
        sb.append('\n');

        return sb.toString();
    }

    /**
     * Confirming unregisters the listener first. The setChecked and setValueIndex calls in
     * updateSettings write SharedPreferences, and each write would otherwise run saveSettings over
     * half-updated widgets, overwriting the fresh defaults. Because the listener was off, the
     * screen mode is applied by hand afterwards.
     */
    void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitleText(getString(R.string.settings_reset));
        builder.setMessageText(getString(R.string.reset_confirm));
        builder.setNeutralButton(R.string.si, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                unregisterPrefListener();

                AppSettings.getInstance().resetToDefaults();
                refreshFromSettings(2);
                MainActivity.restart();

                registerPrefListener();
                final AppSettings settings = AppSettings.getInstance();
                ThemeUtils.applyScreenMode(settings.screenMode);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * The text argument reaches lockPreference as the feature name, so a null text means the row
     * is locked only in the free version.
     */
    void setPreferenceText(String key, String text)
    {
        Preference preference = findPreference(key);
        lockPreference(preference, text);
    }

    /**
     * With a null feature the row is locked in the free version. Otherwise it is locked when the
     * feature is disabled. A locked row is hidden when remote config asks for that; otherwise it
     * gets the key_locked key, so clicks open GoProActivity, plus the lock widget.
     */
    void lockPreference(Preference preference, String feature)
    {
        boolean isLocked = (feature == null) ? ThemeUtils.isFreeVersion() : !AppFeatures.isFeatureEnabled(getContext(), feature);

        if (isLocked) {
            if (RemoteConfig.isHideLockedOptions()) {
                ((Preference)preference).setVisible(false);
            } else {
                ((Preference)preference).setKey("key_locked");
                ((Preference)preference).setWidgetLayoutResource(R.layout.locked_widget);
                // Refused, so a click neither toggles nor saves the locked value.
                ((Preference)preference).setOnPreferenceChangeListener((p, value) -> false);
            }
        }
    }

    void disablePreference(String key)
    {
        setPreferenceText(key, null);
    }

    /**
     * A key that is not found is ignored. For a category, each child gets the same state as the
     * category itself.
     */
    void setPreferenceEnabled(String key, boolean enabled)
    {
        Preference preference = findPreference(key);
        if (preference != null) {
            if (preference instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory) preference;
                for (int i = category.getPreferenceCount() - 1; i >= 0; --i) {
                    category.getPreference(i).setEnabled(enabled);
                }
            }
            preference.setEnabled(enabled);
        }
    }

    /**
     * Reads every cached widget back into AppSettings and then persists. List indices go through
     * findListIndex. Night mode, auto power off and volume parse their values directly, so those
     * entry values must be integer strings or NumberFormatException is thrown.
     */
    void saveSettings()
    {
        AppSettings settings = AppSettings.getInstance();

        settings.backgroundGps = backgroundGpsPref.isChecked();
        settings.showMap = mapPref.isChecked();
        settings.representationSystem = findListIndex(displaySystemPref, 0);
        settings.screenMode = findListIndex(screenModePref, 0);
        settings.radarsMyWay = directionPref.isChecked();
        settings.voiceWarnings = voicePref.isChecked();
        settings.usePhoneSpeaker = speakerPref.isChecked();
        settings.handsfree = handsfreePref.isChecked();
        settings.soundWarnings = soundPref.isChecked();
        settings.vibratorWarning = vibratorPref.isChecked();

        settings.initialWarningDistance = findListIndex(alert1Pref, 0);
        settings.permanentWarningDistance = findListIndex(permanentAlertPref, 0);

        settings.speedWarning = speedExceedPref.isChecked();
        settings.muteOnCall = silenceCallPref.isChecked();
        settings.gpsOffWarning = gpsLostPref.isChecked();

        settings.speedWarningIndex = findListIndex(userSpeedLimitPref, 0);
        settings.fixedSpeedWarning = limitWarningPref.isChecked();

        settings.showOverlay = overlayPref.isChecked();
        settings.nightMode = Integer.parseInt(nightModePref.getValue());
        settings.nightModeColor = ThemeUtils.encodeNightColor(nightModeColorPref.getValue());

        settings.showTraffic = trafficPref.isChecked();
        settings.countryChangeAuto = countryAutoPref.isChecked();
        settings.updateAuto = updateAutoPref.isChecked();
        settings.autoPowerOffTime = Integer.parseInt(autoPowerOffPref.getValue());
        settings.soundVolume = Integer.parseInt(soundVolumePref.getValue());

        // The traffic camera switch exists only when ThemeUtils.hasCameras was true at
        // the last list rebuild.
        if (trafficCamerasPref != null) {
            settings.showTrafficCameras = trafficCamerasPref.isChecked();
        }

        AppSettings.getInstance().saveSettings();
    }

    /**
     * Maps the current value back to its entry index. A value missing from the entry values is
     * logged and replaced by the default. For example, value "9" in a five-entry list gives -1, so
     * 0 is returned.
     */
    private int findListIndex(ListPreference listPreference, int defaultValue) {
        int index = listPreference.findIndexOfValue(listPreference.getValue());
        if (index == -1) {
            CrashLog.logCrashContext(getContext(), new Exception("Invalid ListPreference value: -1"));
            index = defaultValue;
        }
        return index;
    }

    /**
     * Pushes a subset of what updateSettings sets and never rebuilds lists.
     */
    void refreshSettingsSummary() {
        AppSettings settings = AppSettings.getInstance();

        backgroundGpsPref.setChecked(settings.backgroundGps);
        mapPref.setChecked(settings.showMap);
        displaySystemPref.setValueIndex(settings.representationSystem);
        screenModePref.setValueIndex(settings.getScreenMode());
        trafficPref.setChecked(settings.showTraffic);
        nightModePref.setValueIndex(settings.nightMode);
    }

    /**
     * Turns the selected addresses into name and address pairs and saves them. An address that is
     * no longer among the entries keeps the address as its name. Returns whether anything is
     * selected.
     */
    boolean loadBluetoothDevices() {

        ArrayList<BluetoothDevice2> array = new ArrayList<BluetoothDevice2>();
        CharSequence[] names = bluetoothDevicesPref.getEntries();

        for (String address : bluetoothDevicesPref.getValues()) {
            int index = bluetoothDevicesPref.findIndexOfValue(address);
            String name = index != -1 ? names[index].toString() : address;

            array.add(new BluetoothDevice2(name, address));

            Log.d(tag, name + " -> " + address);
        }

        AppSettings.saveBluetoothDevices(array);
        return !array.isEmpty();
    }

    /**
     * Lists paired devices when the auto-connect feature is on and some exist. Otherwise it falls
     * back to the saved devices. Exactly one of the list row and the empty placeholder ends up
     * visible.
     */
    void refreshBluetoothDevices() {
        Set<BluetoothDevice> bluetoothDevices = BluetoothHelper.getPairedDevices();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> addresses = new ArrayList<String>();

        if (!bluetoothDevices.isEmpty() && AppFeatures.isFeatureEnabled(getContext(), "gift_bt_auto_connect")) {
            for (BluetoothDevice device : bluetoothDevices) {
                names.add(device.getName());
                addresses.add(device.getAddress());
            }
        } else {
            for (BluetoothDevice2 device : AppSettings.getBluetoothDevices()) {
                names.add(device.name);
                addresses.add(device.address);
            }
        }

        bluetoothDevicesPref.setEntries(names.toArray(new String[0]));
        bluetoothDevicesPref.setEntryValues(addresses.toArray(new String[0]));
        bluetoothDevicesPref.setVisible(!names.isEmpty());
        bluetoothEmptyPref.setVisible(names.isEmpty());
    }

    @Override
    public void onDestroy()
    {
        // Cleared before anything else, so a database download finishing later skips restartGps.
        SettingsFragment.instance = null;
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appFeatureReceiver);
        // One call removes both registrations made in onCreate, since Android unregisters a receiver from
        // all its filters at once.
        getActivity().unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Receivers are tied to the activity and removed again in onDestroy.
        SettingsFragment.instance = this;

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appFeatureReceiver, new IntentFilter("AppFeatureValueChangedMessage"));
        getActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        getActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * Adapter changes refresh only on the final off or on states, so intermediate turning states
     * are ignored. Any bond change refreshes. Other actions do nothing.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null)
                return;

            boolean refresh = false;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // A missing extra yields ERROR, which matches neither state, so nothing
                    // refreshes.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                        refresh = true;
                    }
                    break;
                }
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    refresh = true;
                    break;
                }
            }

            if (refresh) {
                refreshBluetoothDevices();
            }
        }
    };
}
