/*
 * Represents one location-bound warning, either a radar built from stored values or an alert built
 * from a name index, end time and message, the latter marked by type 11. Methods that produce text
 * branch on type 11: radar entries describe their RadarType and speed limit, while alerts use
 * name-indexed string arrays and the custom message. Distance queries are memoized on the last
 * queried coordinates, and lookups of the radar type and warning distance go through the
 * RadarDatabase singleton.
 */
package com.bridemex.radarbot.data;

import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.sound.PhraseBuilder;

import common.util.text.TextFormatter;

public class RadarAlert
{
    /**
     * Time of day parsed from the alert constructor's end string; only that constructor sets it.
     */
    public class Clock
    {
        public int hour;
        public int minute;
        public int second;
    }

    public int id;
    public int type;
    public double latitude;
    public double longitude;
    public int speedLimit;

    public double distanceToZone;
    public double distance;
    public int rangeMeters;
    public boolean enabled;
    public boolean muted;
    public int wrongWayCount;
    public int alertId;
    public int likes;
    public int dislikes;
    public String label;

    public int direction;
    public int flags;

    // Only used for alert
    public int nameIndex;
    public String customMessage;
    public Clock time;
    
    
    /**
     * Given by the caller for radars; the alert constructor derives it from the end time and
     * warningIntervals.
     */
    public int slot;

    public boolean fired;
    public Location location;
    /**
     * Memo for distanceFrom: a copy of the last queried location and the distance computed for it,
     * -1 until the first query.
     */
    Location lastLocation;
    double lastDistance;

    public RadarAlert(int id, double lat, double lon, int type,
            int speedLimit, String label, int slot, int rangeMeters,
            int direction, int flags)
    {
        this.id = id;
        this.type = type;
        this.latitude = lat;
        this.longitude = lon;
        this.label = label;
        this.speedLimit = speedLimit;
        this.enabled = true;
        this.muted = false;
        this.wrongWayCount = 0;
        this.fired = false;
        this.rangeMeters = rangeMeters;
        this.direction = direction;
        this.flags = flags;
        this.slot = slot;

        // Built once from the constructor coordinates, so later changes to the public latitude or
        // longitude fields do not move it.
        location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        lastLocation = null;
        lastDistance = -1d;
    }

    public double distanceFrom(Location location)
    {
        // Recomputes only when the coordinates differ exactly from the previous query; asking
        // twice for the same position returns the cached meters. The argument is copied so later
        // changes to the caller's Location cannot make this check match falsely.
        if (lastLocation == null ||
                location.getLatitude() != lastLocation.getLatitude() ||
                location.getLongitude() != lastLocation.getLongitude())
        {
            lastDistance = this.location.distanceTo(location);
            lastLocation = new Location(location);
        }
        return lastDistance;
    }

    public String getMessage()
    {
        // A null or empty customMessage falls back to the default_message_alert entry at
        // nameIndex, which must be a valid index.
        if (TextUtils.isEmpty(customMessage))
        {
            // Return default message
            return RadarApp.getAppContext().getResources().getStringArray(R.array.default_message_alert)[nameIndex];
        } else
        {
            return customMessage;
        }
    }

    public int getWarningDistance()
    {
        RadarDatabase db = RadarDatabase.getInstance();
        return db.getWarningDistance(this);
    }

    public PhraseBuilder buildPhrase()
    {
        PhraseBuilder builder = ThemeUtils.createPhraseBuilder();

        // Type 11 marks entries made by the alert constructor; all other types speak the radar
        // name.
        if (type != 11)
        {
            RadarApp app = RadarApp.getInstance();
            int id = 0;

            // With no speed limit a "_0" variant is preferred, e.g. type 5 tries radar_name_5_0
            // and falls back to radar_name_5 when that string gives id 0.
            if (speedLimit == 0)
            {
                id = app.getResourceId("radar_name_" + type + "_0", "string");
            }

            if (id == 0)
            {
                id = app.getResourceId("radar_name_" + type, "string");
            }
            // The phrase runs warning, period, radar name, then a period and the limit with its
            // number only when a limit is set.
            builder.appendResource(R.string.warning);
            builder.appendPeriod();

            builder.appendResource(id);

            if (speedLimit != 0)
            {
                builder.appendPeriod();
                builder.appendMixed(R.string.limit, String.valueOf(speedLimit));
            }

        } else
        {
            RadarApp app = RadarApp.getInstance();
            // Alert phrases use the name-indexed string and append the custom message only when
            // one is set.
            int id = app.getResourceId("default_message_alert_" + nameIndex, "string");

            builder.appendResource(R.string.warning);
            builder.appendPeriod();
            builder.appendResource(id);

            if (!TextUtils.isEmpty(customMessage))
            {
                builder.appendPeriod();
                builder.appendString(customMessage);
            }
        }

        return builder;
    }

    public String getDisplayText()
    {
        if (type != 11)
        {
            // With speedLimit 80 this gives the type's display name, a space, 80, a space and the
            // database's speed unit.
            if (speedLimit != 0)
            {
                RadarDatabase db = RadarDatabase.getInstance();
                return TextFormatter.format("%s %d %s", getRadarType().getDisplayName(speedLimit), speedLimit, db.getSpeedUnit());
            } else
            {
                return getRadarType().getDisplayName(speedLimit);
            }
        } else
        {
            return getAlertName();
        }
    }

    public String getDisplayTextMultiline()
    {
        if (type != 11)
        {
            // Same as getDisplayText except a line break separates the name from the speed and
            // unit.
            if (speedLimit != 0)
            {
                RadarDatabase db = RadarDatabase.getInstance();
                return TextFormatter.format("%s\n%d %s", getRadarType().getDisplayName(speedLimit), speedLimit, db.getSpeedUnit());
            } else
            {
                return getRadarType().getDisplayName(speedLimit);
            }
        } else
        {
            return getAlertName();
        }
    }

    public RadarType getRadarType()
    {
        RadarDatabase db = RadarDatabase.getInstance();
        return db.getRadarType(type);
    }

    public String getAlertName()
    {
        Resources r = RadarApp.getInstance().getResources();
        // nameIndex must fall inside the alert_name array.
        return r.getStringArray(R.array.alert_name)[nameIndex];
    }

    /**
     * Builds an alert: the id argument goes to alertId, the id field keeps 0, and speedLimit and
     * rangeMeters stay 0.
     */
    public RadarAlert(int id, int name, String end, String value, double latitude, double longitude)
    {
        type = 11;
        alertId = id;
        nameIndex = name;
        customMessage = value;

        // end must be "hour:minute:second" with three integer parts, e.g. "07:30:00" gives 7, 30
        // and 0; fewer parts or non-numeric text throw.
        String[] parts = end.split(":");
        time = new Clock();
        time.hour = Integer.valueOf(parts[0]);
        time.minute = Integer.valueOf(parts[1]);
        time.second = Integer.valueOf(parts[2]);

        // flags starts at 2 and gains bit 1 for name index 1, giving 3.
        flags = 2;
        if (name == 1)
        {
            flags |= 1;
        }

        this.label = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.enabled = true;

        location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        lastLocation = null;
        lastDistance = -1d;
        // Seconds are ignored, e.g. 07:30:00 gives 450 minutes.
        int totalMinutes = time.hour * 60 + time.minute;
        this.slot = 4;
        // Starting at 4, slot drops by one for each entry of warningIntervals, walked from the
        // last backwards, that totalMinutes exceeds, stopping at the first entry it does not
        // exceed; if only the last two entries are below totalMinutes, slot ends at 2.
        for (int i = RadarDatabase.warningIntervals.length - 1; totalMinutes > RadarDatabase.warningIntervals[i]; --i)
        {
            this.slot--;
        }
    }
}
