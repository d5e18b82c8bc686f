package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Actions of the tracker's foreground notification: the Stop button stops the tracker; removing
 * the notification quits the app.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ACTION_GPSTRACKER_STOP".equals(intent.getAction())) {
            RadarApp.getInstance().stopGps();
        } else if ("ACTION_NOTIFICATION_DELETED".equals(intent.getAction())) {
            RadarApp.getInstance().finishApp();
        }
    }
}
