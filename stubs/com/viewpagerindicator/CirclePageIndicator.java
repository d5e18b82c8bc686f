// Stand-in for the ViewPagerIndicator library's com.viewpagerindicator.CirclePageIndicator (the served
// build links against the old support-library ViewPager): a row of dots, one per page of the
// androidx ViewPager it follows, the current page's dot filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF757575);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xFF9E9E9E);
    }

    public void setViewPager(ViewPager view) {
        if (viewPager == view) return;
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) throw new IllegalStateException("ViewPager has not been bound.");
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    private int pageCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        int wantedWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
        int wantedHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) return;
        float spacing = 3 * radius;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float startX = getPaddingLeft() + (contentWidth - (count - 1) * spacing) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = startX + i * spacing;
            if (i == currentPage) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            }
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }

    /**
     * This stub ignores scrolling, so the filled dot jumps only when onPageSelected fires. The
     * library's indicator records the position and offset here and redraws, so the fill slides
     * between dots during a swipe.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
