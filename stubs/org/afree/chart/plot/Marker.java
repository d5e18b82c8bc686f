// Stand-in for the chart library's org.afree.chart.plot.Marker: a plot marker's colour and stroke.
// The colour is an RGB value (drawn opaque, whatever its alpha bits), as the chart's AWT forebear
// reads colours.
package org.afree.chart.plot;

public abstract class Marker {
    private final int color;
    private final float stroke;

    protected Marker(int color, float stroke) {
        this.color = color;
        this.stroke = stroke;
    }

    public int getColor() {
        return 0xFF000000 | color;
    }

    public float getStroke() {
        return stroke;
    }
}
