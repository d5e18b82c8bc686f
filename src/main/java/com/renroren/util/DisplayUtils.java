/*
 * Converts dp to pixels using the display density of the context's resources.
 */
package com.renroren.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Display unit conversions
 */
public class DisplayUtils {
    private DisplayUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        // Example: at a density of 2.0, 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
