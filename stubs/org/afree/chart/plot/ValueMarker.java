// Stand-in for the chart library's org.afree.chart.plot.ValueMarker: a line across the plot at a value.
package org.afree.chart.plot;

public class ValueMarker extends Marker {
    private final double value;

    public ValueMarker(double value, int color, float stroke) {
        super(color, stroke);
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
