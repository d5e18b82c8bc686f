/*
 * Checks when the rating prompt appears: askForRating stays false through three tracker service
 * runs, turns true once the stored last-open time is three days old, and is false again right
 * after because the day count restarts. It then follows the dialog buttons: positive starts a view
 * intent for the store, and a fresh prompt's neutral button followed by the next dialog's positive
 * button starts a mailto send intent for feedback.
 */
package com.bridemex.radarbot.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.gopro.GoProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppRatingTest {
    @Test
    public void promptComesAfterThreeRunsAndThreeDaysThenLikeOpensTheStoreAndDislikeTheFeedbackMail() {
        // A new process: the app initialises its rating state with this application.
        ReflectionHelpers.setStaticField(AppRating.class, "instance", null);
        // Clearing the static showingDialog lets this test's dialogs show even if an earlier test
        // left one recorded.
        ReflectionHelpers.setStaticField(com.bridemex.radarbot.ui.alert.AlertDialog.class, "showingDialog", null);
        // The activity only hosts the dialogs and receives the started intents.
        Activity screen = Robolectric.buildActivity(GoProActivity.class).setup().get();
        AppRating.initialize(screen.getApplication());

        for (int run = 1; run <= 3; run++) {
            // Three creations alone must not be enough for a prompt, since the days have not
            // passed yet.
            Robolectric.buildService(GPSTracker.class).create(); // each run counts itself
            assertFalse("run " + run, AppRating.getInstance().askForRating(screen));
        }
        // Three days pass: the app reads the wall clock, which the host cannot move, so the stored time moves back.
        screen.getSharedPreferences("com.renroren.AppRating", 0).edit()
                .putLong("last_time_open", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        // Both conditions now hold: three runs and a last_time_open three days back.
        assertTrue(AppRating.getInstance().askForRating(screen));
        assertFalse(AppRating.getInstance().askForRating(screen)); // the days count again from now

        // The prompt raised by askForRating is the latest dialog; its positive button must start
        // the view intent.
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.dialog_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());

        // showRating opens the prompt again; neutral leads to a second dialog, whose positive
        // button must start the mail intent.
        AppRating.getInstance().showRating(screen, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_neutral_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }
}
