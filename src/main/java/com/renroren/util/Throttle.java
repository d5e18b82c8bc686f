package com.renroren.util;

import android.os.SystemClock;

/**
 * Lets an action through at most once per interval
 */
public class Throttle {
    private final long interval;
    private long lastTime;
    private boolean marked;

    public Throttle(long intervalMs) {
        this.interval = intervalMs;
    }

    /**
     * Returns true if the interval has passed since the last mark (or nothing was marked yet);
     * with markNow a success also marks the current time.
     */
    public boolean tryAcquire(boolean markNow) {
        boolean passed = !marked || SystemClock.elapsedRealtime() - lastTime >= interval;
        if (passed && markNow)
            markNow();
        return passed;
    }

    public void markNow() {
        lastTime = SystemClock.elapsedRealtime();
        marked = true;
    }
}
