// Stand-in for the chart library's org.afree.chart.ChartFactory (the XY line chart).
package org.afree.chart;

import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.data.xy.XYDataset;

public class ChartFactory {
    private ChartFactory() { }

    /** Legend, tooltips and URLs are not supported; only the vertical orientation is drawn. */
    public static AFreeChart createXYLineChart(String title, String xAxisLabel, String yAxisLabel, XYDataset dataset,
                                               PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        if (orientation == null) throw new IllegalArgumentException("Null 'orientation' argument.");
        XYPlot plot = new XYPlot(dataset, new NumberAxis(xAxisLabel), new NumberAxis(yAxisLabel), null);
        return new AFreeChart(title, plot);
    }
}
