/*
 * Builds and creates a GPSTracker service under Robolectric, then registers the binder from its
 * onBind with the shadow application, so a later bindService for that component gets this
 * instance's binder. Callers receive the controller to drive further lifecycle steps.
 */
package com.bridemex.radarbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part for GPSTracker: the system creates the service and hands its binder to bindService. */
public final class TrackerHost {
    private TrackerHost() {
    }

    public static ServiceController<GPSTracker> bind() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only; the service is not started, so any onStartCommand is left
        // to the caller.
        ServiceController<GPSTracker> controller = Robolectric.buildService(GPSTracker.class).create();
        // This must run before anything binds to GPSTracker, or that bind finds no binder
        // registered.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GPSTracker.class), controller.get().onBind(new Intent()));
        return controller;
    }
}
