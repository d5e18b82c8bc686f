package app.paint.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/**
 *
 * Represents a cubic Bezier curve
 */
public class CubicShape implements Shape {
    private float startX, startY, control1X, control1Y, control2X, control2Y, endX, endY;
    private Path path;
    private Region region;
    /**
     * Created at declaration because updatePath calls set on it from the constructor and would
     * otherwise hit null.
     */
    private Region boundsRegion = new Region();

    /**
     * Construct a cubic curve shape with the given values for the control points and ends.
     */
    public CubicShape(float startX, float startY, float control1X, float control1Y, float control2X, float control2Y, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.control1X = control1X;
        this.control1Y = control1Y;
        this.control2X = control2X;
        this.control2Y = control2Y;
        this.endX = endX;
        this.endY = endY;
        this.path = new Path();
        this.region = new Region();
        updatePath();
    }

    /**
     * Default constructor.
     */
    public CubicShape() {
        this(0,0,0,0,0,0,0,0);
    }



    /**
     * Get a path drawing w/ 0 width.
     */
    @Override
    public Path getPath() {
        return path;
    }

    /**
     * Implement CubicShape filling.
     */
    @Override
    public void drawFill(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

    }

    /**
     * Construct a CubicShape from the given one.
     */
    public CubicShape(CubicShape other) {
        this.startX = other.startX;
        this.startY = other.startY;
        this.control1X = other.control1X;
        this.control1Y = other.control1Y;
        this.control2X = other.control2X;
        this.control2Y = other.control2Y;
        this.endX = other.endX;
        this.endY = other.endY;
        this.path = new Path(other.path);
        this.region = other.region;
        this.boundsRegion.set(other.boundsRegion);
    }

    /**
     * Determine equality, using all relevant fields.
     * @param other Another object to compare to this CubicShape instance.  Must be another CubicShape instance to be equal.
     * @return true if both objects are (nearly) identical.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof CubicShape) {
            CubicShape c = (CubicShape)other;
            // Only the eight coordinates are compared; path and regions are derived from them.
            if (startX == c.startX && startY == c.startY && endX == c.endX && endY == c.endY && control1X == c.control1X && control1Y == c.control1Y &&
                    control2X == c.control2X && control2Y == c.control2Y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draw this curve as a wireframe, using the given Canvas and Paint.
     * @param canvas The Canvas on which to draw.
     */
    @Override
    public void drawStroke(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    /**
     * Create a new Shape and copy the properties of this one.
     * @return a new CubicShape that copies the properties of this one.
     */
    @Override
    public Shape clone() {
        return new CubicShape(this);
    }

    /**
     * Compute the smallest rectangular area that surrounds this Shape and
     * merge it into the given Bounds object.
     * @param target Bounds object to merge this Shape to.
     */
    @Override
    public void contributeBounds(Bounds target) {
        target.union(boundsRegion.getBounds());
    }

    /**
     * Rebuild the path as a closed outline one pixel wide (the curve and a copy shifted one pixel
     * to the right, traversed backwards), and update the regions from it.
     */
    private void updatePath() {
        path.reset();
        path.moveTo(startX, startY);
        path.cubicTo(control1X, control1Y, control2X, control2Y, endX, endY);
        RectF bounds = new RectF();
        // Path.computeBounds covers the control points too, so the box can be larger than the
        // drawn curve. Points that all share one x or one y give an empty box and so an empty
        // region.
        path.computeBounds(bounds, false);
        // The box is taken before the return curve is added, so contributeBounds sees only the
        // curve and not the extra pixel column.
        region = new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
        boundsRegion.set(region);
        // A bare curve would be filled as if closed by its chord; tracing it back one pixel to the
        // right instead makes a band about one pixel wide, so the region follows the curve itself.
        path.lineTo(endX + 1, endY);
        path.cubicTo(control2X + 1, control2Y, control1X + 1, control1Y, startX + 1, startY);
        path.close();
        // Clipped to the box from before the shift, so the band's column past the right edge is
        // cut off.
        region.setPath(path, region);
    }

    /**
     * Returns true if this CubicShape intersects the given rectangle.
     * @param left Left edge of the rectangle.
     * @param top Top edge of the rectangle.
     * @param width Width of the rectangle.
     * @param height Height of the rectangle.
     * @return true if this CubicShape intersects the given rectangle.
     */
    public boolean intersectsRect(float left, float top, float width, float height) {
        // Works on a copy because op overwrites it. Negative sizes are flipped: top 10, height -4
        // becomes top 6, height 4. op returns true when the intersection is non-empty.
        Region r = new Region(region);
        float right = left + width, bottom = top + height;
        if (!(left < right)) {
            left = right;
            width = Math.abs(width);
        }
        if (!(top < bottom)) {
            top = bottom;
            height = Math.abs(height);
        }
        return r.op((int)left, (int) top, (int)(left + width), (int)(top + height), Region.Op.INTERSECT);
    }

    /**
     * Returns true if this CubicShape intersects the given rectangle.
     * @param bounds Bounds object representing the rectangular area to check.
     * @return true if this CubicShape intersects the given area.
     */
    @Override
    public boolean intersects(Bounds bounds) {
        return intersectsRect(bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Set all the points of this CubicShape to the given values.
     * @param startX starting X coordinate of this curve.
     * @param startY starting Y coordinate of this curve.
     * @param control1X starting X coordinate for the first bezier control point.
     * @param control1Y starting Y coordinate for the first bezier control point.
     * @param control2X starting X coordinate for the second bezier control point.
     * @param control2Y starting Y coordinate for the second bezier control point.
     * @param endX Ending X coordinate of this curve.
     * @param endY Ending Y coordinate of this curve.
     */
    public void setCurve(double startX, double startY, double control1X, double control1Y,
                         double control2X, double control2Y, double endX, double endY) {
        // Doubles are narrowed to float, then path and both regions are rebuilt.
        this.startX = (float)startX;
        this.startY = (float)startY;
        this.control1X = (float)control1X;
        this.control1Y = (float)control1Y;
        this.control2X = (float)control2X;
        this.control2Y = (float)control2Y;
        this.endX = (float)endX;
        this.endY = (float)endY;
        updatePath();
    }


}
