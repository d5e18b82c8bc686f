package com.bridemex.radarbot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.bridemex.radarbot.data.RadarDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import radarserver.RadarStandInServer;

/**
 * The app's start in its host, Robolectric (not a test: the suite runs *Test only). Starts the radar
 * stand-in server, runs the app, and writes target/start/<run>-<n>-<screen>.png for each screen
 * reached and target/start/<run>.log:
 * {@code mvn -B test -Dtest=StartApp#splash -Dsurefire.failIfNoSpecifiedTests=false} (the launcher, Splash,
 * ends on the licence refusal) and {@code -Dtest=StartApp#main} (the main screen behind the licence check,
 * driven past a sample radar; the tracker's own licence check on the first fix puts the refusal over it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final File OUT = new File("target/start");
    private int shots;

    @Test
    public void splash() throws Exception {
        RadarStandInServer server = start("splash");
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        shoot("splash", "launcher", splash.getWindow().getDecorView());
        idle(Duration.ZERO);
        shoot("splash", "licence-refused", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        server.stop();
    }

    @Test
    public void main() throws Exception {
        RadarStandInServer server = start("main");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GPSTracker tracker = TrackerHost.bind().get();
        // The device plays any sound for half a second.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        AppSettings.setMapCountry("es");
        RadarDatabase.setCountry("es");
        RadarDatabase.copyDbFiles(true);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(Duration.ZERO);
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null)
            if (GPSTracker.class.getName().equals(command.getComponent().getClassName()))
                tracker.onStartCommand(command, 0, 1); // the system starts the service it was sent
        shoot("main", "main", main.getWindow().getDecorView());

        // Northward on longitude -3.69 at 25 m/s, past the radar at 40.44.
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (double lat = 40.430; lat <= 40.4415; lat += 0.0005) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(-3.69);
            fix.setSpeed(25f);
            fix.setBearing(0f);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            idle(Duration.ofSeconds(2));
            if (lat >= 40.4375 && lat < 40.438 || lat > 40.4395 && lat < 40.44) {
                shoot("main", String.format("at-%.4f", lat), main.getWindow().getDecorView());
                Dialog alert = ThemeUtils.alertDialog; // the radar alert pop-up, when on screen
                if (alert != null && alert.isShowing())
                    shoot("main", String.format("alert-at-%.4f", lat), alert.getWindow().getDecorView());
            }
        }
        shoot("main", "past-the-radar", main.getWindow().getDecorView());
        server.stop();
    }

    private RadarStandInServer start(String run) throws Exception {
        OUT.mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(OUT, run + ".log")), true);
        RadarStandInServer server = new RadarStandInServer(8089, new File("src/main/assets"));
        try {
            server.start();
        } catch (java.net.BindException e) {
            System.out.println("port 8089 taken: the stand-in server already running there answers");
        }
        return server;
    }

    private void shoot(String run, String name, View view) throws Exception {
        idle(Duration.ZERO);
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(OUT, String.format("%s-%d-%s.png", run, ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
