package com.renroren.util;

import android.graphics.Color;

/**
 * Colour arithmetic on ARGB ints
 */
public class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Multiplies each channel (alpha included) of both colours, 0xFF being 1.
     */
    public static int multiply(int color1, int color2) {
        return Color.argb(Color.alpha(color1) * Color.alpha(color2) / 255,
                Color.red(color1) * Color.red(color2) / 255,
                Color.green(color1) * Color.green(color2) / 255,
                Color.blue(color1) * Color.blue(color2) / 255);
    }

    /**
     * Scales the red, green and blue channels by factor (clamped to 0..255), keeping the alpha.
     */
    public static int scaleBrightness(int color, float factor) {
        return Color.argb(Color.alpha(color), scale(Color.red(color), factor),
                scale(Color.green(color), factor), scale(Color.blue(color), factor));
    }

    /**
     * Scales the brightness of color by factor and gives it the alpha (0..1).
     */
    public static int adjustColor(int color, float factor, float alpha) {
        int result = scaleBrightness(color, factor);
        return (result & 0x00FFFFFF) | (scale(255, alpha) << 24);
    }

    private static int scale(int value, float factor) {
        return Math.max(0, Math.min(255, Math.round(value * factor)));
    }
}
