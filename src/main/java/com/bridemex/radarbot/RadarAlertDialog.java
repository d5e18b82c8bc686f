/*
 * Cancellable pop-up that shows the current radar alert: description, address or custom message,
 * distance, current speed, icon, an approach progress bar, a tint when the speed limit is
 * exceeded, and a reliability label and bar. updateAlert is the entry point: it shows the dialog
 * when hidden, which triggers onCreate and so initViews, then refreshes every view from the alert.
 * Every cancel path (tap on content, tap outside, onClick) stamps lastDismissTime, and show() then
 * refuses to reappear for 10 seconds; when that cooldown blocks it, updateAlert still refreshes
 * the hidden views.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridemex.radarbot.data.AlertIcons;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.skin.SkinUtils;
import com.bridemex.radarbot.ui.ReliabilityBarView;
import com.bridemex.radarbot.ui.ThemedAlertDialog;

import common.util.text.TextFormatter;

public class RadarAlertDialog extends ThemedAlertDialog implements View.OnClickListener {

    /**
     * -1 means no cooldown is running; set by the cancel listener and reset when show() succeeds.
     */
    private long lastDismissTime = -1;
    private TextView descText, addressText, distanceText, velocityText, velocityUnitText, reliabilityLabel;
    private View radarFrame;
    private ImageView alertImage;
    private ProgressBar distanceProgress;
    private ReliabilityBarView reliabilityBar;

    public RadarAlertDialog(Context context) {
        super(context);
    }

    public void initViews() {
        setContentView(R.layout.alert_dialog);
        // A tap anywhere on the content cancels rather than dismisses, so the cancel listener runs
        // and the cooldown starts.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        descText = (TextView)findViewById(R.id.tv_alert_desc);
        addressText = (TextView)findViewById(R.id.tv_alert_address);
        distanceText = (TextView)findViewById(R.id.tv_alert_distance);
        radarFrame = findViewById(R.id.frame_radar);
        velocityText = (TextView)findViewById(R.id.tv_alert_vel);
        velocityUnitText = (TextView)findViewById(R.id.tv_units_vel);
        alertImage = (ImageView)findViewById(R.id.iv_image);
        distanceProgress = (ProgressBar)findViewById(R.id.pb_distance);
        reliabilityLabel = (TextView)findViewById(R.id.reliabilityLabel);
        reliabilityBar = (ReliabilityBarView)findViewById(R.id.reliabilityBarView);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                lastDismissTime = System.currentTimeMillis();
            }
        });
    }

    @Override
    public void onClick(View view) {
        cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView in initViews, since window features cannot be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    @Override
    public void show() {
        long t = System.currentTimeMillis();
        // Example: cancelled at t=1000 ms, a show at 8000 is ignored (7000 < 10000) while a show
        // at 11000 goes through and clears the stamp.
        if (lastDismissTime == -1 || t - lastDismissTime >= 10000) {
            lastDismissTime = -1;
            super.show();
        }

    }

    public void updateAlert(RadarAlert alert, int velocity, int distance) {
        if (!isShowing()) {
            // Show may throw an exception
            try {
                show();
                // Reset to empty on each fresh appearance, before the level is set at the end of
                // this method.
                reliabilityBar.setReliabilityLevel(0);
            }
            catch(Exception ex) {
                Log.d("^^^^^^^^", "recreate");
                // On failure the shared dialog reference in ThemeUtils is cleared and this update
                // is skipped.
                ThemeUtils.alertDialog = null;
                return;
            }
        }

        RadarDatabase db = RadarDatabase.getInstance();

        descText.setText(alert.getDisplayText());
        // Type 11 shows its custom message instead of the label and hides the line when that
        // message is empty; every other type shows the label.
        if (alert.type != 11){
            addressText.setVisibility(View.VISIBLE);
            addressText.setText(alert.label);
        }
        else if (TextUtils.isEmpty(alert.customMessage)) {
            addressText.setVisibility(View.GONE);
        }
        else {
            addressText.setVisibility(View.VISIBLE);
            addressText.setText(alert.customMessage);
        }

        // Distance is scaled to the sub-unit and rounded, e.g. 301 with factor 0.5 gives 150.5,
        // which Math.round makes 151.
        distanceText.setText(
            TextFormatter.format(
                "%d %s",
                (int)Math.round(distance * db.getSubUnitDistanceFactor()),
                db.getSubunitDistanceUnit()
            )
        );

        velocityText.setText(String.valueOf(velocity));
        velocityUnitText.setText(db.getSpeedUnit());

        // Update image
        Bitmap bitmap = AlertIcons.render('a', alert);
        alertImage.setImageBitmap(bitmap);

        int max = alert.getWarningDistance();
        distanceProgress.setMax(max);
        // Progress grows as the alert approaches: max 800 and distance 200 give 600; a negative
        // distance or one beyond max shows 0.
        if (distance < 0 || distance > max) {
            distanceProgress.setProgress(0);
        }
        else {
            distanceProgress.setProgress(max-distance);
        }

        // Speed over
        int speedLimit = alert.speedLimit;
        // A limit of 0 never counts as exceeded; e.g. limit 100 and speed 101 pick the over
        // colour, speed 100 the ok colour.
        int color = speedLimit != 0 && velocity > speedLimit
                  ? R.color.radar_speed_over
                  : R.color.radar_speed_ok;
        color = getContext().getResources().getColor(color);
        SkinUtils.tintView(radarFrame, color);

        // Reliability
        int slot = alert.slot;
        // Slot 0 is shown as slot 1, so index 0 of the reliability array is never used; slot must
        // stay within that array's length.
        if (slot == 0) {
            slot = 1;
        }
        String reliability = getContext().getResources().getStringArray(R.array.reliability)[slot];
        reliabilityLabel.setText(getContext().getString(R.string.reliability_fmt, reliability));
        reliabilityLabel.setTextColor(ThemeUtils.getReliabilityColor(slot));

        reliabilityBar.setLevel(slot, true);
    }

    public void dismissSafely() {
        if (isShowing()) {
            // dismiss() skips the cancel listener, so this path starts no cooldown; exceptions
            // from it are swallowed.
            try {dismiss();} catch(Exception ex) {}
        }
    }


}
