/*
 * Exercises RadarFragment on the Google Maps API under Robolectric. Setup starts a local server,
 * binds and starts the tracker, opens MainActivity, simulates a fix at 40.44, -3.69 and takes the
 * GoogleMap from the fragment's SupportMapFragment. Tests read the map's markers through
 * MarkerManager, tap them, click popup and toolbar buttons, and check the views, AppSettings, the
 * map, or the server through get(). Here idle() moves the looper a whole second, so timed work
 * queued after a step also runs. Tests that change AppSettings or the night mode set them back,
 * because both outlive the test.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarDatabaseTest;
import com.bridemex.radarbot.map.MarkerManager;
import com.bridemex.radarbot.map.RadarMarker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import radarserver.RadarStandInServer;

/** The main radar screen on the Maps stand-in, with the sample country loaded and a position set. */
@RunWith(RobolectricTestRunner.class)
public class RadarFragmentTest {
    private static final int port = RadarStandInServer.DEFAULT_PORT;
    private RadarStandInServer server;
    private Application app;
    private ServiceController<GPSTracker> controller;
    private ActivityController<MainActivity> main;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = new RadarStandInServer(port, new File("src/main/assets"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = TrackerHost.bind();
        RadarDatabaseTest.load("es");
        idle();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        RadarApp.getInstance().onAppForeground();
        idle();
        // Delivers the start intent that the screen's resume queued, as the system would.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();
        // The first fix, at 40.44 on the sample road; the marker and nearest-panel tests rely on
        // this position.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(40.44);
        loc.setLongitude(-3.69);
        loc.setAccuracy(10);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        idle();
        SupportMapFragment fragment = (SupportMapFragment) RadarFragment.instance.getChildFragmentManager()
                .findFragmentById(R.id.supportMapFragment);
        // The callback runs on the main looper, so map is set only after the idle; the assertion
        // stops setup if it never is.
        fragment.getMapAsync(m -> map = m);
        idle();
        assertNotNull(map);
    }

    @After
    public void tearDown() throws Exception {
        // The app closes: its screen (and the dialogs queued on it) goes away with it.
        main.pause().stop().destroy();
        // Destroyed only while GPSTracker.instance is still this service; it then waits up to 5 s
        // for each "Timer-..." thread before the server stops.
        if (GPSTracker.instance == controller.get()) controller.destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) t.join(5000);
        }
        server.stop();
    }

    private static void idle() {
        // Advances the main looper's clock a whole second, unlike a plain idle(), so delayed posts
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Each marker known to MarkerManager gives "Class:id" for RadarAlert data (for example
     * "AlertMarker:1001") or "Class:data" otherwise; markers without an item are skipped.
     */
    private List<String> markers() {
        List<String> found = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            RadarMarker rm = MarkerManager.getItem(m);
            if (rm != null) found.add(rm.getClass().getSimpleName() + ":" + (rm.getData() instanceof com.bridemex.radarbot.data.RadarAlert
                    ? ((com.bridemex.radarbot.data.RadarAlert) rm.getData()).id : rm.getData()));
        }
        return found;
    }

    @Test
    public void markersForVisibleRadarsSurviveReloadsWithoutDuplicatesAndOpenTheirPopup() {
        // At 40.44 the camera (zoom 17) shows radar 1001 alone.
        assertEquals("[AlertMarker:1001]", markers().toString());
        // Both broadcasts and an explicit reload come before the second read; an unchanged list
        // shows that the markers were replaced and not added again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("RadarFiltersChangedMessage"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("DatabaseLoadedMessage"));
        idle();
        RadarFragment.instance.reloadMarkers();
        idle();
        assertEquals("[AlertMarker:1001]", markers().toString());

        Marker radar = null;
        // Takes the last marker that has an item; with only 1001 on the map, that is its marker.
        for (Marker m : map.getMarkers()) if (MarkerManager.getItem(m) != null) radar = m;
        assertTrue(map.performMarkerClick(radar));
        idle();
        assertEquals(View.VISIBLE, view(R.id.popoupGroup).getVisibility());

        // Confirm reaches ws_confirm_radar; share starts an ACTION_SEND with an image.
        view(R.id.button_confirm).performClick();
        // The confirm is sent asynchronously; sleep() polls up to 100 times, 100 ms apart, idling
        // the main looper each time.
        for (int i = 0; i < 100 && !get("ws_get_mobile_radar_reliability.php?id_radar=1001").contains("\"reliability\":1"); i++) {
            sleep();
        }
        assertTrue(get("ws_get_mobile_radar_reliability.php?id_radar=1001").contains("\"reliability\":1"));
        view(R.id.button_share).performClick();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // When a chooser is started, EXTRA_INTENT holds the ACTION_SEND; otherwise the started
        // intent is itself the send, and both cases are read the same way.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, (send != null ? send : chooser).getAction());
        assertNotNull((send != null ? send : chooser).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aTappedMarkersPopupLiesInsideTheTabInPortrait() {
        Marker radar = null;
        for (Marker m : map.getMarkers()) if (MarkerManager.getItem(m) != null) radar = m;
        assertTrue(map.performMarkerClick(radar));
        idle();
        View popup = view(R.id.container);
        assertTrue(popup.getHeight() > 0);
        // The popup must lie fully inside the fragment's view, from 0 to its height.
        assertTrue(popup.getTop() >= 0 && popup.getBottom() <= RadarFragment.instance.getView().getHeight());
    }

    @Test
    public void alertMarkerOpensItsPopupAndItsConfirmReachesTheServer() {
        // The alert is posted about 11 m north of the fix (0.0001 degrees × 111,195 m).
        assertTrue(get("ws_notify_alert.php?latitud=40.4401&longitud=-3.69&tipo_alerta=2&texto=cone&id_dispositivo=x").contains("\"code\":0"));
        // Fetched directly instead of waiting for the tracker to fetch it.
        GPSTracker.instance.fetchNearbyAlerts();
        for (int i = 0; i < 100 && RadarDatabase.getInstance().getValidPois().isEmpty(); i++) sleep();
        RadarFragment.instance.reloadMarkers();
        idle();
        Marker alert = null;
        for (Marker m : map.getMarkers()) {
            // The alert must show as a CompactAlertMarker; the failure message lists every marker
            // found.
            if (MarkerManager.getItem(m) instanceof com.bridemex.radarbot.map.CompactAlertMarker) alert = m;
        }
        assertNotNull(markers().toString(), alert);
        assertTrue(map.performMarkerClick(alert));
        idle();
        view(R.id.button_confirm).performClick();
        // Confirmation is checked through the server's alert list, polled until it contains
        // "ok":1.
        for (int i = 0; i < 100 && !get("ws_get_alerts.php?latitud=40.44&longitud=-3.69").contains("\"ok\":1"); i++) sleep();
        assertTrue(get("ws_get_alerts.php?latitud=40.44&longitud=-3.69").contains("\"ok\":1"));
    }

    @Test
    public void nearestPanelShowsTheRadarAhead() {
        // The panel shows the address of the radar ahead and a distance of "0 m" for the fix made
        // in setup.
        assertEquals("Paseo de la Castellana (Madrid), km 1", ((TextView) view(R.id.tv_address_nearest)).getText().toString());
        assertEquals("0 m", ((TextView) view(R.id.tv_distance_nearest)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.nearest_layout).getVisibility());
    }

    @Test
    public void toolbarButtonsChangeWhatTheyName() {
        AppSettings settings = AppSettings.getInstance();
        // The starting values are kept so each toggle's expected result can be worked out from
        // them.
        int mode = settings.screenMode, night = settings.nightMode;
        boolean traffic = settings.showTraffic;
        assertTrue(settings.showMap);
        view(R.id.showMapBarButton).performClick();
        idle();
        assertFalse(settings.showMap);
        assertEquals(View.GONE, view(R.id.mapFragmentContainer).getVisibility());
        view(R.id.showMapBarButton).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.mapFragmentContainer).getVisibility());
        view(R.id.mapModeBarButton).performClick();
        idle();
        // screenMode switches between 0 and 1: from 0 it becomes 1, from 1 it becomes 0.
        assertEquals(1 - mode, settings.screenMode);
        view(R.id.showTrafficBarButton).performClick();
        idle();
        assertEquals(!traffic, settings.showTraffic);
        assertEquals(!traffic, map.isTrafficEnabled());
        view(R.id.nightModeBarButton).performClick();
        idle();
        // nightMode steps through three values: 0 to 1, 1 to 2, and 2 back to 0.
        assertEquals((night + 1) % 3, settings.nightMode);
    }

    @Test
    public void mapHoldsOneMarkerPerCameraInViewAcrossReloads() {
        // m30_norte (40.47, -3.68) is the only camera a zoom-17 view around it shows.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(40.47);
        loc.setLongitude(-3.68);
        loc.setAccuracy(10);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        idle();
        // Exactly one camera marker before and after the broadcast and reload proves that reloads
        // add none twice.
        assertEquals("[m30_norte]", cameras().toString());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("RadarFiltersChangedMessage"));
        idle();
        RadarFragment.instance.reloadMarkers();
        idle();
        assertEquals("[m30_norte]", cameras().toString());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void hidingTheMapShowsTheRadarView() {
        assertTrue(AppSettings.getInstance().showMap);
        view(R.id.showMapBarButton).performClick();
        idle();
        View radar = RadarFragment.instance.radarView;
        assertEquals(View.VISIBLE, radar.getVisibility());
        // The radar view must be laid out with a non-zero size before it is drawn.
        assertTrue(radar.getWidth() > 0 && radar.getHeight() > 0);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(radar.getWidth(), radar.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        radar.draw(new android.graphics.Canvas(bitmap));
        // onDraw fills the scope with its opaque background (the view's own background is clear).
        assertEquals(0xFF, android.graphics.Color.alpha(bitmap.getPixel(1, 1)));
        // The map is shown again because AppSettings keeps showMap for the next tests.
        view(R.id.showMapBarButton).performClick(); // AppSettings outlives the test: show the map again
        idle();
    }

    @Test
    public void radarViewSortsRadarsLessThanAMetreApart() {
        // Seed 1 repeats the same positions on each run; each offset is up to 3/111,195 of a
        // degree, about 3 m, so among 500 radars many pairs lie under a metre apart.
        Random random = new Random(1);
        for (int i = 0; i < 500; i++) {
            RadarDatabase.getInstance().radialPois.add(new RadarAlert(
                    0, 40.44 + random.nextDouble() * 3 / 111_195, -3.69, 2, 50, "", 0, 500, 0, 0));
        }
        // The test passes when drawing these radars throws nothing.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ((View) RadarFragment.instance.radarView).draw(new Canvas(bitmap)); // threw IllegalArgumentException
    }

    @Test
    public void tintedNightMapStyleKeepsSixDigitColours() {
        int colour = AppSettings.getInstance().nightModeColor;
        // The old colour is saved, and it and the day mode are restored before the assertion, so
        // they come back even when the check fails.
        AppSettings.getInstance().nightModeColor = 3;
        NightModeManager.getInstance().setMode(2);
        idle();
        String json = map.getMapStyle().getJson();
        AppSettings.getInstance().nightModeColor = colour; // both outlive the test: back to day
        NightModeManager.getInstance().setMode(1);
        assertTrue(json, json.contains("\"#40c4ff\"")); // the tint on white, without its alpha byte
    }

    /**
     * Names of the Camera data behind each CameraMarker on the map.
     */
    private List<String> cameras() {
        List<String> found = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (MarkerManager.getItem(m) instanceof com.bridemex.radarbot.map.CameraMarker) {
                found.add(((com.bridemex.radarbot.cameras.Camera) MarkerManager.getData(m)).name);
            }
        }
        return found;
    }

    /**
     * Views are looked up under the static RadarFragment.instance, the fragment that is current.
     */
    private View view(int id) {
        return RadarFragment.instance.getView().findViewById(id);
    }

    /**
     * The sleep lets background work go on, and the idle then runs the callbacks it posted to the
     * main looper; an interrupt becomes a RuntimeException.
     */
    private static void sleep() {
        try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An IOException is wrapped unchecked, so the tests and their polling loops need no throws
     * clause.
     */
    private String get(String script) {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + port + "/ws/" + script).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
