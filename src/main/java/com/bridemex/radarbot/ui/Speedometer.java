/*
 * Draws a speedometer gauge. Its needle, numeric speed and units follow the GPS location speed,
 * and its ring is clipped to match the configured speed-warning value. Local broadcasts for GPS
 * and settings updates drive updateFromGps and updateSpeedLimit. The receivers are registered only
 * between ON_RESUME and ON_PAUSE of a lifecycle: the nearest LifecycleOwner's, or, when none is
 * found, a private lifecycle that follows screen on, screen off and unlock events. speedToAngle
 * maps speeds to angles clamped to 0–147 degrees, and speed changes can be animated through the
 * speed property. In layout preview the gauge shows fixed values and skips the broadcasts, the
 * tracker and the database.
 */
package com.bridemex.radarbot.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renroren.util.ScreenUtils;
import com.renroren.util.ViewUtils;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.skin.Skinnable;
import com.bridemex.radarbot.skin.SkinManager;
import com.bridemex.radarbot.skin.SkinUtils;

public class Speedometer extends FrameLayout implements LifecycleObserver, Skinnable {
    protected static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    private AppCompatImageView backgroundView;
    private AppCompatImageView foregroundView;
    private ClipImageView ringView;
    private AppCompatImageView ledView;
    private AppCompatImageView needleView;
    private AppCompatTextView speedText;
    private AppCompatTextView unitsText;

    /**
     * NaN never compares equal, so the first setSpeed call always applies, even for 0. Elsewhere
     * -1 means no speed.
     */
    private float speed = Float.NaN;
    /**
     * Starts at -1 so that a first limit of 0 still updates the ring.
     */
    private float speedLimit = -1;
    /**
     * Fallback lifecycle, started only when no LifecycleOwner is found for this view.
     */
    private ScreenStateLifecycle screenLifecycle = new ScreenStateLifecycle();
    private Lifecycle lifecycle;

    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three GPS messages trigger the same animated refresh from the tracker's latest
            // state. The intent's extras are not read.
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "GPSLocationUpdateMessage":
                    case "GPSLocationBackgroundUpdateMessage":
                    case "GPSStatusUpdateMessage":
                        updateFromGps(true);
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "SettingsSavedMessage":
                        updateSpeedLimit();
                        break;
                }
            }
        }
    };

    /**
     * Called on ON_RESUME. The same gpsReceiver is registered under three filters, and
     * unregisterReceivers removes it from all of them in one call.
     */
    private void registerReceivers() {
        if (isInEditMode()) return;
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.registerReceiver(gpsReceiver, new IntentFilter("GPSLocationUpdateMessage"));
        lbm.registerReceiver(gpsReceiver, new IntentFilter("GPSLocationBackgroundUpdateMessage"));
        lbm.registerReceiver(gpsReceiver, new IntentFilter("GPSStatusUpdateMessage"));
        lbm.registerReceiver(settingsReceiver, new IntentFilter("SettingsSavedMessage"));
    }

    private void unregisterReceivers() {
        if (isInEditMode()) return;
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.unregisterReceiver(gpsReceiver);
        lbm.unregisterReceiver(settingsReceiver);
    }

    private void updateSpeedLimit() {
        if (isInEditMode()) {
            setSpeedLimit(0);
            return;
        }
        AppSettings settings = AppSettings.getInstance();
        double wSpeed = settings.getSpeedWarningValue();
        double factor = RadarDatabase.getInstance().getSpeedFactor();
        // Example: a warning value of 90 and a factor of 2 give a limit of 45. speedToAngle turns
        // that into about 183 degrees, clamped to 147. A factor of 0 yields Infinity, which also
        // clamps to 147.
        setSpeedLimit((float)(wSpeed / factor));
    }

    private Lifecycle getValidLifeCycle() {
        // Prefers the lifecycle of the owner that ViewUtils finds. Otherwise it starts the
        // screen-state fallback, which onDetachedFromWindow stops again.
        LifecycleOwner owner = ViewUtils.findLifecycleOwner(this);
        Lifecycle propertyLifecycle;
        if (owner != null) {
            propertyLifecycle = owner.getLifecycle();
        } else {
            propertyLifecycle = screenLifecycle.getLifecycle();
            screenLifecycle.start();
        }
        return propertyLifecycle;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Speed and limit are filled in without animation before observing, so the gauge is
        // correct even before the receivers are registered.
        updateFromGps(false);
        updateSpeedLimit();
        lifecycle = getValidLifeCycle();
        // Adding an observer to a lifecycle that is already resumed replays ON_RESUME, which
        // registers the receivers.
        lifecycle.addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterReceivers();
        lifecycle.removeObserver(this);
        // stop() does nothing unless the fallback lifecycle was started.
        screenLifecycle.stop();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        unregisterReceivers();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        registerReceivers();
    }

    @Override
    public void setSkinColor(int color) {
        SkinUtils.tintImageView(backgroundView, color);
        SkinUtils.tintImageView(foregroundView, color);
        SkinUtils.tintImageView(needleView, color);
        speedText.setTextColor(color);
        unitsText.setTextColor(color);
    }

    @Keep
    public void setSpeed(float speed) {
        if (speed != this.speed) {
            this.speed = speed;

            if (isInEditMode()) {
                speedText.setText(String.valueOf(Math.round(speed)));
                unitsText.setText(R.string.unit_speed_si);
                return;
            }

            RadarDatabase db = RadarDatabase.getInstance();
            float cspeed = db.convertSpeed(speed);
            // A negative speed, such as the -1 used when there is no speed, shows "-".
            // speedToAngle clamps it to 0, so the needle stays at rest.
            String text = speed >= 0 ? String.valueOf(Math.round(cspeed)) : "-";
            this.speedText.setText(text);
            this.unitsText.setText(db.getStandardSpeedUnit());
            // The angle uses the raw speed, not the converted display value. The needle rests at
            // -147 degrees and reaches 0 at full scale. For example, 20 gives 20 × 4.0707693 ≈
            // 81.4, so the rotation is about -65.6.
            float angle = -147 + speedToAngle(speed);
            this.needleView.setRotation(angle);
        }
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeedAnimated(float newSpeed, boolean animated) {
        // When the shown speed is -1, the new value is set directly instead of animated.
        if (!animated || speed == -1) {
            setSpeed(newSpeed);
        } else {
            AnimatorSet set = new AnimatorSet().setDuration(1000);
            set.setInterpolator(decelerateInterpolator);
            // With a single target value, ObjectAnimator reads the start value from getSpeed and
            // calls setSpeed on each frame, decelerating over one second.
            set.play(ObjectAnimator.ofFloat(this, "speed", newSpeed));
            set.start();
        }
    }

    public void setSpeedLimit(float speedLimit) {
        if (speedLimit != this.speedLimit) {
            this.speedLimit = speedLimit;
            float angle = speedToAngle(speedLimit);
            // The ring is clipped to the same share of a full circle as the angle. For example,
            // the 147-degree maximum gives 147 / 360 ≈ 0.41.
            ringView.setClipSize(angle / 360);
        }
    }

    public float getSpeedLimit() {
        return speedLimit;
    }

    private float speedToAngle(float speed) {
        final float max = 147;
        // Full scale (147 degrees) is reached at 130 km/h, speed given in m/s
        float angle = speed * 4.0707693f;
        // Clamping keeps negative speeds at 0 and anything past full scale, including Infinity, at
        // 147.
        angle = angle < 0 ? 0 : (angle > max ? max : angle);
        return angle;
    }

    private void updateFromGps(boolean animated) {
        if (isInEditMode()) {
            setSpeed(0);
            ledView.setImageResource(R.drawable.red_light);
            return;
        }

        GPSTracker tracker = GPSTracker.instance;
        Location loc = tracker != null ? tracker.getLocation() : null;
        // A missing tracker counts as status 1. Only status 2 shows the enabled GPS icon.
        int status = tracker != null ? tracker.getGpsStatus() : 1;

        // Locations without a speed report -1, which the display renders as "-".
        if (loc != null && loc.hasSpeed())
            setSpeedAnimated(loc.getSpeed(), animated);
        else
            setSpeedAnimated(-1, animated);

        ledView.setImageResource(status == 2 ? R.drawable.gps_icon_enabled : R.drawable.gps_icon_disabled);
    }

    /**
     * Inflates the speedometer layout into this FrameLayout itself. Every id looked up below must
     * exist there, and the ring view must be a ClipImageView.
     */
    private void initViews(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.speedometer, this);

        backgroundView = (AppCompatImageView) view.findViewById(R.id.background);
        foregroundView = (AppCompatImageView) view.findViewById(R.id.foreground);
        ringView = (ClipImageView) view.findViewById(R.id.ring);
        ledView = (AppCompatImageView) view.findViewById(R.id.led);
        needleView = (AppCompatImageView) view.findViewById(R.id.needle);
        speedText = (AppCompatTextView) view.findViewById(R.id.text_speed);
        unitsText = (AppCompatTextView) view.findViewById(R.id.text_units);

        boolean skinnable = true;
        if (attrs != null) {
            // The skinnable flag defaults to true when absent, and the TypedArray must be
            // recycled after reading.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Skinnable);

            if (attributes != null) {
                if (attributes.hasValue(R.styleable.Skinnable_skinnable))
                    skinnable = attributes.getBoolean(R.styleable.Skinnable_skinnable, true);
                attributes.recycle();
            }
        }

        if (skinnable)
            SkinManager.getInstance().register(this);
    }

    public Speedometer(Context context) {
        super(context);
        initViews(context, null);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    /**
     * Lifecycle owner that mirrors the screen. It is STARTED after start, RESUMED while the screen
     * is on and the keyguard is not locked, back to STARTED on screen off, and CREATED after stop.
     */
    private class ScreenStateLifecycle implements LifecycleOwner {
        private boolean started = false;

        private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON:
                        if (ScreenUtils.isKeyguardLocked(getContext()))
                            return;
                        // Screen on without keyguard resumes like USER_PRESENT
                    case Intent.ACTION_USER_PRESENT:
                        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
                        break;

                    case Intent.ACTION_SCREEN_OFF:
                        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                        break;
                }
            }
        };

        private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

        private void updateScreenState() {
            boolean screenOn = isInEditMode() || ScreenUtils.isScreenOn(getContext());
            boolean keyguardOn = !isInEditMode() && ScreenUtils.isKeyguardLocked(getContext());
            // In layout preview the screen counts as on and unlocked, so the fallback lifecycle
            // resumes.
            boolean isResumed = screenOn && !keyguardOn;
            lifecycleRegistry.handleLifecycleEvent(isResumed ? Lifecycle.Event.ON_RESUME : Lifecycle.Event.ON_PAUSE);
        }

        /**
         * The synchronized started flag makes repeated start or stop calls no-ops. The current
         * screen state is applied right after registering, so the lifecycle does not wait for the
         * next screen broadcast.
         */
        public synchronized void start() {
            if (!started) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                ifilter.addAction(Intent.ACTION_SCREEN_OFF);
                ifilter.addAction(Intent.ACTION_USER_PRESENT);
                getContext().registerReceiver(screenReceiver, ifilter);
                updateScreenState();
                started = true;
            }
        }

        public synchronized void stop() {
            if (started) {
                // Reverses start: the screen receiver is removed first, then the lifecycle drops
                // to CREATED.
                getContext().unregisterReceiver(screenReceiver);
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                started = false;
            }
        }

        @Override
        public Lifecycle getLifecycle() {
            return lifecycleRegistry;
        }
    }
}
