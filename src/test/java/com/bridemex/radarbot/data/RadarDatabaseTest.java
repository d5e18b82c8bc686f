/*
 * Loads the sample radar databases for Spain and the US and checks their counts, units, type ids
 * and first entries. It also checks which radars filterPois keeps within a radius of a position,
 * and that turning off a speed filter level removes the radar it covers from the next filtering.
 */
package com.bridemex.radarbot.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.bridemex.radarbot.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RadarDatabaseTest {
    /**
     * Public so other tests can load a country: it sets the map and database country, copies the
     * files, reloads, and idles the main looper so work the reload posted finishes before the
     * instance is read.
     */
    public static RadarDatabase load(String country) {
        AppSettings.setMapCountry(country);
        RadarDatabase.setCountry(country);
        RadarDatabase.copyDbFiles(true);
        RadarDatabase.reload();
        shadowOf(Looper.getMainLooper()).idle();
        return RadarDatabase.getInstance();
    }

    @Test
    public void loadsEachSampleCountryWithItsUnitsAndSkipsUnknownTypes() {
        RadarDatabase es = load("es");
        assertEquals(12, es.pois.size());
        assertEquals("km/h", es.getSpeedUnit());
        assertEquals(2, es.getRadarIdByType("FIXED"));
        assertEquals(50, es.pois.get(0).speedLimit);

        RadarDatabase us = load("us");
        assertEquals(12, us.pois.size());
        assertEquals("mph", us.getSpeedUnit());
        assertEquals(2001, us.pois.get(0).id);
    }

    @Test
    public void filtersTheRadarsNearAPosition() {
        RadarDatabase es = load("es");
        Location between = new Location("gps");
        between.setLatitude(40.4445);
        between.setLongitude(-3.69);
        // With a 1000 m radius only ids 1001 and 1002 end up in radialPois, fewer than the full
        // list.
        es.filterPois(between, 1000);

        Set<Integer> near = new HashSet<>();
        for (RadarAlert radar : es.radialPois) near.add(radar.id);
        assertEquals(Set.of(1001, 1002), near);
        assertTrue(es.pois.size() > near.size());
    }

    @Test
    public void imperialSpeedLevelsUnseenAtAMetricStartKeepTheirDefaults() {
        // Loading the metric country first builds the settings at a km/h start; after the US load
        // the 35 mph level must still be on, so radar 2002 is the first one found within 100 m.
        load("es");
        AppSettings settings = AppSettings.getInstance();
        RadarDatabase us = load("us");
        Location atFixed35 = new Location("gps");
        atFixed35.setLatitude(33.469);
        atFixed35.setLongitude(-112.074);
        us.filterPois(atFixed35, 100);
        assertEquals(2002, us.radialPois.get(0).id);

        // Turning off the 35 level is read by the next filterPois call, which then leaves radar
        // 2002 out.
        settings.fixedRadarFilters.put(35, false);
        us.filterPois(atFixed35, 100);
        assertFalse(us.radialPois.stream().anyMatch(radar -> radar.id == 2002));
    }
}
