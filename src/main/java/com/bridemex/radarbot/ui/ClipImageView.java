/*
 * Draws only part of its image. The drawable is rendered once into an offscreen bitmap the size of
 * the view, wrapped in a BitmapShader, and then painted through either a band across the width or
 * a pie wedge whose start and size are fractions of the full view. The cached bitmap, shader and
 * paint are dropped whenever the layout changes, the drawable changes or the view detaches, and
 * the next onDraw rebuilds them. Setters only store the value and invalidate, so changing
 * clipStart or clipSize redraws from the cached bitmap without rendering the image again.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import com.bridemex.radarbot.R;

public class ClipImageView extends AppCompatImageView {

    private RectF       clipRect = new RectF();
    private Bitmap      bitmap;
    private BitmapShader shader;
    private Paint       paint;
    private float       clipStart;
    private float       clipSize;
    private Drawable    lastDrawable;
    private int         clipMode;


    public ClipImageView(Context context) {
        super(context);
        init(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ClipImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ClipImageView);
            // Without attributes all three stay 0, so nothing is drawn until setClipSize gives a
            // non-zero size.
            clipMode = typedArray.getInt(R.styleable.ClipImageView_clipMode, 0);
            clipStart = typedArray.getFloat(R.styleable.ClipImageView_clipStart, 0);
            // When attributes are given, a missing clipSize means 1, the whole image, while
            // clipMode and clipStart default to 0.
            clipSize = typedArray.getFloat(R.styleable.ClipImageView_clipSize, 1);
            typedArray.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed) {
            // A new size leaves the cached bitmap at the wrong dimensions, so it is released and
            // rebuilt at the next draw.
            releaseResources();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }

        // check if the drawable changed
        if (lastDrawable != getDrawable()) {
            releaseResources();
            lastDrawable = getDrawable();
        }

        if(shader == null) {
            // get bitmap/shader from drawable
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);

            // Let the super class draw the image to the bitmap
            super.onDraw(bitmapCanvas);

            // Create the shader using the bitmap just generated
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
        }

        // Example for mode 0 on a 200 px wide view: clipStart 0.25 and clipSize 0.5 fill x from 50
        // to 150 over the full height. In mode 2 the same values sweep 180 degrees, starting at 90
        // degrees measured clockwise from the right-hand side.
        if(clipSize != 0) {
            // clipRect keeps left and top at 0 and is resized to the view on each draw, so it also
            // serves as the oval bounds for the arc.
            clipRect.right = w;
            clipRect.bottom = h;

            switch (clipMode) {
                case 0:
                    // horizontal band
                    canvas.drawRect(clipStart * clipRect.right, 0, (clipStart + clipSize) * clipRect.right, clipRect.bottom, paint);
                    break;

                case 1:
                    break;

                case 2:
                    // pie slice
                    canvas.drawArc(clipRect, clipStart * 360.0f, clipSize * 360.0f, true, paint);
            }
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseResources();
    }

    /**
     * Recycling frees the bitmap memory. invalidate then forces an onDraw, which finds a null
     * shader and builds a new bitmap, shader and paint.
     */
    protected void releaseResources() {
        if(paint != null) {
            paint.setShader(null);
            paint = null;
        }
        if(shader != null) {
            shader = null;
        }
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        invalidate();
    }

    public int getClipMode() {
        return clipMode;
    }

    public void setClipMode(int clipMode) {
        this.clipMode = clipMode;
        invalidate();
    }

    public float getClipSize() {
        return clipSize;
    }

    @Keep
    public void setClipSize(float clipSize) {
        this.clipSize = clipSize;
        invalidate();
    }

    public float getClipStart() {
        return clipStart;
    }

    @Keep
    public void setClipStart(float clipStart) {
        this.clipStart = clipStart;
        invalidate();
    }
}
