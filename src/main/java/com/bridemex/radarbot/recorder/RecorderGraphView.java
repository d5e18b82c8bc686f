package com.bridemex.radarbot.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.data.RadarDatabase;

import h.a.a.p.m;
import h.a.a.p.v;
import h.a.a.u.b0;
import h.a.a.u.c0;
import h.a.a.u.w;
import h.a.a.v.e.e_2;
import h.a.b.n.j;
import h.a.b.n.k;
import app.paint.shape.i;

import java.util.ArrayList;

public class RecorderGraphView extends View {

    private static final h.a.c.d_2 transparentColor = new h.a.c.d_2(0);
    private static final h.a.c.d_2 whiteColor = new h.a.c.d_2(-1);
    /**
     * Static, so each new instance's init overwrites them and all instances use the last one's
     * display metrics.
     */
    private static h.a.c.e.c_2 smallFont;
    private static h.a.c.e.c_2 largeFont;
    private static float strokeWidth;

    h.a.a.a_2 chart;
    i plotBounds;
    j series;
    k dataset;
    b0 marker;

    public RecorderGraphView(Context context) {
        super(context);
        init(context);
    }

    public RecorderGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecorderGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public RecorderGraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {

        // In the layout editor series and dataset stay null; onDraw returns early there too.
        if(isInEditMode()) {
            return;
        }

        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Sp follows the user's font scale; at density 2 and scale 1, 14sp is 28px, truncated by
        // the int cast.
        smallFont = new h.a.c.e.c_2("Arial", 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
        largeFont = new h.a.c.e.c_2("Arial", 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, dm));
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, dm);

        final float arrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, dm);

        series = new j("");
        dataset = new k();
        dataset.a(series);
    }

    private h.a.a.a_2 getChart() {
        // Built lazily, after init has set the fonts and stroke width that createChart reads.
        if(chart == null) {
            chart = createChart();
        }
        return chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(isInEditMode()) {
            return;
        }

        // plotBounds comes from onSizeChanged, in pixels.
        getChart().a(canvas, plotBounds);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        plotBounds = new i(0.0, 0.0, w, h);
    }

    public void setItems(ArrayList<RecordPoint> values) {
        h.a.a.a_2 chart = getChart();
        final RadarDatabase db = RadarDatabase.getInstance();
        // The y range starts at the warning speed so that level always shows, and grows to the
        // highest converted speed.
        double max = AppSettings.getInstance().getSpeedWarningValue();

        // Fill items
        series.c();
        if (values != null) {
            // The x value is the point's index in the list.
            for (int i = 0; i < values.size(); ++i) {
                final RecordPoint p = values.get(i);
                double v = db.convertSpeed(p.speed);

                // Check min/max
                series.a(i, v);
                if (v > max) {
                    max = v;
                }

            }
        }

        // Apply settings
        c0 plot = chart.r();
        v range = plot.W();
        // With warning 120 and peak 135 the axis runs 0 to 145.
        range.a(0.0, max + 10);
        plot.e(dataset);

        // Apply chart
        invalidate();
    }

    public void setMarker(double speed) {
        // Remove prev marker
        h.a.a.a_2 chart = getChart();
        c0 plot = chart.r();
        if(marker != null) {
            plot.b(marker);
            marker = null;
        }

        // Zero means no marker, so setMarker(0) only removes the old one.
        if(speed != 0) {
            marker = new b0(speed, 0xFF0000, strokeWidth);
            plot.a(marker);
        }
    }

    private h.a.a.a_2 createChart() {

        final String xLabel = getContext().getString(R.string.graph_x_title);
        final String yLabel = RadarDatabase.getInstance().getSpeedUnit();
        // Labels and the speed unit are read once, when the chart is created.
        h.a.a.a_2 chart = h.a.a.c_2.a("", xLabel, yLabel, null, w.d, false, true, false);
        chart.a(false);

        chart.a(transparentColor);

        chart.q().a(whiteColor);
        chart.q().a(largeFont);

        // Apply theme to plot
        c0 plot = chart.r();
        plot.b(transparentColor);
        plot.j(transparentColor);
        plot.f(transparentColor);
        plot.e(whiteColor);
        plot.i(whiteColor);

        // Renderer
        final int gradientHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200, getResources().getDisplayMetrics());
        final Paint shadowP = new Paint();
        final Paint paint = new Paint();
        // The gradient spans 0 to gradientHeight pixels from the top; CLAMP holds the end colours
        // beyond it.
        final LinearGradient gradient = new LinearGradient(0, 0, 0, gradientHeight, 0xEEFF0000, 0x1000FF00, Shader.TileMode.CLAMP);
        shadowP.setShader(gradient);
        paint.setShader(gradient);
        final e_2 renderer = new e_2(shadowP, paint, true);

        renderer.a(0, true);
        renderer.c(true);
        renderer.a(0, strokeWidth);
        renderer.a(0, new h.a.c.d_2(-1));
        plot.b(renderer);

         // Domain Axis
         v axisX = plot.D();
         axisX.a(false);
         axisX.b(whiteColor);
         axisX.a(whiteColor);
         axisX.c(whiteColor);
         axisX.a(0.0);
         axisX.b(0.0);
         axisX.a(smallFont);
         axisX.b(smallFont);

         // Range Axis
         v axisY = plot.W();
         axisY.b(whiteColor);
         axisY.c(whiteColor);
         axisY.a(whiteColor);
         // Same range setItems uses before any point exceeds the warning speed.
         axisY.a(0.0, AppSettings.getInstance().getSpeedWarningValue() + 10);
         axisY.a(smallFont);
         axisY.b(smallFont);
         axisY.a(m.i0());

        return chart;
    }
}
