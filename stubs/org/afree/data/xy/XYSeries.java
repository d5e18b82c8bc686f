// Stand-in for the chart library's org.afree.data.xy.XYSeries: a named list of (x, y) items.
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final Comparable<?> key;
    private final List<double[]> items = new ArrayList<>();

    public XYSeries(Comparable<?> key) {
        this.key = key;
    }

    public Comparable<?> getKey() {
        return key;
    }

    public void add(double x, double y) {
        items.add(new double[]{x, y});
    }

    public void clear() {
        items.clear();
    }

    public int getItemCount() {
        return items.size();
    }

    public double getX(int index) {
        return items.get(index)[0];
    }

    public double getY(int index) {
        return items.get(index)[1];
    }
}
