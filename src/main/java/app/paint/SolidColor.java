package app.paint;

import android.graphics.Color;

/**
 * Represents a single color to be used in a Paint object.
 */
public class SolidColor implements ColorSpec {

    /**
     * Packed ARGB int with alpha in its top byte, so there is no separate alpha field.
     */
    private int color;

    /**
     * Create a solid transparent color.
     */
    public SolidColor() {
        this.color = 0;
    }

    /**
     * Create a solid color with the given color value.
     */
    public SolidColor(int color) {
        this.color = color;
    }

    @Override
    public int getAlpha() {
        return Color.alpha(color);
    }

    /**
     * Return the color.
     */
    public int getColor() {
        return color;
    }

    /**
     * Return a copy of this color, but darker.
     * @return darker
     */
    @Override
    public SolidColor darker() {
        int alpha = Color.alpha(color);
        // Each channel scales by 0.8 and truncates, so 200 becomes 160 and 101 becomes 80; alpha
        // is kept.
        int red = (int)(0.8 * Color.red(color)), green = (int)(0.8 * Color.green(color)), blue = (int)(0.8 * Color.blue(color));
        int darkerColor = Color.argb(alpha, red, green, blue);
        return new SolidColor(darkerColor);
    }

    /**
     * Returns true if the given object is a SolidColor with the same color as this one.
     * @param other Object that might contain a SolidColor
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SolidColor)) {
            return false;
        }
        SolidColor sc = (SolidColor)other;
        return sc.getColor() == color;
    }

    @Override
    public int hashCode() {
        return color;
    }

    @Override
    public void setAlpha(int alpha) {
        // Rebuilds the packed color with the new alpha and the old RGB; alpha is expected in 0 to
        // 255.
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        color = Color.argb(alpha, r, g, b);
    }

}
