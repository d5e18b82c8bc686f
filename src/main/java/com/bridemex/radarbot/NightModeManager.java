/*
 * Switches the app skin between its normal look and a night tint, either from a fixed setting or
 * automatically from the ambient light sensor. A single instance, created on first use, applies
 * the stored mode and registers with the process lifecycle so that sensing stops when the app goes
 * to background and restarts when it returns. In automatic mode the sensor listener only records
 * the latest reading, while a once-a-second timer posts checkLightLevel to the main thread, which
 * flips state only after the reading has stayed on the other side of the threshold for four
 * seconds. Every change goes through applyNightColor, which calls SkinManager only when the state
 * or colour actually differs.
 */
package com.bridemex.radarbot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bridemex.radarbot.skin.SkinManager;

import java.util.Timer;
import java.util.TimerTask;

public class NightModeManager implements LifecycleObserver {

    @SuppressLint("StaticFieldLeak")
    private static NightModeManager instance = null;

    private boolean nightActive = false;
    private int nightColor = 0;
    private long pendingSwitchTime = 0;
    /**
     * Starting at Float.MAX_VALUE makes the level count as bright until the first sensor event
     * arrives.
     */
    private float lightLevel = Float.MAX_VALUE;
    private Timer timer = null;
    private Sensor sensor;

    /**
     * Runs on sensor callbacks and only stores the value; all switching decisions are made by the
     * timer-driven checkLightLevel.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        final public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // For TYPE_LIGHT, values[0] is the ambient illuminance in lux.
                lightLevel = event.values[0];
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    private final Context context;
    private final Handler handler;

    private NightModeManager() {
        context = RadarApp.getAppContext();
        handler = new Handler(Looper.getMainLooper());

        setMode(AppSettings.getInstance().nightMode);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static NightModeManager getInstance() {
        if (instance == null) {
            instance = new NightModeManager();
        }
        return instance;
    }


    /**
     * Unregisters and cancels the timer but keeps sensor set, so onResume can restart sensing;
     * only releaseSensor clears it.
     */
    private void stopSensing() {
        if (sensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(sensorListener, sensor);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    private void startSensing() {
        if (sensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            // The null check stops a second timer from being created when startSensing runs again,
            // for example from initSensor and then onResume.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer fires on its own thread, so the check is posted to the main
                        // looper and the skin is changed on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkLightLevel();
                            }
                        });
                    }
                }, 1000, 1000);
            }
        }
    }

    private void initSensor() {
        if (sensor == null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // getDefaultSensor returns null on devices without a light sensor; startSensing then
            // does nothing and automatic mode keeps the current state.
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            startSensing();
        }
    }

    private void releaseSensor() {
        if (sensor != null) {
            stopSensing();
            sensor = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        super.finalize();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        stopSensing();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (sensor != null) {
            startSensing();
        }
    }


    /**
     * Time-based hysteresis with pendingSwitchTime 0 meaning no change pending: with day active
     * and lux 5, the first tick stores t, ticks at t+1 s to t+3 s fall short, and at t+4 s the
     * 4000 ms difference switches to night. Any reading at or above 8 lux in between resets the
     * wait.
     */
    private void checkLightLevel() {
        final float LIGHT_THRESHOLD = 8.0f;
        final float TIME_THRESHOLD = 4000f;
        boolean dark = (lightLevel < LIGHT_THRESHOLD);
        if (dark != nightActive) {
            long time = System.currentTimeMillis();

            if (pendingSwitchTime == 0) {
                pendingSwitchTime = time;
            }
            if (time - pendingSwitchTime >= TIME_THRESHOLD) {
                pendingSwitchTime = 0;
                applyNightState(dark);
            }
        } else {
            pendingSwitchTime = 0;
        }
    }

    public boolean isNightMode() {
        return nightActive;
    }

    public void setMode(int newMode) {
        // In automatic mode the current state is kept, so the call only reapplies the colour
        // setting.
        boolean night = nightActive;
        // 0: automatic by light sensor, 2: always night, any other: never night
        if (newMode == 0) {
            initSensor();
        } else {
            releaseSensor();
            night = newMode == 2;
        }
        applyNightState(night);
    }

    private void applyNightState(boolean night) {
        int colorIndex = AppSettings.getInstance().nightModeColor;
        // Colour index 0 maps to -1, the same value sent to the skin for no tint.
        int color = colorIndex == 0 ? -1 : ThemeUtils.getNightColor(colorIndex);
        applyNightColor(night, color);
    }

    private void applyNightColor(boolean night, int color) {
        // Also reapplies when only the colour setting changed while the night state stayed the
        // same.
        if (night != nightActive || color != nightColor) {
            // By day -1 is sent whatever the colour, while nightColor still records the chosen
            // colour for later comparisons.
            int skinColor = night ? color : -1;

            nightActive = night;
            nightColor = color;

            SkinManager manager = SkinManager.getInstance();
            manager.setColor(skinColor, true);
        }
    }
}
