/*
 * Pops up a prompt asking the user to confirm or reject an alert, and closes it by itself after
 * five seconds while a progress bar fills. open shows it only when not already visible, stores the
 * alert and starts the animation. When the animation ends the dialog is dismissed, and a tap on
 * the content area cancels it. Either button dismisses first, then sends the vote. Type-11 alerts
 * are voted on by alertId, and other types through confirmRadar. Depending on the outcome,
 * GPSTracker is asked to recheck reliability or refresh alerts.
 */
package com.bridemex.radarbot.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarServerApi;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import common.web.api.ApiError;

import org.json.JSONObject;

public class RadarPollDialog extends ThemedAlertDialog {
    private RadarAlert radar;
    private ProgressBar progressBar;
    private AnimatorSet animator;

    /**
     * On a natural end the listener detaches itself and closes the dialog, and any exception from
     * dismiss is ignored. On cancel all listeners are dropped.
     */
    private final AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator animation) {
            animator.removeAllListeners();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animator.removeListener(this);
            try {
                dismiss();
            }
            catch (Exception _e) {}
        }
    };

    /**
     * The listener is removed before cancel because cancelling an AnimatorSet also reports an end,
     * which would otherwise call dismiss again.
     */
    private void cancelAnimation() {
        if (animator != null) {
            animator.removeListener(animatorListener);
            animator.cancel();
            animator = null;
        }
    }

    /**
     * The animation is stopped first, so a manual dismiss does not leave a running animator that
     * would dismiss again.
     */
    @Override
    public void dismiss() {
        cancelAnimation();
        super.dismiss();
    }

    public RadarPollDialog(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.radar_poll_dialog);

        View content = findViewById(android.R.id.content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressView);

        View confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(true);
            }
        });

        View wrongButton = findViewById(R.id.wrongButton);
        wrongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(false);
            }
        });
    }

    /**
     * The bar is reset to 0 and animated to its max over 5000 ms. With the linear interpolator it
     * is half full at 2500 ms.
     */
    private void startAnimation() {
        cancelAnimation();

        progressBar.setProgress(0);
        animator = new AnimatorSet().setDuration(5000);
        animator.setInterpolator(INTERPOLATOR);
        animator.play(ObjectAnimator.ofInt(progressBar, "progress", progressBar.getMax()));
        animator.start();
        animator.addListener(animatorListener);
    }

    /**
     * The alert is stored before show so submit votes on the one that is displayed.
     */
    public void open(RadarAlert radar) {
        // do not re-open if the dialog is already visible
        if (isShowing()) {
            return;
        }

        this.radar = radar;
        show();
        startAnimation();
    }

    public void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * The dialog closes immediately and the network reply is handled later. radar comes from the
     * last open call.
     */
    private void submit(final boolean accepted) {
        dismiss();

        AnalyticsEvents.logEvent(getContext(), "rate_Alert", 3);

        if (radar.type != 11) {
            RadarServerApi.confirmRadar(radar, accepted, new RadarServerApi.ResponseCallback() {
                @Override
                public void onResponse(JSONObject data, ApiError error) {
                    // Only a successful confirmation of a type-1 radar triggers a reliability
                    // check. Errors are ignored.
                    if (error == null && accepted && radar.type == 1) {
                        if (GPSTracker.instance != null) {
                            GPSTracker.instance.requestReliabilityCheck();
                        }
                    }
                }
            });
        }
        else {
            RadarServerApi.confirmAlert(radar.alertId, accepted, new RadarServerApi.ResponseCallback() {
                @Override
                public void onResponse(JSONObject data, ApiError error) {
                    // For type-11 alerts only a successful rejection refreshes the alert list.
                    if (error == null && !accepted) {
                        if (GPSTracker.instance != null) {
                            GPSTracker.instance.requestAlertsRefresh();
                        }
                    }
                }
            });
        }
    }

    private static final TimeInterpolator INTERPOLATOR = new LinearInterpolator();
}
