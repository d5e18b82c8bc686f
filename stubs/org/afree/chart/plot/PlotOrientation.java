// Stand-in for the chart library's org.afree.chart.plot.PlotOrientation (only VERTICAL is drawn:
// x along the bottom, y upwards).
package org.afree.chart.plot;

public enum PlotOrientation {
    HORIZONTAL,
    VERTICAL
}
