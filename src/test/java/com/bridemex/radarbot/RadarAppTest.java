/*
 * Checks RadarApp's GPS switch and its reaction to the process lifecycle. startGps() queues a
 * start of GPSTracker, which the helper delivers to the tracker bound before each test;
 * isGpsActive then follows start and stop. ON_RESUME and ON_PAUSE of the process set
 * isInBackground and send ResumeAppMessage or PauseAppMessage as local broadcasts, and a pause
 * stops GPS only while backgroundGps is off.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadarAppTest {
    private RadarApp app;
    private GPSTracker tracker;

    @Before
    public void bindTracker() {
        app = (RadarApp) RuntimeEnvironment.getApplication();
        // Bound before every test, so the binding made by startGps reaches this tracker.
        tracker = TrackerHost.bind().get();
    }

    /** Starts GPS as the app does and lets the system start the command it was sent. */
    private void startGps() {
        app.startGps();
        shadowOf(Looper.getMainLooper()).idle();
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), command.getComponent().getClassName());
        // onStartCommand is called directly on the tracker instead of going through the
        // controller.
        tracker.onStartCommand(command, 0, 1);
    }

    @Test
    public void startGpsBindsAndStartsTheTracker() {
        assertFalse(app.isGpsActive());
        startGps();
        assertTrue(app.isGpsActive());
        app.stopGps();
        assertFalse(app.isGpsActive());
    }

    @Test
    public void backgroundStopsGpsUnlessBackgroundRunningIsOn() {
        final List<String> heard = new ArrayList<>();
        // Both actions share the prefix; the receiver keeps only the suffix, and the test reads
        // the last entry heard.
        IntentFilter filter = new IntentFilter("com.renroren.app.PauseAppMessage");
        filter.addAction("com.renroren.app.ResumeAppMessage");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring("com.renroren.app.".length()));
            }
        }, filter);
        startGps();

        // The process lifecycle as the system drives it (it is one per JVM, shared by the tests).
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The registry is shared by the tests, so each step sends an explicit event rather than
        // trusting the state left behind.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        shadowOf(Looper.getMainLooper()).idle(); // local broadcasts arrive on the main looper
        assertFalse(RadarApp.isInBackground());
        assertEquals("ResumeAppMessage", heard.get(heard.size() - 1));

        // With background running on, the app is paused and marked as in the background, yet GPS
        // stays active.
        AppSettings.getInstance().backgroundGps = true;
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RadarApp.isInBackground());
        assertEquals("PauseAppMessage", heard.get(heard.size() - 1));
        assertTrue(app.isGpsActive());

        // Resuming first matters: an ON_PAUSE while already paused leaves the registry's state
        // unchanged, and no observer would hear it.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        AppSettings.getInstance().backgroundGps = false;
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        // Checked without idling the looper, so the stop happens within the ON_PAUSE dispatch.
        assertFalse(app.isGpsActive());
    }
}
