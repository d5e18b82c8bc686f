/*
 * While started, one receiver listens for four system broadcasts. Screen on and user present count
 * as a resume, and screen off and close system dialogs count as a pause. Each broadcast goes to
 * every listener. The started flag keeps start and stop from registering or unregistering twice.
 */
package com.renroren.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Tells its listeners, while started, when the user's session leaves the app (screen off, home or
 * recent apps key) or comes back (screen on, device unlocked).
 */
public class SessionHelper {
    public interface Listener {
        void onSessionPaused();

        void onSessionResumed();
    }

    private final Context context;
    /**
     * Listeners are never removed, and a listener added twice is called twice.
     */
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action other than these two, that is screen off and close system dialogs, counts
            // as a pause.
            boolean resumed = Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action);
            // Iterates over a copy, so a listener can add listeners during dispatch without
            // breaking the loop.
            for (Listener listener : new ArrayList<>(listeners)) {
                if (resumed)
                    listener.onSessionResumed();
                else
                    listener.onSessionPaused();
            }
        }
    };

    public SessionHelper(Context context) {
        // Registration is tied to the application context, not to an activity, so stop must still
        // be called to unregister.
        this.context = context.getApplicationContext();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started)
            return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on and off broadcasts are delivered only to receivers registered at runtime like
        // this.
        context.registerReceiver(receiver, filter);
        started = true;
    }

    public void stop() {
        if (!started)
            return;
        context.unregisterReceiver(receiver);
        started = false;
    }
}
