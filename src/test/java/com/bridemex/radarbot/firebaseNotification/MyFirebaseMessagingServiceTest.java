/*
 * Drives MyFirebaseMessagingService by handing it messaging-event intents directly. A GIFT message
 * with a gift id turns that feature on and shows its dialog over the main screen, and a message
 * with a notification title and body is posted as a notification. The GPS service is bound and the
 * Spanish database copied first, so the main screen can be set up.
 */
package com.bridemex.radarbot.firebaseNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bridemex.radarbot.AppFeatures;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.TrackerHost;
import com.bridemex.radarbot.data.RadarDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void giftPushGrantsItsFeatureWithItsDialogAndAPlainPushBecomesANotification() {
        Application app = RuntimeEnvironment.getApplication();
        // Bound before MainActivity is set up, so any bind to GPSTracker from the main screen
        // finds a binder.
        GPSTracker tracker = TrackerHost.bind().get();
        AppSettings.setMapCountry("es");
        RadarDatabase.setCountry("es");
        RadarDatabase.copyDbFiles(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Dialogs the main screen queued at start (left to their own jobs) are closed by the user.
        ReflectionHelpers.setStaticField(com.bridemex.radarbot.ui.alert.AlertDialog.class, "showingDialog", null);
        // The feature starts off, so the later true shows that the push turned it on.
        assertFalse(AppFeatures.isFeatureEnabled(main, "gift_night_themes"));

        // Each intent with the messaging-event action is passed to onStartCommand directly; its
        // extras stand for the message's data, and the last argument is a start id.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onStartCommand(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("TYPE", "GIFT").putExtra("GIFT_ID", "gift_night_themes"), 0, 1);
        // Idling lets the work the message queued on the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppFeatures.isFeatureEnabled(main, "gift_night_themes"));
        // The gift dialog is the latest shown; its message view must hold the text for that gift
        // id.
        Dialog gift = ShadowDialog.getLatestDialog();
        assertTrue(gift.isShowing());
        assertEquals(main.getString(R.string.gift_night_themes_message),
                ((TextView) gift.findViewById(R.id.dialog_message)).getText().toString());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        service.onStartCommand(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("gcm.notification.title", "Radars").putExtra("gcm.notification.body", "New radars in Madrid"), 0, 2);
        // getNotification(0) reads the first notification the shadow manager recorded; its content
        // text must be the body from the push.
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("New radars in Madrid", shadowOf(posted).getContentText().toString());
    }
}
