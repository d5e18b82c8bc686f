/*
 * Holds a font size and a Typeface made from a family name and style; PaintFactory.createTextPaint
 * copies both onto a Paint.
 */
package app.paint.shape;

import android.graphics.Typeface;

/**
 * Create a Typeface object to use when using text.
 */
@SuppressWarnings("unused")
public class TextStyle {
    int size;
    Typeface typeface;

    public TextStyle(String family, int style, int size) {
        this.typeface = Typeface.create(family, style);
        this.size = size;
    }

    public TextStyle() {
        // The no-argument style uses the default typeface in normal style at size 8.
        this.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        this.size = 8;
    }

    public int getSize() {
        return size;
    }

    public int getStyle() {
        return typeface.getStyle();
    }

    public Typeface getTypeface() {
        return typeface;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof TextStyle) {
            TextStyle ts = (TextStyle)other;
            // Only size and typeface style are compared, so styles with different families but
            // equal size and style count as equal.
            if (size == ts.size && getStyle() == ts.getStyle()) {
                return true;
            }
        }
        return false;
    }
}
