// Stand-in for the chart library's org.afree.chart.plot.XYPlot: draws its background, range grid
// lines, the zero baseline, the dataset (through its renderer), range markers, and its two axes
// (lines, tick labels and labels) into the area the chart gives it.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.afree.chart.axis.ValueAxis;
import org.afree.chart.renderer.xy.XYItemRenderer;
import org.afree.data.xy.XYDataset;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.paint.ColorSpec;
import app.paint.PaintFactory;
import app.paint.SolidColor;
import app.paint.shape.Bounds;

public class XYPlot {
    private final ValueAxis domainAxis;
    private final ValueAxis rangeAxis;
    private final List<Marker> rangeMarkers = new ArrayList<>();
    private XYDataset dataset;
    private XYItemRenderer renderer;
    private ColorSpec backgroundPaintType = new SolidColor(0xFFFFFFFF);
    private ColorSpec outlinePaintType = new SolidColor(0xFF808080);
    private ColorSpec domainGridlinePaintType = new SolidColor(0xFFC0C0C0);
    private ColorSpec rangeGridlinePaintType = new SolidColor(0xFFC0C0C0);
    private ColorSpec rangeZeroBaselinePaintType = new SolidColor(0xFF000000);

    public XYPlot(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
        this.dataset = dataset;
        this.domainAxis = domainAxis;
        this.rangeAxis = rangeAxis;
        this.renderer = renderer;
    }

    public ValueAxis getDomainAxis() { return domainAxis; }
    public ValueAxis getRangeAxis() { return rangeAxis; }
    public void setDataset(XYDataset dataset) { this.dataset = dataset; }
    public void setRenderer(XYItemRenderer renderer) { this.renderer = renderer; }
    public void setBackgroundPaintType(ColorSpec paint) { backgroundPaintType = paint; }
    public void setOutlinePaintType(ColorSpec paint) { outlinePaintType = paint; }
    public void setDomainGridlinePaintType(ColorSpec paint) { domainGridlinePaintType = paint; }
    public void setRangeGridlinePaintType(ColorSpec paint) { rangeGridlinePaintType = paint; }
    public void setRangeZeroBaselinePaintType(ColorSpec paint) { rangeZeroBaselinePaintType = paint; }

    public void addRangeMarker(Marker marker) {
        rangeMarkers.add(marker);
    }

    public boolean removeRangeMarker(Marker marker) {
        return rangeMarkers.remove(marker);
    }

    private static boolean visible(ColorSpec paint) {
        return paint != null && paint.getAlpha() != 0;
    }

    private static List<Double> ticks(ValueAxis axis, double length, float labelSize) {
        List<Double> ticks = new ArrayList<>();
        double span = axis.getUpperBound() - axis.getLowerBound();
        int maxTicks = Math.max(2, (int) (length / (labelSize * 2.5f)));
        double unit = axis.getStandardTickUnits().getCeilingTickUnit(span / maxTicks);
        for (long k = (long) Math.ceil(axis.getLowerBound() / unit); k * unit <= axis.getUpperBound() + unit * 1e-9; k++) {
            ticks.add(k * unit + 0.0);
        }
        return ticks;
    }

    /** Stand-in only: draws the plot into area, axes included (called by AFreeChart.draw). */
    public void draw(Canvas canvas, Bounds area) {
        // Domain range from the data, before anything is laid out.
        if (dataset != null) {
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            for (int s = 0; s < dataset.getSeriesCount(); s++) {
                for (int i = 0; i < dataset.getItemCount(s); i++) {
                    min = Math.min(min, dataset.getXValue(s, i));
                    max = Math.max(max, dataset.getXValue(s, i));
                }
            }
            if (min <= max) domainAxis.autoAdjust(min, max);
        }

        Paint rangeTickPaint = PaintFactory.createTextPaint(Paint.ANTI_ALIAS_FLAG, rangeAxis.getTickLabelPaintType(), rangeAxis.getTickLabelFont());
        Paint rangeLabelPaint = PaintFactory.createTextPaint(Paint.ANTI_ALIAS_FLAG, rangeAxis.getLabelPaintType(), rangeAxis.getLabelFont());
        Paint domainTickPaint = PaintFactory.createTextPaint(Paint.ANTI_ALIAS_FLAG, domainAxis.getTickLabelPaintType(), domainAxis.getTickLabelFont());
        Paint domainLabelPaint = PaintFactory.createTextPaint(Paint.ANTI_ALIAS_FLAG, domainAxis.getLabelPaintType(), domainAxis.getLabelFont());
        NumberFormat format = NumberFormat.getNumberInstance();
        float gap = rangeTickPaint.getTextSize() / 3f;

        // Room for the axes: range labels on the left, domain labels below.
        List<Double> rangeTicks = ticks(rangeAxis, area.getHeight(), rangeTickPaint.getTextSize());
        float tickWidth = 0;
        if (rangeAxis.isTickLabelsVisible()) {
            for (double v : rangeTicks) tickWidth = Math.max(tickWidth, rangeTickPaint.measureText(format.format(v)));
        }
        boolean hasRangeLabel = rangeAxis.getLabel() != null && !rangeAxis.getLabel().isEmpty();
        boolean hasDomainLabel = domainAxis.getLabel() != null && !domainAxis.getLabel().isEmpty();
        float leftSpace = gap + tickWidth + gap + (hasRangeLabel ? rangeLabelPaint.getTextSize() + gap : 0);
        float bottomSpace = gap + (domainAxis.isTickLabelsVisible() ? domainTickPaint.getTextSize() + gap : 0)
                + (hasDomainLabel ? domainLabelPaint.getTextSize() + gap : 0);
        float topSpace = rangeTickPaint.getTextSize() / 2f;
        float left = area.getLeft() + leftSpace;
        float top = area.getTop() + topSpace;
        float right = area.getLeft() + area.getWidth() - gap;
        float bottom = area.getTop() + area.getHeight() - bottomSpace;
        if (right <= left || bottom <= top) return;
        Bounds dataArea = new Bounds(left, top, right - left, bottom - top);

        if (visible(backgroundPaintType)) {
            Paint p = PaintFactory.createPaint(backgroundPaintType);
            dataArea.drawFill(canvas, p);
        }

        // Grid lines and the zero baseline.
        if (visible(rangeGridlinePaintType)) {
            Paint p = PaintFactory.createPaint(Paint.ANTI_ALIAS_FLAG, rangeGridlinePaintType, 1f, null);
            for (double v : rangeTicks) {
                float y = (float) rangeAxis.valueToJava2D(v, bottom, top);
                canvas.drawLine(left, y, right, y, p);
            }
        }
        if (visible(domainGridlinePaintType)) {
            Paint p = PaintFactory.createPaint(Paint.ANTI_ALIAS_FLAG, domainGridlinePaintType, 1f, null);
            for (double v : ticks(domainAxis, right - left, domainTickPaint.getTextSize() * 2)) {
                float x = (float) domainAxis.valueToJava2D(v, left, right);
                canvas.drawLine(x, top, x, bottom, p);
            }
        }
        if (visible(rangeZeroBaselinePaintType) && rangeAxis.getLowerBound() <= 0 && rangeAxis.getUpperBound() >= 0) {
            Paint p = PaintFactory.createPaint(Paint.ANTI_ALIAS_FLAG, rangeZeroBaselinePaintType, 1f, null);
            float y = (float) rangeAxis.valueToJava2D(0, bottom, top);
            canvas.drawLine(left, y, right, y, p);
        }

        if (renderer != null && dataset != null) {
            renderer.drawSeries(canvas, dataArea, dataset, domainAxis, rangeAxis);
        }

        for (Marker m : rangeMarkers) {
            if (!(m instanceof ValueMarker)) continue;
            ValueMarker marker = (ValueMarker) m;
            if (marker.getValue() < rangeAxis.getLowerBound() || marker.getValue() > rangeAxis.getUpperBound()) continue;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(marker.getColor());
            p.setStrokeWidth(marker.getStroke());
            float y = (float) rangeAxis.valueToJava2D(marker.getValue(), bottom, top);
            canvas.drawLine(left, y, right, y, p);
        }

        if (visible(outlinePaintType)) {
            Paint p = PaintFactory.createPaint(outlinePaintType);
            dataArea.drawStroke(canvas, p);
        }

        // Axis lines.
        Paint rangeLine = PaintFactory.createPaint(Paint.ANTI_ALIAS_FLAG, rangeAxis.getAxisLinePaintType(), 1f, null);
        canvas.drawLine(left, top, left, bottom, rangeLine);
        Paint domainLine = PaintFactory.createPaint(Paint.ANTI_ALIAS_FLAG, domainAxis.getAxisLinePaintType(), 1f, null);
        canvas.drawLine(left, bottom, right, bottom, domainLine);

        // Range tick labels, right-aligned against the axis, and the rotated range label.
        if (rangeAxis.isTickLabelsVisible()) {
            rangeTickPaint.setTextAlign(Paint.Align.RIGHT);
            Rect textBounds = new Rect();
            for (double v : rangeTicks) {
                String text = format.format(v);
                rangeTickPaint.getTextBounds(text, 0, text.length(), textBounds);
                float y = (float) rangeAxis.valueToJava2D(v, bottom, top) + textBounds.height() / 2f;
                canvas.drawText(text, left - gap, y, rangeTickPaint);
            }
        }
        if (hasRangeLabel) {
            rangeLabelPaint.setTextAlign(Paint.Align.CENTER);
            float x = area.getLeft() + gap + rangeLabelPaint.getTextSize() * 0.8f;
            float y = (top + bottom) / 2f;
            canvas.save();
            canvas.rotate(-90, x, y);
            canvas.drawText(rangeAxis.getLabel(), x, y, rangeLabelPaint);
            canvas.restore();
        }

        // Domain tick labels and label below the axis.
        float y = bottom + gap;
        if (domainAxis.isTickLabelsVisible()) {
            domainTickPaint.setTextAlign(Paint.Align.CENTER);
            y += domainTickPaint.getTextSize();
            for (double v : ticks(domainAxis, right - left, domainTickPaint.getTextSize() * 2)) {
                canvas.drawText(format.format(v), (float) domainAxis.valueToJava2D(v, left, right), y, domainTickPaint);
            }
            y += gap;
        }
        if (hasDomainLabel) {
            domainLabelPaint.setTextAlign(Paint.Align.CENTER);
            y += domainLabelPaint.getTextSize();
            canvas.drawText(domainAxis.getLabel(), (left + right) / 2f, y, domainLabelPaint);
        }
    }

}
