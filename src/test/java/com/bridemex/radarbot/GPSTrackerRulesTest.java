package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarDatabaseTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the radar alert engine rests on, on the sample radars of "es" (and "us" for imperial units). */
@RunWith(RobolectricTestRunner.class)
public class GPSTrackerRulesTest {
    private GPSTracker tracker;
    private RadarDatabase db;

    @Before
    public void setUp() {
        load("es");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        tracker = Robolectric.buildService(GPSTracker.class).create().get();
    }

    private void load(String country) {
        db = RadarDatabaseTest.load(country);
    }

    private RadarAlert scan(double lat, float bearing) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(-3.69);
        loc.setBearing(bearing);
        tracker.location = loc;
        tracker.recentLocations[0] = loc;
        db.filterPois(loc, 10000);
        tracker.collectNearbyRadars();
        return tracker.nearestRadar;
    }

    private RadarAlert radar(int id) {
        for (RadarAlert r : db.pois) if (r.id == id) return r;
        throw new AssertionError(id);
    }

    @Test
    public void directionAndFieldOfViewFilter() {
        // Southbound, 1008 (FIXED 90, facing southbound traffic) lies ahead and is chosen.
        assertEquals(1008, scan(40.509, 180).id);
        // Northbound before it, it faces away: muted, and a radar farther ahead is chosen instead.
        assertTrue(scan(40.4985, 0).id > 1008);
        assertTrue(radar(1008).muted);
        // Heading east, no radar lies within the 90 degree field of view.
        assertNull(scan(40.4985, 90));
        assertFalse(radar(1008).enabled);
    }

    @Test
    public void nearestIsTheLowestMarginNotFiredNorMuted() {
        RadarAlert far = radar(1001), near = radar(1002), closest = radar(1003);
        far.distanceToZone = 100;
        near.distanceToZone = 20;
        closest.distanceToZone = -50;
        closest.fired = true;
        ArrayList<RadarAlert> list = new ArrayList<>(Arrays.asList(far, near, closest));
        assertSame(near, tracker.findClosestRadar(list));
        closest.fired = false;
        assertSame(closest, tracker.findClosestRadar(list));
        closest.muted = true;
        near.muted = true;
        assertSame(far, tracker.findClosestRadar(list));
    }

    @Test
    public void distanceTrendAlertsAfterTheTicksAndStopsWhenMovingAway() {
        RadarAlert road = radar(1001);
        // ticks_detect = 2: the change, two counted ticks, then alerting.
        assertFalse(tracker.updateDistanceTrend(road, 500));
        assertFalse(tracker.updateDistanceTrend(road, 480));
        assertFalse(tracker.updateDistanceTrend(road, 460));
        assertTrue(tracker.updateDistanceTrend(road, 440));
        // Growing by 10 + 10 keeps it; 6 more (26 m in all) turns it off.
        assertTrue(tracker.updateDistanceTrend(road, 450));
        assertTrue(tracker.updateDistanceTrend(road, 460));
        assertFalse(tracker.updateDistanceTrend(road, 466));
        // Another road starts over.
        assertFalse(tracker.updateDistanceTrend(radar(1002), 300));
    }

    @Test
    public void warningDistanceBySpeedLimitAndSpeedConversion() {
        // units_si.json: 300 m at 50, 700 m at 120, 500 m with no limit; km/h from m/s.
        assertEquals(300, radar(1001).getWarningDistance());
        assertEquals(700, radar(1010).getWarningDistance());
        assertEquals(500, radar(1003).getWarningDistance());
        assertEquals(90f, db.convertSpeed(25f), 0.01f);
        assertEquals(0f, db.convertSpeed(-1f), 0f);
        // A user-chosen warning distance replaces the table.
        AppSettings.getInstance().initialWarningDistance = 1;
        assertEquals(AppSettings.distanceValues[1], radar(1010).getWarningDistance());
        AppSettings.getInstance().initialWarningDistance = 0;

        // units_imp.json: yards and mph; 330 yd at 25 mph is 301 m.
        load("us");
        assertEquals(301, radar(2001).getWarningDistance());
        assertEquals(55.92f, db.convertSpeed(25f), 0.01f);
    }

    @Test
    public void alertDialogShowsTheDistanceInTheCountrysSubunit() {
        RadarAlertDialog dialog = new RadarAlertDialog(tracker);
        dialog.updateAlert(radar(1001), 30, 277);
        TextView distance = dialog.findViewById(R.id.tv_alert_distance);
        assertEquals("277 m", distance.getText().toString());
        load("us");
        dialog.updateAlert(radar(2002), 30, 277);
        assertEquals("303 yd", distance.getText().toString());
    }

    @Test
    public void speedLimitWarningOnlyAboveANonZeroLimit() {
        RadarAlert fixed50 = radar(1001), noLimit = radar(1003);
        tracker.checkSpeedLimitWarning(fixed50, 50f);
        assertFalse(tracker.soundPlaying);
        tracker.checkSpeedLimitWarning(noLimit, 200f);
        assertFalse(tracker.soundPlaying);
        tracker.checkSpeedLimitWarning(fixed50, 51f);
        assertTrue(tracker.soundPlaying);
        assertEquals(2, tracker.soundPriority);
    }
}
