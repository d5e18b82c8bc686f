/*
 * Checks that the tutorial pager has five pages, that the page with the Android text carries the
 * battery link, which starts the battery-optimization settings screen, and that the close button
 * finishes the activity.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Test
    public void fivePagesTheLastLinksToBatterySettingsAndCloseFinishes() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());

        // Index 4 is the fifth page; idling the main looper lets the pager create and lay out the
        // pages around it.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        // ViewPager keeps only nearby pages as children, in no fixed order, so the last child is
        // only a fallback; the loop picks the child whose text is the fifth page's Android string.
        View page = pager.getChildAt(pager.getChildCount() - 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = pager.getChildAt(i).findViewById(R.id.text);
            if (text.getText().toString().equals(tutorial.getString(R.string.tutorial_5_android))) page = pager.getChildAt(i);
        }
        TextView link = page.findViewById(R.id.link);
        assertEquals(tutorial.getString(R.string.link_desactivar_bateria), link.getText().toString());
        link.performClick();
        // Robolectric records the started intent instead of launching it, so the next started
        // activity is the one the link's click asked for.
        Intent settings = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.getAction());

        tutorial.findViewById(R.id.closeButton).performClick();
        assertTrue(tutorial.isFinishing());
    }
}
