/*
 * Sends a user-reported alert to the server and tells the user how it went, using the response
 * callback. sendAlert reads the location, alert type and text from a Bundle. It drops the request
 * when the location is missing and otherwise calls RadarServerApi.notifyAlert. The callback starts
 * from an error toast and then narrows it. Success refreshes nearby alerts and logs an analytics
 * event, error code 4 picks a different message, and error code 5 replaces the toast with a dialog
 * offering an email to support. The single instance holds the application context, so it is not
 * tied to any activity.
 */
package com.bridemex.radarbot.useralerts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.RadarServerApi;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import org.json.JSONObject;

import common.web.api.ApiError;
import common.web.api.DeviceIdentity;
import lib.common.ui.ToastMessage;

public class AlertSender {
    /**
     * Eager singleton: the constructor runs at class load and takes whatever
     * RadarApp.getInstance() returns at that moment.
     */
    private static final AlertSender instance = new AlertSender();

    private final Context context;

    private AlertSender() {
        context = RadarApp.getInstance();
    }

    public static AlertSender getInstance() {
        return instance;
    }

    /**
     * Reads the keys location (a Parcelable Location), alert_type (an int, 0 when absent) and text
     * (may be null). Without a location it returns silently and makes no network call.
     */
    public void sendAlert(Bundle args) {
        Location location = args.getParcelable("location");
        int alertType = args.getInt("alert_type");
        String text = args.getString("text");
        if (location == null)
            return;

        RadarServerApi.notifyAlert(location, alertType, text, new RadarServerApi.ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, ApiError error) {
                // The defaults describe the failure case. A null json keeps them, so a missing
                // body shows the red error toast even when error is null.
                int message = R.string.alert_error_send;
                int style = R.drawable.toast_background_red;
                if( json != null ) {
                    if (error == null) {
                        GPSTracker tracker = GPSTracker.instance;
                        if (tracker != null) {
                            tracker.fetchNearbyAlerts();
                        }
                        message = R.string.alert_send_ok;
                        // A style of 0 skips the background override below, so the success toast
                        // keeps its default look.
                        style = 0;
                        AnalyticsEvents.logFirebaseEvent(context, "sendAlert");
                    } else if (error.code == 4) {
                        message = R.string.alert_error_near;
                    } else if (error.code == 5) {
                        // A message of 0 suppresses the toast at the end; the dialog takes its
                        // place.
                        message = 0;
                        // The dialog is built on the current foreground activity because the held
                        // context is the application, not an activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getCurrent());
                        builder.setImageResource(R.drawable.i_usuario_baneado);
                        builder.setTitleResource(R.string.blocked_account);
                        builder.setMessageResource(R.string.blocked_account_desc);
                        builder.setPositiveButton(R.string.contact_radarbot, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO)
                                        .setData(Uri.parse("mailto:"))
                                        .putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)})
                                        .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.banned_user_subject_fmt, DeviceIdentity.getDeviceId(context)));
                                // The chooser is launched from the application context, which
                                // needs FLAG_ACTIVITY_NEW_TASK to start an activity outside an
                                // activity task.
                                intent = Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        AlertDialog dlg = builder.build();
                        ThemeUtils.showDialog(dlg);
                    }
                }
                // Example: error code 4 leaves style red and message alert_error_near, so a long
                // red toast appears. On success the style is 0 and the message is alert_send_ok
                // with the default background.
                if (message != 0) {
                    ToastMessage toast = ToastMessage.make(context, message, Toast.LENGTH_LONG);
                    if (style != 0)
                        toast.setBackgroundResource(style);
                    toast.show();
                }
            }
        });
    }
}
