/*
 * Plots the speed samples of a recording as a filled line chart with AFreeChart. init prepares the
 * fonts, the stroke width and a single-series dataset, and the chart is built lazily on first use.
 * setItems refills that series, one point per sample, and sets the y range. setMarker adds or
 * removes a horizontal line at a given speed. onDraw renders the chart into the bounds recorded by
 * onSizeChanged. In the layout editor, init and onDraw both return early, so no data structures
 * are built there.
 */
package com.bridemex.radarbot.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.data.RadarDatabase;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.ValueMarker;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import app.paint.SolidColor;
import app.paint.shape.Bounds;
import app.paint.shape.TextStyle;

import java.util.ArrayList;

public class RecorderGraphView extends View {

    private static final SolidColor transparentColor = new SolidColor(Color.TRANSPARENT);
    private static final SolidColor whiteColor = new SolidColor(Color.WHITE);
    /**
     * Static and rewritten by every instance's init; createChart reads these, so init must run
     * before the first getChart call.
     */
    private static TextStyle smallFont;
    private static TextStyle largeFont;
    private static float strokeWidth;

    AFreeChart chart;
    Bounds plotBounds;
    XYSeries series;
    XYSeriesCollection dataset;
    ValueMarker marker;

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

        if(isInEditMode()) {
            return;
        }

        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 14 sp is converted to pixels and truncated; with a scale of 2.0 the result is 28.
        smallFont = new TextStyle("Arial", Typeface.NORMAL, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
        largeFont = new TextStyle("Arial", Typeface.NORMAL, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, dm));
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, dm);

        // The dataset holds just this one series, and setItems clears it and fills it again in
        // place.
        series = new XYSeries("");
        dataset = new XYSeriesCollection();
        dataset.addSeries(series);
    }

    private AFreeChart getChart() {
        // Built on the first call from setItems, setMarker or onDraw, and reused after that.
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

        // plotBounds comes from onSizeChanged, which the framework calls after layout and before
        // the first draw of a sized view.
        getChart().draw(canvas, plotBounds);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        plotBounds = new Bounds(0.0, 0.0, w, h);
    }

    public void setItems(ArrayList<RecordPoint> values) {
        AFreeChart chart = getChart();
        final RadarDatabase db = RadarDatabase.getInstance();
        // The y maximum starts at the speed-warning setting, so the axis always reaches that value
        // even when every sample is slower.
        double max = AppSettings.getInstance().getSpeedWarningValue();

        // Fill items
        series.clear();
        if (values != null) {
            // The x value is the sample's index in the list, not a time.
            for (int i = 0; i < values.size(); ++i) {
                final RecordPoint p = values.get(i);
                // Each stored speed is converted by the database into the unit shown on the y
                // axis.
                double v = db.convertSpeed(p.speed);

                // Check min/max
                series.add(i, v);
                if (v > max) {
                    max = v;
                }

            }
        }

        // Apply settings
        XYPlot plot = chart.getXYPlot();
        ValueAxis range = plot.getRangeAxis();
        // The axis gets 10 units of headroom: with a warning of 120 and a peak of 135 it spans 0
        // to 145, and with a peak of 90 it spans 0 to 130.
        range.setRange(0.0, max + 10);
        // The dataset is attached here because createChart builds the chart with a null dataset.
        plot.setDataset(dataset);

        // Apply chart
        invalidate();
    }

    public void setMarker(double speed) {
        // Remove prev marker
        AFreeChart chart = getChart();
        XYPlot plot = chart.getXYPlot();
        // Only one marker is kept, so a new call always replaces the previous line.
        if(marker != null) {
            plot.removeRangeMarker(marker);
            marker = null;
        }

        // A speed of 0 only clears the marker and adds none.
        if(speed != 0) {
            marker = new ValueMarker(speed, 0xFF0000, strokeWidth);
            plot.addRangeMarker(marker);
        }
        invalidate();
    }

    private AFreeChart createChart() {

        final String xLabel = getContext().getString(R.string.graph_x_title);
        final String yLabel = RadarDatabase.getInstance().getSpeedUnit();
        // The chart is created with an empty title, a null dataset, no legend, tooltips enabled
        // and URLs disabled.
        AFreeChart chart = ChartFactory.createXYLineChart("", xLabel, yLabel, null, PlotOrientation.VERTICAL, false, true, false);
        chart.setBorderVisible(false);

        chart.setBackgroundPaintType(transparentColor);

        chart.getTitle().setPaintType(whiteColor);
        chart.getTitle().setFont(largeFont);

        // Apply theme to plot
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaintType(transparentColor);
        plot.setOutlinePaintType(transparentColor);
        plot.setDomainGridlinePaintType(transparentColor);
        plot.setRangeGridlinePaintType(whiteColor);
        plot.setRangeZeroBaselinePaintType(whiteColor);

        // Renderer
        final int gradientHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200, getResources().getDisplayMetrics());
        final Paint shadowP = new Paint();
        final Paint paint = new Paint();
        final LinearGradient gradient = new LinearGradient(0, 0, 0, gradientHeight, 0xEEFF0000, 0x1000FF00, Shader.TileMode.CLAMP);
        shadowP.setShader(gradient);
        paint.setShader(gradient);
        // Both fill paints share one gradient, so the fill looks the same on either side of the
        // line; true enables shapes at data points.
        final XYDifferenceRenderer renderer = new XYDifferenceRenderer(shadowP, paint, true);

        renderer.setSeriesVisible(0, true);
        renderer.setRoundXCoordinates(true);
        renderer.setSeriesStroke(0, strokeWidth);
        renderer.setSeriesPaintType(0, new SolidColor(Color.WHITE));
        plot.setRenderer(renderer);

         // Domain Axis
         ValueAxis axisX = plot.getDomainAxis();
         // Tick labels are hidden because the x values are only sample indices.
         axisX.setTickLabelsVisible(false);
         axisX.setTickLabelPaintType(whiteColor);
         axisX.setLabelPaintType(whiteColor);
         axisX.setAxisLinePaintType(whiteColor);
         // With zero margins, the first and last samples touch the plot edges.
         axisX.setLowerMargin(0.0);
         axisX.setUpperMargin(0.0);
         axisX.setLabelFont(smallFont);
         axisX.setTickLabelFont(smallFont);

         // Range Axis
         ValueAxis axisY = plot.getRangeAxis();
         axisY.setTickLabelPaintType(whiteColor);
         axisY.setAxisLinePaintType(whiteColor);
         axisY.setLabelPaintType(whiteColor);
         // This is the same range setItems gives when there are no samples above the warning
         // value.
         axisY.setRange(0.0, AppSettings.getInstance().getSpeedWarningValue() + 10);
         axisY.setLabelFont(smallFont);
         axisY.setTickLabelFont(smallFont);
         // Integer tick units keep the speed labels to whole numbers.
         axisY.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        return chart;
    }
}
