/*
 * Floating panel, placed through a WindowManager, that shows the nearest radar alert from the GPS
 * tracker and lets the user report a new alert at the current position. When the view attaches, it
 * looks up its child views and fills the panel. It then refreshes on either of two local GPS
 * broadcasts until detach unregisters the receiver. The close button collapses or expands the
 * panel, rotates itself and shifts the window sideways by the same fixed amount each way, so
 * repeated toggles bring it back to where it started. Alert data comes from the shared GPSTracker
 * instance; when there is none, nothing is updated.
 */
package com.bridemex.radarbot.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.data.AlertIcons;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.useralerts.NotifyAlertActivity;

public class RadarOverlay extends ConstraintLayout {

    private View                    groupWindow;
    private View                    buttonNewAlert;
    private View                    layoutNearest;
    private View                    layoutNoNearest;
    private AppCompatImageButton    buttonClose;
    private AppCompatImageView      imageNearest;
    private AppCompatTextView       textNearest;
    private AppCompatTextView       textDistance;

    /**
     * Both GPS broadcast actions lead to the same refresh, which reads the tracker's current state
     * rather than the contents of the intent.
     */
    private BroadcastReceiver nearestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNearest();
        }
    };

    private View.OnClickListener newAlertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GPSTracker tracker = GPSTracker.instance;
            if(tracker != null) {
                Location location = tracker.getLocation();
                // Without a tracker or a location fix, the click does nothing.
                if(location != null) {
                    Intent intent = NotifyAlertActivity.newIntentForLocation(getContext(), location);
                    // NEW_TASK is required when starting an activity from a context that may not
                    // be an activity. The other flags keep the screen out of the recents list and
                    // let it open as its own document task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    getContext().startActivity(intent);
                }
            }
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int newVisibility = groupWindow.getVisibility() == VISIBLE ? GONE : VISIBLE;
            boolean visible = newVisibility == VISIBLE;
            // The cast holds only while this view is added through WindowManager with its layout
            // params.
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();

            groupWindow.setVisibility(newVisibility);
            groupWindow.requestLayout();

            float fromAngle = visible ? 0 : 45;
            AnimatorSet animatorSet = new AnimatorSet().setDuration(100);
            animatorSet.setInterpolator(new LinearInterpolator());
            // With a single value, the animator runs from the current rotation to this one: 0
            // degrees when the panel is shown and 45 when it is hidden, so fromAngle is the end
            // angle.
            animatorSet.play( ObjectAnimator.ofFloat(buttonClose, "rotation", fromAngle)  );
            animatorSet.start();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if(visible) {
                // 130 dp converted to pixels, for example 260 px at density 2. Showing moves the
                // window left by that amount and hiding moves it back right; the compound
                // assignment truncates the float product to int.
                layoutParams.x -= 130 * metrics.density;
            }
            else {
                layoutParams.x += 130 * metrics.density;
            }
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.updateViewLayout(RadarOverlay.this, layoutParams);
        }
    };


    public RadarOverlay(Context context) {
        super(context);
    }

    public RadarOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(isInEditMode()) {
            return;
        }

        groupWindow = findViewById(R.id.group_window);
        layoutNearest = findViewById(R.id.layout_nearest);
        layoutNoNearest = findViewById(R.id.layout_no_nearest);
        imageNearest = findViewById(R.id.image_nearest);
        textNearest = findViewById(R.id.text_nearest);
        textDistance = findViewById(R.id.text_distance);

        buttonNewAlert = findViewById(R.id.button_new_alert);
        buttonNewAlert.setOnClickListener(newAlertClickListener);

        buttonClose = findViewById(R.id.button_close);
        buttonClose.setOnClickListener(closeClickListener);

        // Fills the panel once before any broadcast arrives, and only after every view above is
        // found, since updateNearest uses them.
        updateNearest();
        LocalBroadcastManager.getInstance( getContext() ).registerReceiver(nearestReceiver, new IntentFilter("GPSLocationUpdateMessage") );
        LocalBroadcastManager.getInstance( getContext() ).registerReceiver(nearestReceiver, new IntentFilter("GPSLocationBackgroundUpdateMessage") );
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(isInEditMode()) {
            return;
        }

        // One unregister call removes the receiver for both filters.
        LocalBroadcastManager.getInstance( getContext() ).unregisterReceiver(nearestReceiver);
    }

    private void updateNearest() {
        GPSTracker tracker = GPSTracker.instance;
        if(tracker == null) {
            return;
        }

        RadarDatabase db = RadarDatabase.getInstance();
        Location location = tracker.getLocation();
        RadarAlert nearestRoad = tracker.nearestRadar;
        double distance = tracker.distanceToRadar;

        // The nearest-alert block shows only when there is both a location fix and a nearest
        // radar. Otherwise the no-nearest block replaces it, and the old icon and texts are left
        // as they were.
        boolean showAlert = location != null && nearestRoad != null;

        layoutNoNearest.setVisibility(showAlert ? GONE : VISIBLE);
        layoutNearest.setVisibility(showAlert ? VISIBLE : GONE);

        if(showAlert) {
            BitmapDrawable icon = AlertIcons.createDrawable('i', nearestRoad);
            imageNearest.setImageDrawable(icon);

            textNearest.setText(nearestRoad.getRadarType().getName());

            textDistance.setText(db.formatDistance(distance));
        }

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when a
        // start position becomes set.
        buttonNewAlert.setVisibility(tracker.isStartPositionSet() ? VISIBLE : INVISIBLE);
    }
}
