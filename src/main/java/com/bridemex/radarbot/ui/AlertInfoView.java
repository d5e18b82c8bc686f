/*
 * Shows the detail panel for a radar alert taken from a map marker, and lets the user rate, delete
 * or share that alert. setupView fills in the distance, time, description and like and dislike
 * counts. It shows the user icon and the delete button only when the database's isFinalAlert check
 * is true, and it disables rating for those alerts and for alerts already rated. confirm and
 * reportProblem send the same confirmAlert request, one with true and one with false, and both
 * answers land in rateCallback. Rated alert ids are kept in a static set that every panel shares
 * for the life of the process.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.RadarServerApi;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.map.RadarMarker;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import common.web.api.ApiError;
import lib.common.ui.ToastMessage;

import org.json.JSONObject;

public class AlertInfoView extends RadarInfoDialog {
    private final RadarAlert alert;
    /**
     * Static, so an alert rated from one panel stays marked when a new panel is opened for it
     * later. Ids are only ever added to this set, never removed.
     */
    private static final HashSet<Integer> sentAlertIds = new HashSet<>();

    private final RadarServerApi.ResponseCallback rateCallback = new RadarServerApi.ResponseCallback() {
        @Override
        public void onResponse(JSONObject response, ApiError error) {
            // Buttons are re-enabled first for both outcomes. On success the id is recorded and
            // disableButtons runs afterwards, so a failed request leaves the user free to try
            // again.
            setButtonsClickable(true);

            if (error == null) {
                sentAlertIds.add(alert.alertId);
                disableButtons();
                ToastMessage.make(RadarApp.getAppContext(), R.string.score_sent, Toast.LENGTH_LONG).show();
            } else
                showError();
        }
    };

    public AlertInfoView(RadarMarker marker) {
        super(marker);
        // The marker data must be a RadarAlert, or this cast throws ClassCastException.
        this.alert = (RadarAlert)marker.getData();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.alert_info, parent, false);
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitleResource(R.string.warning);
        builder.setMessageResource(R.string.delete_alert_q);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Buttons are locked while the delete request is pending so it cannot be sent
                // twice. The callback unlocks them whatever the result.
                setButtonsClickable(false);

                // Borrar el alerta
                RadarServerApi.removeAlert(alert.alertId, new RadarServerApi.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response, ApiError error) {
                        setButtonsClickable(true);
                        // Only a successful delete shows the toast and asks GPSTracker to fetch
                        // nearby alerts again. A failure just shows the error.
                        if (error == null) {
                            ToastMessage.make(RadarApp.getAppContext(), R.string.alert_deleted_ok, Toast.LENGTH_LONG).show();
                            GPSTracker.instance.fetchNearbyAlerts();
                        } else
                            showError();
                    }
                });
            }
        });
        // A null listener makes Cancel only close the dialog, and no request is sent.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        ( (TextView)view.findViewById(R.id.text_distance)).setText(ThemeUtils.formatDistance(alert));
        ( (TextView)view.findViewById(R.id.text_time)).setText(ThemeUtils.formatTime(alert));

        TextView tvDescription = (TextView)view.findViewById(R.id.text_description);
        tvDescription.setText(alert.customMessage);
        // An empty or null customMessage hides the description view entirely instead of leaving a
        // blank line.
        tvDescription.setVisibility(TextUtils.isEmpty(alert.customMessage) ? View.GONE : View.VISIBLE);

        RadarDatabase db = RadarDatabase.getInstance();
        boolean myAlert = db.isFinalAlert(alert);

        // Hacemos visible el indicador de "tu" alerta
        ((ImageView)view.findViewById(R.id.icon_user)).setVisibility(myAlert ? View.VISIBLE : View.GONE);

        // Boton de borrar solo visible si el alerta es nuestro
        View btnAction = view.findViewById(R.id.button_action);
        btnAction.setVisibility(myAlert ? View.VISIBLE : View.GONE);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        ( (TextView)view.findViewById(R.id.text_ok_count)).setText(String.valueOf(alert.likes));
        ( (TextView)view.findViewById(R.id.text_ko_count)).setText(String.valueOf(alert.dislikes));

        // Rating is blocked both for alerts where isFinalAlert is true and for any alert whose id
        // is already in sentAlertIds.
        if (myAlert || sentAlertIds.contains(alert.alertId))
            disableButtons();
    }

    @Override
    protected void confirm() {
        Log.d("ALERT", "confirm!!!");
        // Locking the buttons before the request stops a second rating while the first is in
        // flight. rateCallback unlocks them again.
        setButtonsClickable(false);
        // true confirms the alert and false (in reportProblem) reports a problem. Both answers go
        // to rateCallback.
        RadarServerApi.confirmAlert(alert.alertId, true, rateCallback);
    }

    @Override
    protected void reportProblem() {
        setButtonsClickable(false);
        RadarServerApi.confirmAlert(alert.alertId, false, rateCallback);
    }

    @Override
    protected void share() {
        Context ctx = getContext();

        // Builds the share text in this order: the share message and a newline, then the display
        // text with ": " and the custom message when one exists, then a newline, then the label on
        // its own line when it is non-empty, then a blank line and a literal %s.
        StringBuilder sb = new StringBuilder(ctx.getString(R.string.share_alert_message));
        sb.append('\n');
        sb.append(radar.getDisplayText());
        if (!TextUtils.isEmpty(alert.customMessage)) {
            sb.append(": ");
            sb.append(radar.customMessage);
        }
        sb.append('\n');

        if (!TextUtils.isEmpty(alert.label)) {
            sb.append(alert.label);
            sb.append('\n');
        }
        // The trailing "%s" is passed unformatted to shareImage, together with the image and
        // the alert id tag.
        sb.append("\n%s");

        Map<String, String> tags = new HashMap<>();
        // The alert id goes in as a string under the id_alert key.
        tags.put("id_alert", String.valueOf(radar.alertId));

        ThemeUtils.shareImage(getContext(), sb.toString(), createShareImage(), tags);
    }
}
