/*
 * Routes lifecycle events from an observed owner to the RadarApp held in app. An ON_PAUSE event
 * calls onAppBackground and an ON_RESUME event calls onAppForeground. Every other event, and any
 * on-any pass, does nothing.
 */
package com.bridemex.radarbot;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class RadarApp_LifecycleAdapter implements GeneratedAdapter {
    final RadarApp app;

    RadarApp_LifecycleAdapter(RadarApp receiver) {
        this.app = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            // When a logger is given, the call runs only if approveCall allows it. With no logger,
            // the call always runs.
            if (!hasLogger || logger.approveCall("onAppBackground", 1))
                app.onAppBackground();
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("onAppForeground", 1))
                app.onAppForeground();
            return;
        }
    }
}
