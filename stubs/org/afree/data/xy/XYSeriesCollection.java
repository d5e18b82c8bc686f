// Stand-in for the chart library's org.afree.data.xy.XYSeriesCollection.
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesCollection implements XYDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public XYSeriesCollection() {
    }

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    @Override
    public int getSeriesCount() {
        return series.size();
    }

    @Override
    public int getItemCount(int s) {
        return series.get(s).getItemCount();
    }

    @Override
    public double getXValue(int s, int item) {
        return series.get(s).getX(item);
    }

    @Override
    public double getYValue(int s, int item) {
        return series.get(s).getY(item);
    }
}
