// Stand-in for the chart library's org.afree.chart.renderer.xy.XYDifferenceRenderer, for one series:
// the area between the series and zero is filled (positive paint above zero, negative paint below),
// then the series line is drawn with its stroke and colour.
package org.afree.chart.renderer.xy;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import org.afree.chart.axis.ValueAxis;
import org.afree.data.xy.XYDataset;

import app.paint.ColorSpec;
import app.paint.PaintFactory;
import app.paint.SolidColor;
import app.paint.shape.Bounds;

public class XYDifferenceRenderer implements XYItemRenderer {
    private final Paint positivePaint;
    private final Paint negativePaint;
    private final boolean shapesVisible;
    private final SparseBooleanArray seriesVisible = new SparseBooleanArray();
    private final SparseArray<Float> seriesStroke = new SparseArray<>();
    private final SparseArray<ColorSpec> seriesPaint = new SparseArray<>();
    private boolean roundXCoordinates;

    public XYDifferenceRenderer(Paint positivePaint, Paint negativePaint, boolean shapes) {
        this.positivePaint = positivePaint;
        this.negativePaint = negativePaint;
        this.shapesVisible = shapes;
    }

    public void setSeriesVisible(int series, Boolean visible) {
        seriesVisible.put(series, visible);
    }

    public void setRoundXCoordinates(boolean round) {
        roundXCoordinates = round;
    }

    public void setSeriesStroke(int series, float width) {
        seriesStroke.put(series, width);
    }

    public void setSeriesPaintType(int series, ColorSpec paint) {
        seriesPaint.put(series, paint);
    }

    @Override
    public void drawSeries(Canvas canvas, Bounds area, XYDataset dataset, ValueAxis domain, ValueAxis range) {
        float left = area.getLeft(), right = left + area.getWidth();
        float top = area.getTop(), bottom = top + area.getHeight();
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            int n = dataset.getItemCount(s);
            if (!seriesVisible.get(s, true) || n == 0) continue;
            float zeroY = (float) range.valueToJava2D(0.0, bottom, top);
            Path line = new Path();
            Path areaPath = new Path();
            for (int i = 0; i < n; i++) {
                double px = domain.valueToJava2D(dataset.getXValue(s, i), left, right);
                float x = (float) (roundXCoordinates ? Math.rint(px) : px);
                float y = (float) range.valueToJava2D(dataset.getYValue(s, i), bottom, top);
                if (i == 0) {
                    line.moveTo(x, y);
                    areaPath.moveTo(x, zeroY);
                } else {
                    line.lineTo(x, y);
                }
                areaPath.lineTo(x, y);
                if (i == n - 1) areaPath.lineTo(x, zeroY);
            }
            areaPath.close();
            // Above zero in the positive paint, below it in the negative one.
            Paint fill = new Paint(positivePaint);
            fill.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.clipRect(left, top, right, zeroY);
            canvas.drawPath(areaPath, fill);
            canvas.restore();
            fill = new Paint(negativePaint);
            fill.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.clipRect(left, zeroY, right, bottom);
            canvas.drawPath(areaPath, fill);
            canvas.restore();

            Float width = seriesStroke.get(s);
            ColorSpec color = seriesPaint.get(s);
            Paint stroke = PaintFactory.createPaint(Paint.ANTI_ALIAS_FLAG, color != null ? color : new SolidColor(0xFF000000),
                    width != null ? width : 1f, null);
            stroke.setStyle(Paint.Style.STROKE);
            canvas.drawPath(line, stroke);
            if (shapesVisible && n == 1) {
                stroke.setStyle(Paint.Style.FILL);
                canvas.drawCircle((float) domain.valueToJava2D(dataset.getXValue(s, 0), left, right),
                        (float) range.valueToJava2D(dataset.getYValue(s, 0), bottom, top), stroke.getStrokeWidth() * 1.5f, stroke);
            }
        }
        canvas.restore();
    }
}
