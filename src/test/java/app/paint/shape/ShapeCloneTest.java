/*
 * Checks that a clone owns its geometry: after the copy is moved or reshaped, the original's
 * centre and path bounds stay as they were.
 */
package app.paint.shape;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode, so Path.computeBounds measures real path geometry for the bounds checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeCloneTest {

    private static RectF pathBounds(Shape shape) {
        RectF bounds = new RectF();
        shape.getPath().computeBounds(bounds, false);
        return bounds;
    }

    @Test
    public void movingAClonedArcLeavesTheOriginalWhereItWas() {
        ArcShape arc = new ArcShape(0, 0, 100, 50, 0, 90);
        ArcShape copy = (ArcShape) arc.clone();
        copy.translate(200, 0);

        assertEquals(50, arc.getCenterX(), 0);
        assertEquals(250, copy.getCenterX(), 0);
        assertEquals(50, pathBounds(arc).left, 0.5);
        assertEquals(250, pathBounds(copy).left, 0.5);
    }

    @Test
    public void aClonedCubicHasItsOwnPathAndBounds() {
        CubicShape curve = new CubicShape(0, 0, 10, 20, 30, 20, 40, 0);
        CubicShape copy = (CubicShape) curve.clone();
        // Starts from an empty box at the origin. contributeBounds widens it to the curve's
        // points, which span x 0 to 40 and y 0 to 20.
        Bounds box = new Bounds(0, 0, 0, 0);
        copy.contributeBounds(box);
        assertEquals(40, box.getWidth(), 0);
        assertEquals(20, box.getHeight(), 0);

        copy.setCurve(100, 100, 110, 120, 130, 120, 140, 100);
        assertEquals(0, pathBounds(curve).left, 0);
        assertEquals(100, pathBounds(copy).left, 0);
    }
}
