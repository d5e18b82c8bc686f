/*
 * Creates notification builders that carry the app's small icon and accent colour. On Android O
 * and newer it first makes sure the low-importance "Radarbot" channel exists and binds the builder
 * to that channel id; on older versions it passes a null channel id.
 */
package com.bridemex.radarbot;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    // Creates a notification builder on the app's notification channel
    public static NotificationCompat.Builder createNotificationBuilder(Context context) {
        String channelId;
        // Channels exist only from API 26, so older versions get a null id, which
        // NotificationCompat does not use there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "com.bridemex.radarbot.Radarbot";
            createNotificationChannel(context);
        }
        else {
            channelId = null;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(context.getResources().getColor(R.color.accent));

        return builder;
    }

    private static void createNotificationChannel(Context context) {
        // Repeated version check keeps the API 26 calls below guarded even if this method is
        // called from elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "com.bridemex.radarbot.Radarbot";
            // The channel is built once; later calls find it by id and skip creation, so its
            // lights and importance are set only on first creation.
            if (manager.getNotificationChannel(channelId) == null) {
                int color = context.getResources().getColor(R.color.accent, null);
                NotificationChannel channel = new NotificationChannel(
                        channelId, "Radarbot", NotificationManager.IMPORTANCE_LOW
                );
                channel.enableLights(true);
                channel.setLightColor(color);
                manager.createNotificationChannel(channel);
            }
        }
    }
}
