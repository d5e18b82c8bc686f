/*
 * Handles incoming Firebase push messages and token refreshes. When the main activity is alive,
 * the data payload is first offered to it as a gift. Only messages it does not claim as gifts are
 * shown as system notifications. New tokens are passed to AppsFlyer for uninstall tracking.
 */
package com.bridemex.radarbot.firebaseNotification;

import android.app.NotificationManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.NotificationHelper;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        boolean giftNotification = false;
        // With no MainActivity instance the gift check is skipped, and the message falls through
        // to the notification path.
        if (MainActivity.instance != null) {
            Map<String, String> data = remoteMessage.getData();
            Bundle bundle = new Bundle();
            if (data != null) {
                for (String key : data.keySet()) {
                    bundle.putString(key, data.get(key));
                }
            }
            giftNotification = MainActivity.instance.handleGiftNotification(bundle);
        }


        if (!giftNotification) {
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mgr != null) {
                RemoteMessage.Notification notification = remoteMessage.getNotification();

                if (notification != null) {
                    // Both title and body must be present; otherwise nothing is shown.
                    if (notification.getTitle() != null && notification.getBody() != null) {
                        NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(this);
                        builder.setContentTitle(notification.getTitle());
                        builder.setContentText(notification.getBody());

                        // The fixed id 0 makes each new notification replace the previous one
                        // instead of stacking.
                        mgr.notify(0, builder.build());
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), s);
    }
}
