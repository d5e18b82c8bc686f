/*
 * Builds Android Paint objects from a ColorSpec: a SolidColor sets its single color, a ColorPair
 * sets only its start color, and any other spec, null included, leaves the paint's default color.
 * The overloads without flags pass 0, so no flag bits are set. After the color, the other builders
 * add either a stroke width and path effect or a TextStyle's typeface and size. applyColor uses
 * the same color rule on a Paint the caller already holds.
 */
package app.paint;

import android.graphics.Paint;
import android.graphics.PathEffect;
import app.paint.shape.TextStyle;

public class PaintFactory {

    /**
     * flags go to Paint as its flags bitmask. A ColorPair gives only its start color; any
     * other ColorSpec, null included, leaves Paint's default color.
     */
    public static Paint createPaint(int flags, ColorSpec color, float strokeWidth, PathEffect effect) {
        Paint p = new Paint(flags);
        if (color instanceof SolidColor) {
            p.setColor(((SolidColor) color).getColor());
        } else if (color instanceof ColorPair) {
            p.setColor(((ColorPair) color).getStartColor());
        }
        p.setStrokeWidth(strokeWidth);
        // A null effect leaves the new paint with no path effect.
        p.setPathEffect(effect);
        return p;
    }

    public static Paint createPaint(ColorSpec color, float strokeWidth, PathEffect effect) {
        return createPaint(0, color, strokeWidth, effect);
    }

    public static Paint createPaint(int flags, ColorSpec color) {
        Paint p = new Paint(flags);
        if (color instanceof SolidColor) {
            p.setColor(((SolidColor) color).getColor());
        } else if (color instanceof ColorPair) {
            p.setColor(((ColorPair) color).getStartColor());
        }
        return p;
    }

    public static Paint createPaint(ColorSpec color) {
        return createPaint(0, color);
    }


    public static Paint createTextPaint(int flags, ColorSpec color, TextStyle textStyle) {
        Paint p = new Paint(flags);
        if (color instanceof SolidColor) {
            p.setColor(((SolidColor) color).getColor());
        } else if (color instanceof ColorPair) {
            p.setColor(((ColorPair) color).getStartColor());
        }
        // textStyle is dereferenced directly, so it must not be null.
        p.setTypeface(textStyle.getTypeface());
        // The int size widens to a float, so a size of 8 becomes 8.0f.
        p.setTextSize(textStyle.getSize());
        return p;
    }


    /**
     * Changes the caller's Paint in place; for an unmatched or null spec the paint keeps whatever
     * color it already had.
     */
    public static void applyColor(Paint paint, ColorSpec color) {
        if (color instanceof SolidColor) {
            paint.setColor(((SolidColor) color).getColor());
        } else if (color instanceof ColorPair) {
            paint.setColor(((ColorPair) color).getStartColor());
        }
    }
}
