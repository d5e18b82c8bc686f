// Stand-in for the chart library's org.afree.chart.renderer.xy.XYItemRenderer: draws an XY plot's
// series.
package org.afree.chart.renderer.xy;

import android.graphics.Canvas;

import org.afree.chart.axis.ValueAxis;
import org.afree.data.xy.XYDataset;

import app.paint.shape.Bounds;

public interface XYItemRenderer {
    /** Stand-in only: draws every visible series of the dataset into the plot's data area. */
    void drawSeries(Canvas canvas, Bounds area, XYDataset dataset, ValueAxis domain, ValueAxis range);
}
