// Stand-in for the chart library's org.afree.chart.axis.TickUnitSource: the tick sizes an axis may use.
package org.afree.chart.axis;

public class TickUnitSource {
    private final boolean integers;

    TickUnitSource(boolean integers) {
        this.integers = integers;
    }

    /** The smallest unit of 1, 2 or 5 times a power of ten not below size (whole numbers only if integer). */
    public double getCeilingTickUnit(double size) {
        double unit = integers ? 1 : Math.pow(10, Math.floor(Math.log10(Math.max(size, 1e-9))) - 1);
        while (true) {
            for (int m : new int[]{1, 2, 5}) {
                if (unit * m >= size) return unit * m;
            }
            unit *= 10;
        }
    }
}
