/*
 * Tests the way out of the main screen. With backgroundGps on, back opens a dialog asking whether
 * to keep GPS running, and its negative button (Stop) stops GPS, drops the tracker binding and
 * finishes the activity. The second test goes through the same Stop, then turns the GPS provider
 * off and reopens the screen through openWithTracker, expecting the gps_inactive prompt among the
 * shown dialogs. Both tests set the "es" country and copy its database files before the screen is
 * built.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.bridemex.radarbot.data.RadarDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBackTest {
    @Test
    public void backAsksWhetherToKeepRunningAndStopEndsGpsAndTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Bound before MainActivity is built, so the bind made from its onResume gets the tracker.
        GPSTracker tracker = TrackerHost.bind().get();
        AppSettings.setMapCountry("es");
        RadarDatabase.setCountry("es");
        RadarDatabase.copyDbFiles(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-empty list of bound connections shows that GPS was started when the screen
        // resumed.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty()); // onResume started GPS
        // Dialogs the main screen queued at start (left to their own jobs) are closed by the user.
        ReflectionHelpers.setStaticField(com.bridemex.radarbot.ui.alert.AlertDialog.class, "showingDialog", null);

        // Setting backgroundGps is what makes back ask instead of closing; the message read below
        // must be text_exit_gps.
        AppSettings.getInstance().backgroundGps = true;
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.text_exit_gps), ((TextView) exit.findViewById(R.id.dialog_message)).getText().toString());
        // The negative button is Stop; the three checks after it are GPS inactive, no service
        // connection left, and the screen finishing.
        exit.findViewById(R.id.dialog_negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RadarApp.getInstance().isGpsActive());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void gpsOffPromptShowsWhenTheScreenOpensAgainAfterStop() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        AppSettings.setMapCountry("es");
        RadarDatabase.setCountry("es");
        RadarDatabase.copyDbFiles(true);
        MainActivity main = openWithTracker(app);
        AppSettings.getInstance().backgroundGps = true;
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative_button).performClick(); // Stop
        shadowOf(Looper.getMainLooper()).idle();

        // The provider is turned off only after the stop, so it is the second opening that finds
        // GPS off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main = openWithTracker(app);
        boolean prompt = false;
        // Every shown dialog is checked, because other dialogs can be shown too; only one still
        // showing whose dialog_message text equals gps_inactive counts, and dialogs without that
        // view give a null message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.dialog_message);
            prompt |= dialog.isShowing() && message != null
                    && main.getString(R.string.gps_inactive).equals(message.getText().toString());
        }
        assertTrue(prompt);
    }

    /** The main screen opens; the system starts the tracker that its onResume asks for. */
    private static MainActivity openWithTracker(Application app) {
        // A fresh controller for each opening, because the earlier service was stopped.
        ServiceController<GPSTracker> tracker = TrackerHost.bind();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Dialogs the main screen queued at start (left to their own jobs) are closed by the user.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        // Takes the start intent that onResume sent off the queue and delivers it to this service
        // as the system would.
        tracker.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
