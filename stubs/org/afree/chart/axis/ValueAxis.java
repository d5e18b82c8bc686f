// Stand-in for the chart library's org.afree.chart.axis.ValueAxis: a numeric axis's range, margins,
// tick units, label and the paints and fonts it is drawn with (drawing is done by XYPlot).
package org.afree.chart.axis;

import android.graphics.Typeface;

import app.paint.ColorSpec;
import app.paint.SolidColor;
import app.paint.shape.TextStyle;

public abstract class ValueAxis {
    private final String label;
    private double lower = 0.0;
    private double upper = 1.0;
    private boolean autoRange = true;
    private double lowerMargin = 0.05;
    private double upperMargin = 0.05;
    private boolean tickLabelsVisible = true;
    private ColorSpec labelPaintType = new SolidColor(0xFF000000);
    private ColorSpec tickLabelPaintType = new SolidColor(0xFF000000);
    private ColorSpec axisLinePaintType = new SolidColor(0xFF808080);
    private TextStyle labelFont = new TextStyle("SansSerif", Typeface.NORMAL, 12);
    private TextStyle tickLabelFont = new TextStyle("SansSerif", Typeface.NORMAL, 10);
    private TickUnitSource standardTickUnits = new TickUnitSource(false);

    protected ValueAxis(String label) {
        this.label = label;
    }

    public String getLabel() { return label; }

    public void setRange(double lower, double upper) {
        if (lower >= upper) throw new IllegalArgumentException("A positive range length is required");
        this.lower = lower;
        this.upper = upper;
        autoRange = false;
    }

    public double getLowerBound() { return lower; }
    public double getUpperBound() { return upper; }

    /** Stand-in only: sets the range from the data's extent plus the margins (auto range only). */
    public void autoAdjust(double min, double max) {
        if (!autoRange) return;
        if (!(max > min)) {
            min = min - 0.5;
            max = min + 1.0;
        }
        double length = max - min;
        lower = min - length * lowerMargin;
        upper = max + length * upperMargin;
    }

    public void setLowerMargin(double margin) { lowerMargin = margin; }
    public void setUpperMargin(double margin) { upperMargin = margin; }
    public void setTickLabelsVisible(boolean visible) { tickLabelsVisible = visible; }
    public boolean isTickLabelsVisible() { return tickLabelsVisible; }
    public void setLabelPaintType(ColorSpec paint) { labelPaintType = paint; }
    public ColorSpec getLabelPaintType() { return labelPaintType; }
    public void setTickLabelPaintType(ColorSpec paint) { tickLabelPaintType = paint; }
    public ColorSpec getTickLabelPaintType() { return tickLabelPaintType; }
    public void setAxisLinePaintType(ColorSpec paint) { axisLinePaintType = paint; }
    public ColorSpec getAxisLinePaintType() { return axisLinePaintType; }
    public void setLabelFont(TextStyle font) { labelFont = font; }
    public TextStyle getLabelFont() { return labelFont; }
    public void setTickLabelFont(TextStyle font) { tickLabelFont = font; }
    public TextStyle getTickLabelFont() { return tickLabelFont; }
    public void setStandardTickUnits(TickUnitSource source) { standardTickUnits = source; }
    public TickUnitSource getStandardTickUnits() { return standardTickUnits; }

    /** Data value to a pixel coordinate between start (the lower bound) and end (the upper bound). */
    public double valueToJava2D(double value, double start, double end) {
        return start + (value - lower) / (upper - lower) * (end - start);
    }
}
