package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.bridemex.radarbot.data.RadarDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBackTest {
    @Test
    public void backAsksWhetherToKeepRunningAndStopEndsGpsAndTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        GPSTracker tracker = TrackerHost.bind().get();
        AppSettings.setMapCountry("es");
        RadarDatabase.setCountry("es");
        RadarDatabase.copyDbFiles(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty()); // onResume started GPS
        // Dialogs the main screen queued at start (left to their own jobs) are closed by the user.
        ReflectionHelpers.setStaticField(com.bridemex.radarbot.ui.alert.AlertDialog.class, "showingDialog", null);

        AppSettings.getInstance().backgroundGps = true;
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.text_exit_gps), ((TextView) exit.findViewById(R.id.dialog_message)).getText().toString());
        exit.findViewById(R.id.dialog_negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RadarApp.getInstance().isGpsActive());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(main.isFinishing());
    }
}
