package app.paint.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * A shape made out of an oval circumscribed by a rectangle.
 */
@SuppressWarnings("unused")
public class OvalShape implements Shape {
    private RectF bounds;
    private Path path;
    private Region region;

    /**
     * Create an oval shape bounded by the given rectangle.
     * @param left the left edge of the rectangle bounds.
     * @param top the top of the rectangle bounds.
     * @param width the width of the rectangle bounds.
     * @param height the height of the rectangle bounds.
     */
    public OvalShape(float left, float top, float width, float height) {
        // path must exist before updatePath, which fills it and builds region.
        this.bounds = new RectF(left, top, left + width, top + height);
        this.path = new Path();
        updatePath();
    }

    public OvalShape(double left, double top, double width, double height) {
        this.bounds = new RectF((float)left, (float)top, (float)(left + width), (float)(top + height));
        this.path = new Path();
        updatePath();
    }

    /**
     * Leaves bounds, path and region null, so only a shape from another constructor can be drawn,
     * measured or tested.
     */
    public OvalShape() {}

    /**
     * Use this when the bounds is set or changes.
     */
    private void updatePath() {
        path.reset();
        path.addOval(bounds, Path.Direction.CW);
        // The clip is the bounds truncated to ints; a zero width or height gives an empty region.
        region = new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
        region.setPath(path, region);
    }

    /**
     * Get a path drawing w/ 0 width.
     */
    @Override
    public Path getPath() {
        // Builds a new Path on each call rather than handing out the stored one.
        Path p = new Path();
        p.addOval(bounds, Path.Direction.CW);
        return p;
    }

    /**
     * Implement OvalShape filling.
     */
    @Override
    public void drawFill(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(bounds, paint);
    }

    /**
     * Return the width of this oval's bounding rect.
     */
    public float getWidth() {
        return bounds.width();
    }

    /**
     * Return the x coordinate of the bounding rect's left edge.
     */
    public float getLeft() {
        return bounds.left;
    }

    /**
     * Return the y coordinate of the bounding rect's top edge.
     */
    public float getTop() {
        return bounds.top;
    }

    /**
     * Determine equality, using all relevant fields.
     * @param other Another object to compare to this OvalShape instance.  Must be another OvalShape instance to be equal.
     * @return true if both objects are (nearly) identical.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof OvalShape) {
            OvalShape c = (OvalShape)other;
            // Only the four edges are compared; path and region are derived from them.
            if (bounds.left == c.bounds.left && bounds.right == c.bounds.right && bounds.top == c.bounds.top && bounds.bottom == c.bounds.bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Construct a OvalShape with the same properties as the given one.
     * @param other A OvalShape describing the properties of this OvalShape to be created.
     */
    public OvalShape(OvalShape other) {
        this(other.getLeft(), other.getTop(), other.getWidth(), other.getHeight());
        this.path = other.path;
        this.region = other.region;
    }

    /**
     * Create a new Shape and copy the properties of this one.
     * @return a new OvalShape with the properties of this one.
     */
    @Override
    public Shape clone() {
        return new OvalShape(this);
    }


    /**
     * Draw this oval as a wireframe, using the given Canvas and Paint.
     * @param canvas The Canvas on which to draw.
     */
    @Override
    public void drawStroke(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(bounds, paint);
    }

    /**
     * Merge the bounds data for this OvalShape to the given Bounds object.
     * @param bounds The Bounds object to merge this OvalShape into.
     */
    @Override
    public void contributeBounds(Bounds bounds) {
        // Uses the region's integer box, which follows the truncated clip rather than the float
        // bounds.
        bounds.union(region.getBounds());
    }

    /**
     * Return the height of this oval's bounding rect.
     */
    public float getHeight() {
        return bounds.height();
    }

    /**
     * Returns true if this OvalShape intersects the given rectangle.
     * @param left Left edge of the rectangle.
     * @param top Top edge of the rectangle.
     * @param width Width of the rectangle.
     * @param height Height of the rectangle.
     * @return true if this OvalShape intersects the given rectangle.
     */
    public boolean intersectsRect(float left, float top, float width, float height) {
        // Works on a copy because op overwrites it. Negative sizes are flipped: left 10, width -4
        // becomes left 6, width 4. op returns true when the intersection is non-empty.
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
        return r.op((int)left, (int)top, (int)(left + width), (int)(top + height), Region.Op.INTERSECT);
    }

    /**
     * Returns true if this OvalShape intersects the given rectangle.
     * @param bounds Bounds object representing the rectangular area to check.
     * @return true if this shape intersects the given area.
     */
    @Override
    public boolean intersects(Bounds bounds) {
        return intersectsRect(bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight());
    }
}
