package com.renroren.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Draws layouts into bitmaps
 */
public class ViewSnapshot {
    private ViewSnapshot() {
    }

    /**
     * Inflates the layout, lets binder fill it in, lays it out at the given size (in dp) and draws it.
     */
    public static Bitmap captureLayoutDp(Context context, int layoutRes, int widthDp, int heightDp, ViewCallback binder) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        if (binder != null)
            binder.accept(view);
        int width = Math.round(DisplayUtils.dpToPx(context, widthDp));
        int height = Math.round(DisplayUtils.dpToPx(context, heightDp));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
