/*
 * Runs the GPS tracker service end to end under Robolectric. Each test starts a local HTTP server
 * over src/main/assets, binds and starts GPSTracker, opens MainActivity, and then feeds fixes
 * through the shadow LocationManager. fix() moves the main looper one second per fix and calls
 * record() before and after each one, so new player log lines, the alert dialog appearing and each
 * new poll dialog become one ordered events list that the tests compare. get() reads the server's
 * scripts directly, so confirmations and community alerts are checked on the server's side.
 * tearDown closes the screen, destroys the service if it is still the live instance, waits for the
 * timer threads and only then stops the server.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarDatabaseTest;
import com.bridemex.radarbot.ui.RadarPollDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import radarserver.RadarStandInServer;

/** The radar alert engine while driving: GPSTracker started and bound by the app, fed by LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {
    /**
     * The server is started on this port in setUp, and get() builds its URLs on it.
     */
    private static final int port = RadarStandInServer.DEFAULT_PORT;
    private RadarStandInServer server;
    private Application app;
    private ServiceController<GPSTracker> controller;
    private ActivityController<MainActivity> main;
    private GPSTracker tracker;
    private MainActivity activity;
    /**
     * Holds clip names (the text after the last '/' of each SOUND log line), "dialog" each time
     * the alert dialog goes from hidden to shown, and "poll" for each newly shown poll dialog, in
     * the order seen.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Index of the first "+++ PLAYER" log entry that has not been read yet, so each entry turns
     * into at most one event; it only grows.
     */
    private int logsSeen;

    @Before
    public void setUp() throws Exception {
        // Started first, before the tracker is bound and the screen opens.
        server = new RadarStandInServer(port, new File("src/main/assets"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every clip "plays" for 0.2 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The host's part: the system creates the service and hands its binder to bindService.
        controller = TrackerHost.bind();
        tracker = controller.get();
        // Loads the "es" sample radars through the RadarDatabaseTest helper, after the tracker is
        // bound.
        RadarDatabaseTest.load("es");
        idle();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // The process lifecycle's ON_RESUME, which Robolectric does not dispatch.
        RadarApp.getInstance().onAppForeground();
        idle();
        // MainActivity.onResume -> RadarApp.startGps -> restartService: the system runs the start.
        Intent start = shadowOf(app).getNextStartedService();
        // The start intent must target GPSTracker before it is handed to the controller; if the
        // app started nothing, getNextStartedService returns null and this line throws.
        assertEquals(GPSTracker.class.getName(), start.getComponent().getClassName());
        // Start flags 0 and start id 1, as the system would pass them for a first start.
        controller.withIntent(start).startCommand(0, 1);
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // The app closes: its screen (and the dialogs queued on it) goes away with it.
        main.pause().stop().destroy();
        // The system stops the service with the app; its timers end with it (a running tick finishes first).
        ShadowChoreographer.setPaused(false);
        // The service is destroyed only while GPSTracker.instance is still this service; the
        // notification test destroys it itself, and a second destroy is skipped.
        if (GPSTracker.instance == tracker) controller.destroy();
        // Waits up to 5 s for every thread named "Timer-..." (the default name of java.util.Timer
        // threads), so a running tick ends before the server stops or the next test begins.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) t.join(5000);
        }
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One fix a second on the sample road (longitude -3.69), recording sounds, alert dialog and poll. */
    private void fix(double lat, float bearing, float speedMs) {
        // One second of main-looper time passes before each fix, so the timers and delayed posts
        // of the past second run; record() then catches what they produced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        record();
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(-3.69);
        loc.setAccuracy(10);
        loc.setBearing(bearing);
        loc.setSpeed(speedMs);
        // Wall-clock and elapsed-realtime stamps of now make the fix look current to the receiver.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow delivers the fix to the registered listeners; the idle() after it runs the
        // tracker's handling on the main looper.
        shadowOf(lm).simulateLocation(loc);
        idle();
        record();
    }

    private boolean dialogShown;
    private Dialog lastPoll;

    /**
     * Only log entries past logsSeen are read. "dialog" is added only on a hidden-to-shown change,
     * because dialogShown keeps the last state. A poll counts once: lastPoll is updated whenever
     * the latest dialog is a poll, so the same poll still showing after the next fix adds nothing.
     */
    private void record() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("+++ PLAYER");
        for (; logsSeen < logs.size(); logsSeen++) {
            String msg = logs.get(logsSeen).msg;
            if (msg.startsWith("SOUND")) events.add(msg.substring(msg.lastIndexOf('/') + 1));
        }
        if (alertDialogShowing() && !dialogShown) events.add("dialog");
        dialogShown = alertDialogShowing();
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest instanceof RadarPollDialog && latest != lastPoll && latest.isShowing()) events.add("poll");
        if (latest instanceof RadarPollDialog) lastPoll = latest;
    }

    /**
     * ThemeUtils.alertDialog is a static and stays null until the first alert is built.
     */
    private static boolean alertDialogShowing() {
        return ThemeUtils.alertDialog != null && ThemeUtils.alertDialog.isShowing();
    }

    private String get(String script) throws Exception {
        // Plain GET of /ws/<script> on the loopback address; the whole body is read as UTF-8, and
        // an IOException reaches the test.
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/ws/" + script).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startsInTheForegroundAndTheNotificationStopsIt() throws Exception {
        assertEquals(tracker, GPSTracker.instance);
        assertEquals(1000, shadowOf(tracker).getLastForegroundNotificationId());
        Notification notification = shadowOf(tracker).getLastForegroundNotification();
        assertNotNull(notification.deleteIntent);

        // The Stop button of the notification's layout.
        PendingIntent stop = PendingIntent.getBroadcast(tracker, 0,
                new Intent(tracker, NotificationActionReceiver.class).setAction("ACTION_GPSTRACKER_STOP"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull(stop);
        stop.send();
        idle();
        // The receiver asks the system to stop the service; Robolectric only records that request,
        // so controller.destroy() plays the system's part.
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertNull(GPSTracker.instance);

        // Swiping the notification away quits the app.
        notification.deleteIntent.send();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drivePastTwoRadarsWarnsInOrderAndThePollAnswerReachesTheServer() throws Exception {
        // 90 km/h northward: FIXED 50 (1001, km 1), then MOBILE with no limit (1003, km 3). Frames held,
        // so the poll's 5 s countdown does not run out between the fixes.
        ShadowChoreographer.setPaused(true);
        // Each step of 0.00025 degrees is about 27.8 m (at about 111,195 m per degree), near the
        // 25 m/s of each one-second fix; about 29 fixes cover the stretch.
        for (double lat = 40.434; lat < 40.4411; lat += 0.00025) fix(lat, 0, 25);
        TextView speed = ThemeUtils.alertDialog.findViewById(R.id.tv_alert_vel);
        // 25 m/s × 3.6 = 90 km/h, the speed the dialog shows.
        assertEquals("90", speed.getText().toString());
        // indexOf gives -1 for a missing event, so 0 <= warning proves the first one is present,
        // and the chain of < proves the order: warning clip, dialog, over-limit clip, poll.
        int warning = events.indexOf("warning"), dialog = events.indexOf("dialog");
        int overLimit = events.indexOf("radar_speed_limit_warning"), poll = events.indexOf("poll");
        assertTrue(events.toString(), 0 <= warning && warning < dialog && dialog < overLimit && overLimit < poll);

        // The answer goes to the server asynchronously, so the loop polls the server up to 100
        // times, 100 ms apart, and idles the main looper between polls.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        for (int i = 0; i < 100 && !get("ws_get_mobile_radar_reliability.php?id_radar=1001").contains("\"reliability\":1"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(get("ws_get_mobile_radar_reliability.php?id_radar=1001").contains("\"reliability\":1"));

        events.clear();
        // A second stretch of about 23 fixes, north past radar 1003.
        for (double lat = 40.452; lat < 40.4576; lat += 0.00025) fix(lat, 0, 25);
        // A radar without a limit: the approach phrase, the dialog and the beep, no over-limit warning.
        assertEquals(1003, tracker.nearestRadar.id);
        // An exact list, so any extra clip or a second dialog fails the test.
        assertEquals(java.util.Arrays.asList("warning", "dialog", "beep_prox"), events);
    }

    /** Radar types 7 and 9 switched in the settings tab, which is then left by the tab bar. */
    private void switchTypes7And9InSettings() {
        // Tab 4 is settings and tab 0 is the main screen; leaving settings through the tab bar is
        // the step under test.
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(4).select();
        idle();
        // Each click toggles one checkbox, so calling this helper twice restores both types.
        SettingsFragment.instance.findPreference("key_chk_radar_7").performClick();
        SettingsFragment.instance.findPreference("key_chk_radar_9").performClick();
        tabs.getTabAt(0).select();
        idle();
    }

    /** The radars warned of (alert dialog shown) on a drive north from 40.445 (before 1002) past 1005. */
    private java.util.Set<Integer> warnedOnTheDrive() {
        java.util.Set<Integer> warned = new java.util.HashSet<>();
        // Steps of 0.0005 degrees (about 55.6 m) give about 66 fixes from before 1002 to past
        // 1005.
        for (double lat = 40.445; lat < 40.478; lat += 0.0005) {
            fix(lat, 0, 25);
            // A radar counts only while the alert dialog shows and the tracker has a nearest
            // radar.
            if (alertDialogShowing() && tracker.nearestRadar != null) warned.add(tracker.nearestRadar.id);
        }
        return warned;
    }

    @Test
    public void radarTypesSwitchedInSettingsReachTheEngineWhenTheTabBarLeavesIt() {
        fix(40.445, 0, 25);
        switchTypes7And9InSettings();
        java.util.Set<Integer> warned = warnedOnTheDrive();
        // With types 7 and 9 switched, 1002 is still warned of and 1004 and 1005 are not.
        assertTrue(warned.toString(), warned.contains(1002) && !warned.contains(1004) && !warned.contains(1005));

        switchTypes7And9InSettings();
        warned = warnedOnTheDrive();
        assertTrue(warned.toString(), warned.contains(1004) && warned.contains(1005));
    }

    @Test
    public void headingAwayFromADirectionalRadarGivesNoWarning() {
        // 1008 (km 8, FIXED 90) faces southbound traffic; driving north past it.
        for (double lat = 40.4985; lat < 40.5031; lat += 0.0005) fix(lat, 0, 25);
        // Not one clip, dialog or poll on the whole stretch.
        assertTrue(events.toString(), events.isEmpty());
    }

    @Test
    public void communityAlertsComeFromTheServer() throws Exception {
        // Posts a community alert of tipo_alerta 2 with the text "cone" at 40.4312; the reply must
        // carry code 0.
        String reply = get("ws_notify_alert.php?latitud=40.4312&longitud=-3.69&tipo_alerta=2&texto=cone&id_dispositivo=x");
        assertTrue(reply, reply.contains("\"code\":0"));
        // This fix is about 133 m south of the posted alert (0.0012 degrees × 111,195 m).
        fix(40.430, 0, 25);
        // The alerts arrive asynchronously; the loop waits up to 10 s for them, idling the main
        // looper between checks.
        for (int i = 0; i < 100 && RadarDatabase.getInstance().getValidPois().isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(1, RadarDatabase.getInstance().getValidPois().size());
        assertEquals("cone", RadarDatabase.getInstance().getValidPois().get(0).customMessage);
    }

    @Test
    public void lostGpsIsSpoken() throws Exception {
        fix(40.430, 0, 25);
        // The last fix is older than location_timeout (15 s); the tracker's timer checks every second.
        GPSTracker.lastLocationMillis -= 16000;
        for (int i = 0; i < 50 && !ShadowLog.getLogsForTag("+++ PLAYER").toString().contains("gps_lost_message"); i++) {
            Thread.sleep(100);
        }
        assertTrue(ShadowLog.getLogsForTag("+++ PLAYER").toString().contains("raw/gps_lost_message"));
        // After the loss, the tracker reports GPS status 1.
        assertEquals(1, tracker.getGpsStatus());
    }
}
