/*
 * Robolectric tests of how Speedometer behaves as it enters and leaves a window. Attaching and
 * then detaching a Speedometer must leave the activity's lifecycle observer count unchanged. A
 * color set on SkinManager while the view is detached must reach its speed text once it is
 * attached again. Each test uses a fresh FrameLayout as the content of a plain ComponentActivity.
 */
package com.bridemex.radarbot.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.LifecycleRegistry;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.skin.SkinManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerTest {
    private ComponentActivity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(ComponentActivity.class);
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @Test
    public void leavingTheWindowStopsWatchingTheScreensLifecycle() {
        // The cast relies on ComponentActivity's lifecycle being a LifecycleRegistry, which
        // exposes getObserverCount.
        LifecycleRegistry lifecycle = (LifecycleRegistry) activity.getLifecycle();
        // The count is taken before the view exists, so any observer the view adds on attach must
        // be gone after removal.
        int observers = lifecycle.getObserverCount();
        Speedometer speedometer = new Speedometer(activity);
        root.addView(speedometer);
        root.removeView(speedometer);

        assertEquals(observers, lifecycle.getObserverCount());
    }

    @Test
    public void backInTheWindowItTakesTheSkinColorSetWhileItWasAway() {
        // Blue is set first so that the later green is a change the detached view has to pick up
        // when it is reattached.
        SkinManager.getInstance().setColor(Color.BLUE, false);
        Speedometer speedometer = new Speedometer(activity);
        root.addView(speedometer);
        root.removeView(speedometer);
        SkinManager.getInstance().setColor(Color.GREEN, false);
        root.addView(speedometer);

        assertEquals(Color.GREEN, ((TextView) speedometer.findViewById(R.id.text_speed)).getCurrentTextColor());
    }
}
