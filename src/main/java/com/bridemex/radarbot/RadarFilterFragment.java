/*
 * Settings screen for one radar type that lists one switch per entry in RadarDatabase.speedLevels
 * and keeps each switch's state in that type's SparseBooleanArray in AppSettings. newInstance
 * stores the type in the arguments; onCreatePreferences reads it and picks the array, key prefix
 * and label for speed 0 for types 1 and 2. A click writes the new state back, saves settings,
 * broadcasts "RadarFiltersChangedMessage" and raises a flag; on pause the flag, if raised, clears
 * GPSTracker.hasStartPosition once and is lowered.
 */
package com.bridemex.radarbot;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.bridemex.radarbot.data.AlertIcons;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarType;

import java.util.HashMap;

import common.util.text.TextFormatter;

public class RadarFilterFragment extends ProAwarePreferenceFragment {

    /**
     * Raised by any switch click and consumed in markPaused, so several clicks lead to a single
     * reset.
     */
    private boolean filtersChanged;

    private void markFiltersChanged() {
        filtersChanged = true;
    }

    private int radarType;
    private String keyPrefix;
    private SparseBooleanArray speedFilters;

    public static RadarFilterFragment newInstance(int radarType) {
        RadarFilterFragment frag = new RadarFilterFragment();
        Bundle args = new Bundle();
        args.putInt("type", radarType);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void markPaused() {
        super.markPaused();

        // The tracker may not exist; the flag is lowered even then.
        if (filtersChanged) {
            GPSTracker instance = GPSTracker.instance;
            if (instance!=null)
                instance.hasStartPosition = false;
            filtersChanged = false;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.radar_settings, rootKey);

        radarType = getArguments().getInt("type");

        String speedZero = null;
        RadarType type = RadarDatabase.getInstance().getRadarType(radarType);
        // Speed 0 is labelled with the type's own display name for type 1 and with the
        // variable-speed string for type 2.
        switch (radarType) {
            case 1:
                speedFilters = AppSettings.getInstance().camouflagedRadarFilters;
                keyPrefix = "key_chk_speed_camuflados_";
                speedZero = type.getDisplayName(0);
                break;
            case 2:
                speedFilters = AppSettings.getInstance().fixedRadarFilters;
                keyPrefix = "key_chk_speed_fijos_";
                speedZero = getString(R.string.variable_speed);
                break;
        }

        PreferenceGroup group = findPreference("key_preference_screen");
        ContextThemeWrapper themeCtx = new ContextThemeWrapper(getContext(), R.style.Preference_SwitchPreferenceCompat);

        HashMap<String,Object> variables = new HashMap<>();
        // Example: level 80 with speed unit "km/h" is titled "80 km/h"; level 0 takes speedZero.
        for (int value : RadarDatabase.speedLevels) {
            String title = value != 0 ? TextFormatter.format("%s %s", value, RadarDatabase.getInstance().getSpeedUnit()) : speedZero;

            SwitchPreferenceCompat switchPreference = new SwitchPreferenceCompat(themeCtx);
            // Key is the prefix plus the speed, e.g. prefix + "120"; onPreferenceTreeClick parses
            // the speed back from it.
            switchPreference.setKey(keyPrefix + value);

            // One map is reused for every switch: the type's parameters are filled in again and
            // "speed" is overwritten for each level before its icon is drawn.
            AlertIcons.radarParams(type, variables);
            variables.put("speed", value);
            Drawable iconDrawable = AlertIcons.createDrawable('i', type, variables);
            switchPreference.setIcon(iconDrawable);
            switchPreference.setTitle(title);
            // A speed missing from the sparse array reads as false, so its switch starts off.
            switchPreference.setChecked(speedFilters.get(value));
            group.addPreference(switchPreference);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat)preference;
        String key = pref.getKey();
        // Strips the prefix to recover the speed, e.g. "key_chk_speed_fijos_120" gives 120; this
        // relies on every clicked preference being one of the switches added above.
        int speed = Integer.valueOf(key.substring(keyPrefix.length()));
        speedFilters.put(speed, pref.isChecked());

        // Settings are persisted on every click, not on pause.
        AppSettings.getInstance().saveSettings();

        markFiltersChanged();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("RadarFiltersChangedMessage"));

        return super.onPreferenceTreeClick(preference);
    }

}
