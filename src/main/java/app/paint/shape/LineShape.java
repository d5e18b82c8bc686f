package app.paint.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

/**
 *
 * Represents a line segment
 */
public class LineShape implements Shape {
    /**
     * No path or region is stored; getPath builds a new Path on each call, so callers may change
     * it freely.
     */
    private float startX, startY, endX, endY;

    /**
     * Get a path drawing w/ 0 width.
     */
    @Override
    public Path getPath() {
        Path p = new Path();
        p.moveTo(startX, startY);
        p.lineTo(endX, endY);
        return p;
    }

    /**
     * Implement LineShape filling.
     */
    @Override
    public void drawFill(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        // Canvas.drawLine ignores the paint style, so fill and stroke draw alike, using the
        // paint's stroke width.
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    /**
     * Return a PointF representation of the end coordinates.
     * @return a PointF representation of the end coordinates.
     */
    public PointF getEndPoint() {
        // Returns a new PointF each time; changing it does not move the line.
        return new PointF(endX, endY);
    }

    /**
     * Return the starting X coordinate.
     * @return the starting X coordinate.
     */
    public float getStartX() {
        return startX;
    }

    /**
     * Return the ending X coordinate.
     * @return the ending X coordinate.
     */
    public float getEndX() {
        return endX;
    }

    /**
     * Determine equality, using all relevant fields.
     * @param other Another object to compare to this LineShape instance.  Must be another LineShape instance to be equal.
     * @return true if both objects are (nearly) identical.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof LineShape) {
            LineShape l = (LineShape)other;
            if (startX == l.startX && startY == l.startY && endX == l.endX && endY == l.endY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the starting Y coordinate.
     * @return the starting Y coordinate.
     */
    public float getStartY() {
        return startY;
    }

    /**
     * Return the ending Y coordinate.
     * @return the ending Y coordinate.
     */
    public float getEndY() {
        return endY;
    }

    /**
     * Default constructor
     */
    public LineShape() {
        this(0,0,0,0);
    }

    /**
     * Construct this LineShape with the given starting and ending coordinates.
     * @param startX X coordinate of start.
     * @param startY Y coordinate of start.
     * @param endX X coordinate of end.
     * @param endY Y coordinate of end.
     */
    public LineShape(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }


    /**
     * Create a new Shape and copy the properties of this one.
     * @return a new LineShape with the properties of this one.
     */
    @Override
    public Shape clone() {
        return new LineShape(this);
    }

    /**
     * Compute the smallest rectangular area that surrounds this LineShape and
     * merge it into the given Bounds object.
     * @param target Bounds object to merge this LineShape into.
     */
    @Override
    public void contributeBounds(Bounds target) {
        // Width and height are negative when the end lies left of or above the start.
        target.unionArea(startX, startY, endX - startX, endY - startY);
    }

    /**
     * Draw this line as a wireframe, using the given Canvas and Paint.
     * @param canvas The Canvas on which to draw.
     */
    @Override
    public void drawStroke(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }


    private static float signedArea(float x1, float y1,
                                   float x2, float y2, float x3, float y3) {
        // Half the cross product of (p1 - p3) and (p2 - p3). For (0,0), (2,0), (0,2): (0 * -2 - 2
        // * -2) / 2 = 2. The sign tells which side of the line through p1 and p2 point p3 lies on;
        // zero means collinear.
        float x1mx3 = x1 - x3;
        float x2mx3 = x2 - x3;
        float y1my3 = y1 - y3;
        float y2my3 = y2 - y3;
        return (x1mx3 * y2my3 - x2mx3 * y1my3) / 2;
    }

    private static boolean isLeftOf(float x1, float y1,
                                    float x2, float y2, float x3, float y3) {
        // Strict test: a point exactly on the line counts the same as one on the negative side.
        return signedArea(x1, y1, x2, y2, x3, y3) > 0;
    }

    /**
     * Set the endpoints of this line to the given points.  Endpoints should be of the form (x,y) in pixels.
     * @param startX x coordinate of start.
     * @param startY y coordinate of start.
     * @param endX x coordinate of end.
     * @param endY y coordinate of end.
     */
    public void setEndpoints(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    /**
     * Returns true if this LineShape intersects the given rectangle.
     * @param bounds Bounds object representing the rectangular area to check.
     * @return true if this shape intersects the given area.
     */
    @Override
    public boolean intersects(Bounds bounds) {
        // The test is left to Bounds; no region is used for lines.
        return bounds.intersectsLine(getStartX(), getStartY(), getEndX(), getEndY());
    }

    /**
     * Create a LineShape with the given start and end points.
     * @param startX starting X value.
     * @param startY starting Y value.
     * @param endX ending X value.
     * @param endY ending Y value.
     */
    public LineShape(double startX, double startY, double endX, double endY) {
        // Doubles are narrowed to float.
        this.startX = (float)startX;
        this.startY = (float)startY;
        this.endX = (float)endX;
        this.endY = (float)endY;
    }


    /**
     * Find if the line segments cross each other.
     * @param x1 x-coordinate of start of line segment.
     * @param y1 y-coordinate of start of line segment.
     * @param x2 x-coordinate of end of line segment.
     * @param y2 y-coordinate of end of line segment.
     * @param x3 x-coordinate of start of line segment.
     * @param y3 y-coordinate of start of line segment.
     * @param x4 x-coordinate of end of line segment.
     * @param y4 y-coordinate of end of line segment.
     */
    public static boolean segmentsIntersect(float x1, float y1, float x2, float y2,
                                            float x3, float y3, float x4, float y4) {
        // Each segment's endpoints must fall on opposite sides of the other's line. Collinear
        // segments make all four tests false, so they never count as crossing, even when they
        // overlap.
        boolean oneEndpoint = isLeftOf(x1, y1, x2, y2, x3, y3) ^ isLeftOf(x1, y1, x2, y2, x4, y4);
        boolean otherEndpoint = isLeftOf(x3, y3, x4, y4, x1, y1) ^ isLeftOf(x3, y3, x4, y4, x2, y2);
        return oneEndpoint && otherEndpoint;
    }

    /**
     * Returns true if this LineShape crosses the line segment from (x1, y1) to (x2, y2).
     * @param x1 x-coordinate of start of the other segment.
     * @param y1 y-coordinate of start of the other segment.
     * @param x2 x-coordinate of end of the other segment.
     * @param y2 y-coordinate of end of the other segment.
     * @return true if this LineShape crosses the given segment.
     */
    public boolean intersectsRect(float x1, float y1, float x2, float y2) {
        // Swapping the two segments swaps the two tests, so argument order does not change the
        // result.
        return segmentsIntersect(x1, y1, x2, y2, getStartX(), getStartY(), getEndX(), getEndY());
    }

    /**
     * Get the starting point.
     * @return the starting point (as a PointF instance)
     */
    public PointF getStartPoint() {
        return new PointF(startX, startY);
    }

    /**
     * Construct a LineShape with the same endpoints as the given one.
     * @param other the LineShape to copy.
     */
    public LineShape(LineShape other) {
        this(other.getStartX(), other.getStartY(), other.getEndX(), other.getEndY());
    }

    /**
     * Set the endpoints of this line to the given points.
     * @param startX x coordinate of start.
     * @param startY y coordinate of start.
     * @param endX x coordinate of end.
     * @param endY y coordinate of end.
     */
    public void setLine(double startX, double startY, double endX, double endY) {
        this.startX = (float)startX;
        this.startY = (float)startY;
        this.endX = (float)endX;
        this.endY = (float)endY;
    }


}
