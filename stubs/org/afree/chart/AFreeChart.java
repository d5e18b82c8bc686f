// Stand-in for the chart library's org.afree.chart.AFreeChart: a title over an XY plot, drawn onto an
// Android Canvas within the given bounds.
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.afree.chart.plot.XYPlot;
import org.afree.chart.title.TextTitle;

import app.paint.ColorSpec;
import app.paint.PaintFactory;
import app.paint.SolidColor;
import app.paint.shape.Bounds;

public class AFreeChart {
    private final TextTitle title;
    private final XYPlot plot;
    private boolean borderVisible;
    private ColorSpec backgroundPaintType = new SolidColor(0xFFFFFFFF);

    public AFreeChart(String title, XYPlot plot) {
        this.title = new TextTitle(title);
        this.plot = plot;
    }

    public TextTitle getTitle() { return title; }
    public XYPlot getXYPlot() { return plot; }
    public void setBorderVisible(boolean visible) { borderVisible = visible; }
    public void setBackgroundPaintType(ColorSpec paint) { backgroundPaintType = paint; }

    /**
     * This stub lays out only the title and the plot, the title centred in a band 1.5 times its
     * text size, whereas AFreeChart also lays out subtitles and a legend.
     */
    public void draw(Canvas canvas, Bounds area) {
        if (area == null || area.getWidth() <= 0 || area.getHeight() <= 0) return;
        if (backgroundPaintType != null && backgroundPaintType.getAlpha() != 0) {
            area.drawFill(canvas, PaintFactory.createPaint(backgroundPaintType));
        }
        float top = area.getTop();
        String text = title.getText();
        if (text != null && !text.isEmpty()) {
            Paint p = PaintFactory.createTextPaint(Paint.ANTI_ALIAS_FLAG, title.getPaintType(), title.getFont());
            p.setTextAlign(Paint.Align.CENTER);
            float size = p.getTextSize();
            canvas.drawText(text, area.getLeft() + area.getWidth() / 2f, top + size * 1.1f, p);
            top += size * 1.5f;
        }
        plot.draw(canvas, new Bounds(area.getLeft(), top, area.getWidth(), area.getTop() + area.getHeight() - top));
        if (borderVisible) {
            Paint p = PaintFactory.createPaint(new SolidColor(0xFF000000));
            area.drawStroke(canvas, p);
        }
    }
}
