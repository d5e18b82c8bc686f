package app.paint.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Represents an arc.
 */
@SuppressWarnings("unused")
public class ArcShape implements Shape {
    /**
     * bounds, path, startPoint, endPoint and region are derived together by updatePath, which must
     * run after any change to bounds or angles.
     */
    private RectF bounds;
    private float startAngle;
    private float sweepAngle;
    private Path path;
    private PointF startPoint, endPoint;
    private boolean useCenter;
    private Region region;

    /**
     * Create an arc shape with default values.
     */
    public ArcShape() {
        this(0, 0, 0, 0, 0, 0);
    }

    /**
     * Use this when the bounds are set or change.
     */
    private void updatePath() {
        // Angles are degrees clockwise from the positive x axis, since y grows downward. sin(a +
        // 90) equals cos(a), so for bounds 0,0,100,50 a start angle of 0 gives (100, 25) and 90
        // gives (50, 50).
        path.reset();
        startPoint.x = (float)(bounds.width() / 2 * Math.sin(Math.toRadians(startAngle + 90.0))) + getCenterX();
        startPoint.y = (float)(bounds.height() / 2 * -Math.cos(Math.toRadians(startAngle + 90.0))) + getCenterY();
        endPoint.x = (float)(bounds.width() / 2 * Math.sin(Math.toRadians(startAngle + sweepAngle + 90.0))) + getCenterX();
        endPoint.y = (float)(bounds.height() / 2 * -Math.cos(Math.toRadians(startAngle + sweepAngle + 90.0))) + getCenterY();
        // With useCenter the outline runs back to the center, giving a wedge; without it close
        // joins the two ends by a chord.
        path.arcTo(bounds, startAngle, sweepAngle);
        if (useCenter) {
            path.lineTo(bounds.centerX(), bounds.centerY());
        }
        path.close();
        // The clip is the bounds truncated to ints; a zero width or height gives an empty clip and
        // so an empty region. The region must be built after the path, since it is taken from it.
        region = new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
        region.setPath(path, region);
    }

    /**
     * Get a path drawing w/ 0 width.
     */
    @Override
    public Path getPath() {
        return path;
    }

    /**
     * Implement ArcShape filling.
     */
    @Override
    public void drawFill(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(bounds, startAngle, sweepAngle, useCenter, paint);

    }

    /**
     * Get the start angle (in degrees).
     * @return start angle (in degrees).
     */
    public float getStartAngle() {
        return startAngle;
    }

    /**
     * Return the x coordinate of the arc's center.
     */
    public float getCenterX() {
        return bounds.centerX();
    }

    /**
     * Return the y coordinate of the arc's center.
     */
    public float getCenterY() {
        return bounds.centerY();
    }

    /**
     * Construct an ArcShape and copy the properties of the given one.
     * @param other The ArcShape to copy from.
     */
    public ArcShape(ArcShape other) {
        this.bounds = new RectF(other.bounds);
        this.startAngle = other.startAngle;
        this.sweepAngle = other.sweepAngle;
        this.startPoint = new PointF(other.startPoint.x, other.startPoint.y);
        this.endPoint = new PointF(other.endPoint.x, other.endPoint.y);
        this.path = new Path(other.path);
        this.region = other.region;
        this.useCenter = other.useCenter;
    }

    /**
     * Determine equality, using all relevant fields.
     * @param other Another object to compare to this ArcShape instance.  Must be another ArcShape instance to be equal.
     * @return true if both objects are (nearly) identical.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof ArcShape) {
            ArcShape arc = (ArcShape)other;
            // Equality compares bounds, angles and useCenter; the derived path, points and region
            // are not compared.
            if (bounds.left == arc.bounds.left && bounds.right == arc.bounds.right && bounds.top == arc.bounds.top && bounds.bottom == arc.bounds.bottom &&
                    startAngle == arc.startAngle && sweepAngle == arc.sweepAngle && useCenter == arc.useCenter) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Return the end point (the point of the arc with the given sweep angle from the start angle).
     */
    public PointF getEndPoint() {
        // Returns a copy, so callers cannot move the stored end point.
        return new PointF(endPoint.x, endPoint.y);
    }

    /**
     * Create an arc from the given starting angle (in degrees, measured clockwise from the positive x axis) to the
     * given arc sweep angle (also in degrees, but can be negative).
     * @param left Left edge of the bounding rectangle.
     * @param top Top edge of the bounding rectangle.
     * @param width Width of the bounding rectangle.
     * @param height Height of the bounding rectangle.
     * @param startAngle Measured in degrees, clockwise from the positive x axis.
     * @param sweepAngle Measured in degrees, clockwise if positive.
     */
    public ArcShape(float left, float top, float width, float height, float startAngle, float sweepAngle) {
        this(left, top, width, height, startAngle, sweepAngle, true);
    }

    /**
     * Draw this arc as a wireframe, using the given Canvas and Paint.
     * @param canvas The Canvas on which to draw.
     */
    @Override
    public void drawStroke(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(bounds, startAngle, sweepAngle, useCenter, paint);
    }

    /**
     * Create a new Shape and copy the properties of this one.
     * @return a new ArcShape with the properties of this one.
     */
    @Override
    public Shape clone() {
        return new ArcShape(this);
    }

    /**
     *  Create an ArcShape from the given starting angle (in degrees, measured clockwise from the positive x axis) to the
     * given arc sweep angle (also in degrees, but can be negative).
     * @param left Left edge of the bounding rectangle.
     * @param top Top edge of the bounding rectangle.
     * @param width Width of the bounding rectangle.
     * @param height Height of the bounding rectangle.
     * @param startAngle Measured in degrees, clockwise from the positive x axis.
     * @param sweepAngle Measured in degrees, clockwise if positive.
     */
    public ArcShape(float left, float top, float width, float height, float startAngle, float sweepAngle, boolean useCenter) {
        // Every field must exist before updatePath, which fills path, points and region from
        // bounds and the angles.
        this.bounds = new RectF(left, top, left + width, top + height);
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.path = new Path();
        this.startPoint = new PointF();
        this.endPoint = new PointF();
        this.useCenter = useCenter;
        this.region = new Region();
        updatePath();
    }

    /**
     * Compute the smallest rectangular area that surrounds this ArcShape and
     * merge it into the given Bounds object.
     * @param target Bounds object to merge this ArcShape to.
     */
    @Override
    public void contributeBounds(Bounds target) {
        // Uses the region's integer box, so it covers the drawn arc rather than the whole bounding
        // rectangle.
        target.union(region.getBounds());
    }

    /**
     * Returns true if this ArcShape intersects the given rectangle.
     * @param left Left edge of the rectangle.
     * @param top Top edge of the rectangle.
     * @param width Width of the rectangle.
     * @param height Height of the rectangle.
     * @return true if this ArcShape intersects the given rectangle.
     */
    public boolean intersectsRect(float left, float top, float width, float height) {
        // Works on a copy because op replaces the region with the intersection. Negative sizes are
        // flipped: left 10, width -4 becomes left 6, width 4. A zero-size rectangle is empty and
        // never intersects.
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
        // op returns true when the intersection is non-empty; coordinates are truncated toward
        // zero.
        return r.op((int)left, (int) top, (int)(left + width), (int)(top + height), Region.Op.INTERSECT);
    }


    /**
     * Get the sweep angle in degrees, clockwise if positive.
     * @return sweep angle in degrees.
     */
    public float getSweepAngle() {
        return sweepAngle;
    }

    /**
     * Returns true if this ArcShape intersects the given rectangle.
     * @param bounds Bounds object representing the rectangular area to check.
     * @return true if this shape intersects the given area.
     */
    @Override
    public boolean intersects(Bounds bounds) {
        return intersectsRect(bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Move the arc by the given number of pixels in the X and Y directions.
     * @param deltaX Number of pixels to move along the X axis, positive values to the right.
     * @param deltaY Number of pixels to move along the Y axis, positive values down.
     */
    public void translate(float deltaX, float deltaY) {
        // Moving the bounds alone leaves path, points and region stale until updatePath rebuilds
        // them.
        bounds.left += deltaX;
        bounds.right += deltaX;
        bounds.top += deltaY;
        bounds.bottom += deltaY;
        updatePath();
    }

    /**
     * Create an ArcShape based on the values contained in the given Bounds object.
     * @param bounds rectangular defining the location and size of the arc.
     * @param startAngle starting angle in degrees measured clockwise from the positive x axis.
     * @param sweepAngle arc sweep angle in degrees (clockwise if positive).
     * @param useCenter connect both ends of the arc with its center point.
     */
    public ArcShape(Bounds bounds, double startAngle, double sweepAngle, boolean useCenter) {
        // Angles are narrowed from double to float.
        this(bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight(), (float)startAngle, (float)sweepAngle, useCenter);
    }
}
