/*
 * Drives the cameras tab of MainActivity with the es sample data and a local server on port 8089.
 * The first test walks states, roads and cameras, waits for the camera images, reloads and shares
 * one, then walks back up with Back. The second test checks that the us data gives no cameras tab.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bridemex.radarbot.cameras.Camera;
import com.bridemex.radarbot.data.RadarDatabaseTest;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radarserver.RadarStandInServer;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
    private RadarStandInServer server;

    @After
    public void tearDown() {
        // Only the first test starts a server, so the null check is needed.
        if (server != null) server.stop();
    }

    private MainActivity openMain(String country) {
        Application app = RuntimeEnvironment.getApplication();
        // Binds the tracker and loads the country's sample data before the activity is built, then
        // idles so the activity's posted setup runs.
        GPSTracker tracker = TrackerHost.bind().get();
        RadarDatabaseTest.load(country);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView topList(CameraListActivity tab) {
        // The tab's current fragment changes with the level shown, so the tests look the list up
        // again after each click and each Back.
        Fragment top = tab.getCurrentFragment();
        return top.getView().findViewById(R.id.list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Cameras are listed by their name field. Any other row is taken to be a string, such
            // as a state or road name.
            names.add(item instanceof Camera ? ((Camera) item).name : (String) item);
        }
        return names;
    }

    private static void click(ListView list, int position) {
        // The position also serves as the row id. Idling lets any work the click posted finish
        // before the next lookup.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesStatesRoadsAndCameraImagesThenBackWalksUp() throws Exception {
        server = new RadarStandInServer(8089, new File("src/main/assets"));
        server.start();
        MainActivity activity = openMain("es");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // For this country the cameras tab is on page 3, and its fragment is found among the
        // activity's fragments.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        CameraListActivity tab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof CameraListActivity) tab = (CameraListActivity) f;
        assertNotNull(tab);

        ListView list = topList(tab);
        assertEquals(Arrays.asList("Madrid", "Toledo"), names(list));
        // Madrid, row 0, leads to its roads A-1 and M-30, and M-30, row 1, leads to its three
        // cameras.
        click(list, 0);
        list = topList(tab);
        assertEquals(Arrays.asList("A-1", "M-30"), names(list));
        click(list, 1);
        list = topList(tab);
        assertEquals(Arrays.asList("m30_norte", "m30_sur", "m30_este"), names(list));

        // Each cell starts its image load; wait (bounded) for all of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // The list gets a 480 by 4000 size so it can lay out rows. Calling getView for rows 0 to 2
        // then starts each camera's image load.
        list.layout(0, 0, 480, 4000);
        List<Camera> cams = new ArrayList<>();
        for (int i = 0; i < 3; i++) cams.add((Camera) list.getAdapter().getItem(i));
        for (int i = 0; i < 3; i++) list.getAdapter().getView(i, null, list);
        // Polls for up to 10 seconds, idling the main looper every 20 ms, until all three images
        // are set.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && (cams.get(0).image == null || cams.get(1).image == null || cams.get(2).image == null)) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(cams.get(0).image);
        // Only the first camera gets a real image. The other two end with the shared error bitmap,
        // the same instance each time.
        assertNotSame(Camera.getErrorBitmap(), cams.get(0).image);
        assertSame(Camera.getErrorBitmap(), cams.get(1).image);
        assertSame(Camera.getErrorBitmap(), cams.get(2).image);

        // Reload fetches the image again.
        View cell = list.getAdapter().getView(0, null, list);
        cell.findViewById(R.id.reloadButton).performClick();
        // Reload marks the camera as loading at once, and the wait below runs until loading ends.
        assertTrue(cams.get(0).isLoading());
        end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && cams.get(0).isLoading()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(cams.get(0).image);
        assertNotSame(Camera.getErrorBitmap(), cams.get(0).image);

        // Share starts an ACTION_SEND chooser.
        cell.findViewById(R.id.shareButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the camera's name, with its road on the next line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("m30_norte\nM-30"));

        // Back walks up: cameras → roads → states, then Back is no longer the tab's.
        assertTrue(tab.onBackPressed());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("A-1", "M-30"), names(topList(tab)));
        assertTrue(tab.onBackPressed());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Madrid", "Toledo"), names(topList(tab)));
        // At the states level Back returns false.
        assertTrue(!tab.onBackPressed());
    }

    @Test
    public void countryWithoutCamerasHasNoCamerasTab() {
        // The us sample data has no cameras, so the layout has 4 tabs and no fragment is a
        // CameraListActivity.
        MainActivity activity = openMain("us");
        TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabLayout.getTabCount());
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            assertTrue(!(f instanceof CameraListActivity));
    }
}
