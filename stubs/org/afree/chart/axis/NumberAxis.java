// Stand-in for the chart library's org.afree.chart.axis.NumberAxis.
package org.afree.chart.axis;

public class NumberAxis extends ValueAxis {
    public NumberAxis(String label) {
        super(label);
    }

    public static TickUnitSource createIntegerTickUnits() {
        return new TickUnitSource(true);
    }

}
