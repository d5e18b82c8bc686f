/*
 * Opens MainActivity with the tracker bound and the "es" sample loaded, and checks what it shows.
 * One test pages the ViewPager through the five tabs and expects, for each tab, a fragment of the
 * matching class that has a view. The other calls RadarFragment.showInstanceProDialog and looks
 * for a showing AlertDialog whose positive and neutral buttons carry the Pro texts.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bridemex.radarbot.data.RadarDatabaseTest;
import com.bridemex.radarbot.recorder.RecorderFragment;
import com.bridemex.radarbot.ui.alert.AlertDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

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
        // The screens array follows the pager order: page i must hold an instance of screens[i].
        assertEquals(5, tabLayout.getTabCount());
        Class<?>[] screens = {RadarFragment.class, AlertsActivity.class, RecorderFragment.class,
                CameraListActivity.class, MainNavigationFragment.class};
        for (int i = 0; i < screens.length; i++) {
            // The idle after setCurrentItem lets the pager attach and create the page's fragment.
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = null;
            // Any fragment of that class in the manager counts (the last one found is kept), and a
            // non-null view shows that it was created.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (screens[i].isInstance(f)) shown = f;
            }
            assertNotNull(screens[i].getSimpleName(), shown);
            assertNotNull(screens[i].getSimpleName(), shown.getView());
        }
    }

    @Test
    public void tripEndProPromptShowsBothButtonsOnTheFreeEdition() {
        TrackerHost.bind();
        RadarDatabaseTest.load("es");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Dialogs the main screen queued at start (left to their own jobs) are closed by the user.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();

        RadarFragment.showInstanceProDialog(); // as the tracker calls it when a fast trip ends
        shadowOf(Looper.getMainLooper()).idle();
        List<String> buttons = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each showing AlertDialog gives "positive|neutral"; the test passes if any one of
            // them matches.
            if (dialog instanceof AlertDialog && dialog.isShowing())
                buttons.add(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText() + "|"
                        + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        }
        assertTrue(buttons.toString(), buttons.contains(RemoteConfig.GetProText.getProButtonText() + "|"
                + activity.getString(R.string.get_pro_see_features)));
    }
}
