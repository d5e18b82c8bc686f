package app.paint;

import android.graphics.Color;

/**
 * Represents 2 colors to be used in a Paint object.
 */
public class ColorPair implements ColorSpec {
    /**
     * The pair's alpha is kept apart from the two colors, and each color also carries its own
     * alpha byte.
     */
    private int startColor;
    private int endColor;
    private int alpha;

    /**
     * Create a ColorPair of 2 transparent colors.
     */
    public ColorPair() {
        alpha = 255;
    }

    /**
     * Create a ColorPair with the given colors, and opaque.
     * @param startColor The first color
     * @param endColor The second color
     */
    public ColorPair(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.alpha = 255;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    /**
     * Return the first color
     */
    public int getStartColor() {
        return startColor;
    }

    /**
     * Return the second color
     */
    public int getEndColor() {
        return endColor;
    }

    /**
     * Return a copy of this color pair, but darker.
     * @return darker
     */
    @Override
    public ColorPair darker() {
        // Scales each RGB channel by 0.8 and truncates, keeping each color's own alpha byte; red
        // 200 becomes 160 and 101 becomes 80.
        int alpha1 = Color.alpha(startColor);
        int c1 = (int)(0.8 * Color.red(startColor));
        int c2 = (int)(0.8 * Color.green(startColor));
        int c3 = (int)(0.8 * Color.blue(startColor));
        int newStartColor = Color.argb(alpha1, c1, c2, c3);
        alpha1 = Color.alpha(endColor);
        c1 = (int)(0.8 * Color.red(endColor));
        c2 = (int)(0.8 * Color.green(endColor));
        c3 = (int)(0.8 * Color.blue(endColor));
        int newEndColor = Color.argb(alpha1, c1, c2, c3);
        ColorPair darker = new ColorPair(newStartColor, newEndColor);
        darker.setAlpha(alpha);
        return darker;
    }

    /**
     * Returns true if the given object is a ColorPair with the same two colors as this one.
     * @param other Object that might contain a ColorPair
     */
    @Override
    public boolean equals(Object other) {
        // Equality looks only at the two colors, not at the separate alpha field.
        if (!(other instanceof ColorPair)) {
            return false;
        }
        ColorPair sc = (ColorPair)other;
        return sc.getStartColor() == startColor && sc.getEndColor() == endColor;
    }

    @Override
    public int hashCode() {
        return 31 * startColor + endColor;
    }

    @Override
    public void setAlpha(int newAlpha) {
        this.alpha = newAlpha;
    }
}
