package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bridemex.radarbot.data.RadarDatabaseTest;
import com.bridemex.radarbot.recorder.RecorderFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensEveryTabBehindTheLicenceCheck() {
        // The host's part: binding GPSTracker hands out the service's own binder.
        Application app = RuntimeEnvironment.getApplication();
        GPSTracker tracker = TrackerHost.bind().get();
        RadarDatabaseTest.load("es");
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(5, tabLayout.getTabCount());
        Class<?>[] screens = {RadarFragment.class, AlertsActivity.class, RecorderFragment.class,
                CameraListActivity.class, MainNavigationFragment.class};
        for (int i = 0; i < screens.length; i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (screens[i].isInstance(f)) shown = f;
            }
            assertNotNull(screens[i].getSimpleName(), shown);
            assertNotNull(screens[i].getSimpleName(), shown.getView());
        }
    }
}
