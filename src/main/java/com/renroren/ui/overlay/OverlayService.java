/*
 * Runs a service that adds windows over other apps. Its one live instance is kept in a static
 * field: onCreate sets it and onDestroy clears it, and each then sends the status broadcast.
 * addWindow inflates a layout with the current theme, adds it to the window manager as a
 * non-focusable overlay at the given position, and keeps it so onDestroy can remove it. setTheme
 * and setDragViewId act only on windows added after the call. moveWindow pushes a new position to
 * the window manager, and OverlayWindow's default drag listener calls it.
 */
package com.renroren.ui.overlay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Shows windows over other apps while it runs. Every start and stop is told by the local
 * broadcast "OverlayServiceStatusChangeMessage".
 */
public class OverlayService extends Service {
    /**
     * Non-null only between onCreate and onDestroy, which is what isRunning and getInstance
     * report.
     */
    private static OverlayService instance;
    /**
     * Static, so it holds for windows added by any instance; it stays 0 until setDragViewId is
     * called.
     */
    private static int dragViewId;

    /**
     * Windows are only added here and are removed all at once in onDestroy.
     */
    private final ArrayList<OverlayWindow> windows = new ArrayList<>();
    private WindowManager windowManager;
    private Context themedContext;

    public static boolean isRunning() {
        return instance != null;
    }

    public static OverlayService getInstance() {
        return instance;
    }

    /**
     * Id of the view by which the windows added next are dragged (the whole window if none).
     */
    public static void setDragViewId(int id) {
        dragViewId = id;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Until setTheme is called, windows are inflated with the service's own theme.
        themedContext = this;
        instance = this;
        // The broadcast goes out after instance is set, so a receiver calling isRunning gets true.
        notifyStatus();
    }

    @Override
    public void onDestroy() {
        for (OverlayWindow window : windows) {
            windowManager.removeView(window.getView());
        }
        windows.clear();
        // Cleared before the broadcast, so a receiver calling isRunning gets false.
        instance = null;
        notifyStatus();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void notifyStatus() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OverlayServiceStatusChangeMessage"));
    }

    /**
     * The theme the windows added next are inflated with.
     */
    @Override
    public void setTheme(int resid) {
        // Wraps the service itself rather than the previous themedContext, so repeated calls
        // replace the theme instead of stacking themes.
        themedContext = new ContextThemeWrapper(this, resid);
    }

    /**
     * Inflates layout into a new window at args' OVERLAY_X, OVERLAY_Y.
     */
    public OverlayWindow addWindow(int layout, Bundle args) {
        // With a null parent the root's own layout params are dropped, and the WindowManager
        // params below take their place.
        View view = LayoutInflater.from(themedContext).inflate(layout, null);
        // Android 8 and later require TYPE_APPLICATION_OVERLAY for app overlay windows. Older
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP | START gravity, x and y are offsets from the top and start edge of the screen.
        params.gravity = Gravity.TOP | Gravity.START;
        // Keys missing from args read as 0.
        params.x = args.getInt("OVERLAY_X");
        params.y = args.getInt("OVERLAY_Y");
        // If the layout has no view with that id, the whole window is the drag handle.
        View dragView = view.findViewById(dragViewId);
        OverlayWindow window = new OverlayWindow(this, view, dragView != null ? dragView : view);
        windowManager.addView(view, params);
        windows.add(window);
        return window;
    }

    public void moveWindow(OverlayWindow window, int x, int y) {
        // These are the params given in addWindow, because addView attached them to the view.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getView().getLayoutParams();
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(window.getView(), params);
    }
}
