/*
 * Robolectric tests of the alerts tab. Each test starts a local server on a free port, binds the
 * GPS tracker with the es sample data, opens MainActivity and gives the tracker a fix in Madrid,
 * in that order, because feedFix needs both the tracker that startTracker stored and a
 * started-service intent already queued. One test reports an alert, refreshes both lists, opens
 * the alert on the map and deletes it. The other checks the empty cell and the error cell.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarDatabaseTest;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import common.web.api.ApiError;
import radarserver.RadarStandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTabTest {
    /**
     * Each test sets this. A test that stops the server itself sets it back to null.
     */
    private RadarStandInServer server;

    @After
    public void tearDown() {
        // useEndpointPort(0) clears the system property and the cached entry again, so the next
        // test starts without the override.
        if (server != null) server.stop();
        useEndpointPort(0);
    }

    /** Points the app's web-service endpoint at a free port (Remote Config override); 0 restores it. */
    public static int useEndpointPort(int port) {
        try {
            // A negative port asks for a free one. Binding a ServerSocket to port 0 lets the
            // system pick the port, and the socket is then closed so the server can bind it.
            if (port < 0) {
                java.net.ServerSocket socket = new java.net.ServerSocket(0);
                port = socket.getLocalPort();
                socket.close();
            }
            if (port == 0) System.clearProperty("firebase.remoteconfig.endpoint_ws_radarbot");
            else System.setProperty("firebase.remoteconfig.endpoint_ws_radarbot", "http://127.0.0.1:" + port + "/ws");
            // RemoteConfig keeps what it read once; forget the endpoint so the override is read.
            java.lang.reflect.Field cache = RemoteConfig.class.getDeclaredField("cache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(RemoteConfig.getDefault())).remove("endpoint_ws_radarbot");
            // After the override comes a fetch with a zero minimum interval and an activate. The
            // return value is the port actually used, which startServer hands to the server.
            com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().fetch(0);
            com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activate();
            return port;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static RadarStandInServer startServer() throws java.io.IOException {
        // The port is chosen and set as the endpoint before the server starts, so the app and the
        // server meet on it. The server serves files from src/main/assets.
        RadarStandInServer server = new RadarStandInServer(useEndpointPort(-1), new File("src/main/assets"));
        server.start();
        return server;
    }

    public static Location madrid() {
        Location fix = new Location("gps");
        fix.setLatitude(40.43);
        fix.setLongitude(-3.69);
        return fix;
    }

    /** The host's part: GPSTracker bound, the sample country loaded, a fix in Madrid. */
    static org.robolectric.android.controller.ServiceController<GPSTracker> tracker;

    public static void startTracker() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The bound tracker's controller goes in the static field that feedFix uses. The final
        // idle runs whatever the bind and the load posted.
        tracker = TrackerHost.bind();
        RadarDatabaseTest.load("es");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's part: the tracker started, at a fix in Madrid. The fix is set, not delivered, so the
     * tracker's first-fix licence check (which refuses, and whose dialog holds back the app's other
     * dialogs) stays out of these tests.
     */
    public static void feedFix() throws Exception {
        // Delivers the queued start intent to the bound tracker with flags 0 and start id 1. The
        // idle then runs its posted work before the fix is set.
        tracker.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        GPSTracker.instance.location = madrid();
    }

    public static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 10 seconds and idles the main looper each time, so results
        // posted to it can run. The check after the loop fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !done.call()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Drags from y 10 to 1000 in 50 moves of 20 px and ends after 1100 ms. That is far enough
        // to start a refresh, as the assertion below confirms.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // The spinner's end animation, which would call the listener, does not run here: call it.
        assertTrue(layout.isRefreshing());
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String firstCellText(ListView list) {
        // Builds a fresh view for row 0 from the adapter. It returns null when that cell has no
        // R.id.text view, which the callers' equals checks treat as not ready yet.
        View cell = list.getAdapter().getView(0, null, list);
        TextView text = cell.findViewById(R.id.text);
        return text != null ? text.getText().toString() : null;
    }

    @Test
    public void refreshedListsShowTheReportedAlertAndATapShowsItOnTheMap() throws Exception {
        server = startServer();
        startTracker();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        feedFix();
        final boolean[] sent = {false};
        // Reports an alert at Madrid through the API with the arguments 3 and obras. sent becomes
        // true only on a response without error.
        RadarServerApi.notifyAlert(madrid(), 3, "obras", new RadarServerApi.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, ApiError error) {
                sent[0] = error == null;
            }
        });
        waitUntil(() -> sent[0]);

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertsActivity tab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AlertsActivity) tab = (AlertsActivity) f;
        View root = tab.getCurrentFragment().getView();
        final ListView list = root.findViewById(R.id.list);

        // The refresh must bring back the reported alert, known by its message, as the only row.
        // The My alerts list must then hold the same alert id.
        pullToRefresh((SwipeRefreshLayout) root.findViewById(R.id.swipeLayout));
        waitUntil(() -> list.getAdapter().getItem(0) != null
                && "obras".equals(((RadarAlert) list.getAdapter().getItem(0)).customMessage));
        RadarAlert alert = (RadarAlert) list.getAdapter().getItem(0);
        assertEquals(1, list.getAdapter().getCount());
        root.findViewById(R.id.tabButtonMyAlerts).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(alert.alertId, ((RadarAlert) list.getAdapter().getItem(0)).alertId);

        // Tapping the row switches to tab 0 and shows the alert's popup on the map fragment.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        View popup = RadarFragment.instance.getView().findViewById(R.id.popoupGroup);
        assertEquals(View.VISIBLE, popup.getVisibility());

        // Its owner deletes it from the map's popup, and the lists follow.
        View delete = RadarFragment.instance.getView().findViewById(R.id.button_action);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Delete asks for confirmation. Pressing the positive button removes the alert, and the
        // test waits until the database has no alert POIs left before checking the toast text.
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.bridemex.radarbot.ui.alert.AlertDialog confirm =
                (com.bridemex.radarbot.ui.alert.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> RadarDatabase.getInstance().getAlertPois().isEmpty());
        assertEquals(activity.getString(R.string.alert_deleted_ok),
                ((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getText().toString());
        confirm.dismiss();
    }

    @Test
    public void emptyAndErrorCells() throws Exception {
        server = startServer();
        startTracker();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        feedFix();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertsActivity tab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AlertsActivity) tab = (AlertsActivity) f;
        View root = tab.getCurrentFragment().getView();
        final ListView list = root.findViewById(R.id.list);
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipeLayout);
        // With no alert reported, the My alerts list shows the no-alerts text in its first cell
        // once the refresh ends.
        root.findViewById(R.id.tabButtonMyAlerts).performClick();
        pullToRefresh(swipe);
        final String none = activity.getString(R.string.no_published_alerts_mesage);
        waitUntil(() -> !swipe.isRefreshing() && none.equals(firstCellText(list)));

        // The server gone: the refresh fails and the cell says so.
        server.stop();
        // Set to null so tearDown does not stop the server again. The next refresh finds no
        // server, so the cell shows the error text.
        server = null;
        pullToRefresh(swipe);
        final String error = activity.getString(R.string.error_getting_alerts);
        waitUntil(() -> error.equals(firstCellText(list)));
    }
}
