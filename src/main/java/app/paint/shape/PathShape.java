package app.paint.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;

/**
 * Represents a path, which is one or more connected line segments.  Paths and PathShapes are useful for creating non-regular shapes.
 */
@SuppressWarnings("unused")
public class PathShape implements Shape {
    /**
     * region is a snapshot of path; every mutating method calls updateRegion so the two stay in
     * step.
     */
    private Region region;
    private Path path;

    /**
     * Create an empty path shape.
     */
    public PathShape() {
        this(new Path());
    }

    /**
     * Create a copy of the given PathShape.
     * @param other the PathShape to make a copy of.
     */
    public PathShape(PathShape other) {
        // Copies the path, so the new shape does not share it with the original.
        this(new Path(other.getPath()));
    }

    /**
     * Update the region by the new bounding rectangle.
     */
    private void updateRegion() {
        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        // A path enclosing no area, such as a lone moveTo or one straight segment, gives an empty
        // region, so it never intersects and adds an empty box.
        region = new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
        region.setPath(path, region);
    }

    /**
     * Create a PathShape from the given Path.
     */
    public PathShape(Path path) {
        // Keeps the given Path itself; later edits to it from outside do not update region.
        this.path = path;
        updateRegion();
    }

    /**
     * Implement PathShape filling.
     */
    @Override
    public void drawFill(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    /**
     * Determine equality, using all relevant fields.
     * @param other Another object to compare to this PathShape instance.  Must be another PathShape instance to be equal.
     * @return true if both objects are (nearly) identical.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof PathShape) {
            PathShape vs = (PathShape)other;
            // Equal when the XOR of the two regions is empty, meaning they cover the same pixels
            // however the paths were built. A copy is used because op overwrites it.
            Region copy = new Region(region);
            return !copy.op(vs.region, Region.Op.XOR);
        }
        return false;
    }

    /**
     * Draw this path as a wireframe, using the given Canvas and Paint.
     * @param canvas The Canvas on which to draw.
     */
    @Override
    public void drawStroke(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    /**
     * Create a new Shape and copy the properties of this one.
     * @return a new PathShape with the properties of this one.
     */
    @Override
    public Shape clone() {
        return new PathShape(this);
    }

    /**
     * Compute the smallest rectangular area that surrounds this Shape and
     * merge it into the given Bounds object.
     * @param target Bounds object to merge this Shape to.
     */
    @Override
    public void contributeBounds(Bounds target) {
        target.union(region.getBounds());
    }

    /**
     * Remove the previous path. Leaves an empty PathShape.
     */
    public void reset() {
        path.reset();
        updateRegion();
    }

    /**
     * Returns true if this PathShape intersects the given rectangle.
     * @param left Left edge of the rectangle.
     * @param top Top edge of the rectangle.
     * @param width Width of the rectangle.
     * @param height Height of the rectangle.
     * @return true if this PathShape intersects the given rectangle.
     */
    public boolean intersectsRect(float left, float top, float width, float height) {
        // An empty region never intersects, whatever the rectangle.
        if (region.isEmpty()) {
            return false;
        }
        Rect clip = new Rect();
        RegionIterator ri = new RegionIterator(region);
        Region r = new Region(region);
        // A non-empty region yields at least one rectangle, so this branch runs whenever the check
        // above passed.
        if (ri.next(clip)) {
            float right = left + width, bottom = top + height;
            // Negative sizes are flipped: left 10, width -4 becomes left 6, width 4; a zero-size
            // rectangle never intersects.
            if (!(left < right)) {
                left = right;
                width = Math.abs(width);
            }
            if (!(top < bottom)) {
                top = bottom;
                height = Math.abs(height);
            }
            return r.op((int) left, (int) top, (int) (left + width), (int) (top + height), Region.Op.INTERSECT);
        } else {
            return false;
        }
    }

    /**
     * Move the path cursor to the given point.  This is useful to start a new subpath.
     * @param x coordinate of point to move to.
     * @param y coordinate of point to move to.
     */
    public void moveTo(float x, float y) {
        path.moveTo(x, y);
        updateRegion();
    }

    /**
     * Close this path (automatically draws a straight line from the last point to the original point).
     */
    public void close() {
        path.close();
        updateRegion();
    }

    /**
     * Returns true if this PathShape intersects the given rectangle.
     * @param bounds Bounds object representing the rectangular area to check.
     * @return true if this PathShape intersects the given area.
     */
    @Override
    public boolean intersects(Bounds bounds) {
        return intersectsRect(bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Get the path this Shape represents.  Once we retrieve the path, we shouldn't modify it.
     * @return the path that represents this PathShape.
     */
    @Override
    public Path getPath() {
        // Returns the live path; changing it skips updateRegion and leaves region stale.
        return path;
    }

    /**
     * Draw a straight line from the last point to the given point.
     * @param x X coordinate of point to draw a line to.
     * @param y Y coordinate of point to draw a line to.
     */
    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        updateRegion();
    }
}
