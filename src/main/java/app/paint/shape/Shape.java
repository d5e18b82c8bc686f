package app.paint.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A figure that can be filled, stroked and measured.
 */
public interface Shape {
    /**
     * Get a path drawing w/ 0 width.
     */
    Path getPath();

    void drawFill(Canvas canvas, Paint paint);

    void drawStroke(Canvas canvas, Paint paint);

    /**
     * Create a new Shape and copy the properties of this one.
     */
    Shape clone();

    /**
     * Merge the smallest rectangular area that surrounds this shape into target.
     */
    void contributeBounds(Bounds target);

    /**
     * Returns true if this shape intersects the given area.
     */
    boolean intersects(Bounds bounds);
}
