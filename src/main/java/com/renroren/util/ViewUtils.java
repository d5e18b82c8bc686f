package com.renroren.util;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

/**
 * View hierarchy helpers
 */
public class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Converts a point in from's coordinates into to's coordinates.
     */
    public static Point getRelativePosition(Point point, View from, View to) {
        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];
        from.getLocationInWindow(fromLocation);
        to.getLocationInWindow(toLocation);
        return new Point(point.x + fromLocation[0] - toLocation[0], point.y + fromLocation[1] - toLocation[1]);
    }

    /**
     * Enables or disables the view and all views inside it.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The lifecycle owner (activity or fragment) the view is shown in, or null.
     */
    public static LifecycleOwner findLifecycleOwner(View view) {
        return ViewTreeLifecycleOwner.get(view);
    }
}
