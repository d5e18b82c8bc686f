/*
 * Checks RadarServerApi calls against a RadarStandInServer on port 8089, which serves files from
 * src/main/assets and is started before each test and stopped after it. Each call is given an
 * Answer, and the test blocks on that Answer with await. The answer arrives through the main
 * looper, so await keeps idling that looper until onResponse has run. The tests send an alert and
 * read it back, confirm a mobile radar and read its reliability, and ask the country of two
 * positions.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarDatabaseTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import common.web.api.ApiError;
import radarserver.RadarStandInServer;

@RunWith(RobolectricTestRunner.class)
public class RadarServerApiTest {
    private RadarStandInServer server;

    /** One answer of the server, waited for while the main looper runs. */
    static class Answer implements RadarServerApi.ResponseCallback {
        JSONObject response;
        ApiError error;
        boolean done;

        @Override
        public void onResponse(JSONObject response, ApiError error) {
            this.response = response;
            this.error = error;
            done = true;
        }

        /**
         * Idles the main looper up to 500 times with a 20 ms sleep after each, so about 10 s of
         * sleep at most, and stops early once onResponse has set done. If no answer came, the
         * assertion fails the test. It returns itself so a call can chain, as in
         * sent.await().error.
         */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("answered", true, done);
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new RadarStandInServer(8089, new File("src/main/assets"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anAlertSentIsReturnedByTheAlertsOfThatPlace() throws Exception {
        Location place = new Location("gps");
        place.setLatitude(40.45);
        place.setLongitude(-3.69);
        Answer sent = new Answer();
        RadarServerApi.notifyAlert(place, 3, "Accident", sent);
        assertNull(sent.await().error);

        Answer alerts = new Answer();
        // 40.451 is a thousandth of a degree, roughly 110 m, north of where the alert was sent, so
        // the alert should come back in alerts_near rather than needing the exact point.
        RadarServerApi.getAlerts(40.451, -3.69, alerts);
        JSONArray near = alerts.await().response.getJSONArray("alerts_near");
        assertEquals(1, near.length());
        assertEquals("Accident", near.getJSONObject(0).getString("txt"));

        Answer again = new Answer();
        // The same text and type from the same place a second time is expected to be refused with
        // error code 4, while the first send had no error.
        RadarServerApi.notifyAlert(place, 3, "Accident", again);
        assertEquals(4, again.await().error.code);
    }

    @Test
    public void aConfirmationChangesAMobileRadarsReliability() throws Exception {
        RadarDatabase db = RadarDatabaseTest.load("es");
        RadarAlert mobile = db.pois.get(2);
        Answer before = new Answer();
        RadarServerApi.getMobileRadarReliability(mobile, before);
        // Read before any confirmation; the last assertion expects 0.5 for this radar.
        double unknown = before.await().response.getDouble("reliability");

        Answer confirmed = new Answer();
        // Confirming with false is expected to move the reliability from 0.5 to 0.0, checked with
        // a 1e-9 tolerance.
        RadarServerApi.confirmRadar(mobile, false, confirmed);
        confirmed.await();
        Answer after = new Answer();
        RadarServerApi.getMobileRadarReliability(mobile, after);
        assertEquals(0.0, after.await().response.getDouble("reliability"), 1e-9);
        assertEquals(0.5, unknown, 1e-9);
    }

    @Test
    public void aPositionInsideASampleCountryHasThatCountryAndOneOutsideHasNone() throws Exception {
        Answer madrid = new Answer();
        RadarServerApi.getCountry(40.45, -3.69, madrid);
        assertEquals("es", madrid.await().response.getString("country_code"));

        Answer ocean = new Answer();
        // Latitude 0, longitude -30 is outside each sample country, so the server answers with an
        // error instead of a country_code.
        RadarServerApi.getCountry(0, -30, ocean);
        assertNotNull(ocean.await().error);
    }
}
