package app.paint.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Represents a rectangle; also used to gather the area covered by other shapes.
 */
public class Bounds implements Shape {
    /**
     * Width and height are never negative; a zero-sized Bounds is empty and takes the first area
     * united into it.
     */
    private float left, top, width, height;

    /**
     * Create a rectangle, turning a negative width or height into a positive one to the left or above.
     */
    public Bounds(double left, double top, double width, double height) {
        this.left = (float)Math.min(left, left + width);
        this.top = (float)Math.min(top, top + height);
        this.width = (float)Math.abs(width);
        this.height = (float)Math.abs(height);
    }

    public Bounds(Bounds other) {
        this(other.left, other.top, other.width, other.height);
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    private boolean isEmpty() {
        return width <= 0 && height <= 0;
    }

    /**
     * Grow to cover the given area too; width and height may be negative.
     */
    public void unionArea(float left, float top, float width, float height) {
        float l = Math.min(left, left + width), t = Math.min(top, top + height);
        float r = Math.max(left, left + width), b = Math.max(top, top + height);
        if (!isEmpty()) {
            l = Math.min(l, this.left);
            t = Math.min(t, this.top);
            r = Math.max(r, this.left + this.width);
            b = Math.max(b, this.top + this.height);
        }
        this.left = l;
        this.top = t;
        this.width = r - l;
        this.height = b - t;
    }

    public void union(Rect rect) {
        unionArea(rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Returns true if the line segment touches this rectangle: an end inside, or an edge crossed.
     */
    public boolean intersectsLine(float x1, float y1, float x2, float y2) {
        if (contains(x1, y1) || contains(x2, y2))
            return true;
        float right = left + width, bottom = top + height;
        return LineShape.segmentsIntersect(x1, y1, x2, y2, left, top, right, top)
                || LineShape.segmentsIntersect(x1, y1, x2, y2, right, top, right, bottom)
                || LineShape.segmentsIntersect(x1, y1, x2, y2, left, bottom, right, bottom)
                || LineShape.segmentsIntersect(x1, y1, x2, y2, left, top, left, bottom);
    }

    private boolean contains(float x, float y) {
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    @Override
    public Path getPath() {
        Path p = new Path();
        p.addRect(left, top, left + width, top + height, Path.Direction.CW);
        return p;
    }

    @Override
    public void drawFill(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, left + width, top + height, paint);
    }

    @Override
    public void drawStroke(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, left + width, top + height, paint);
    }

    @Override
    public Shape clone() {
        return new Bounds(this);
    }

    @Override
    public void contributeBounds(Bounds target) {
        target.unionArea(left, top, width, height);
    }

    @Override
    public boolean intersects(Bounds bounds) {
        return left <= bounds.left + bounds.width && bounds.left <= left + width
                && top <= bounds.top + bounds.height && bounds.top <= top + height;
    }
}
