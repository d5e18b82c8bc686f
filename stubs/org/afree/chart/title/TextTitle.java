// Stand-in for the chart library's org.afree.chart.title.TextTitle: the chart's title text, colour
// and font.
package org.afree.chart.title;

import app.paint.ColorSpec;
import app.paint.SolidColor;
import app.paint.shape.TextStyle;

public class TextTitle {
    private String text;
    private ColorSpec paintType = new SolidColor(0xFF000000);
    private TextStyle font = new TextStyle("SansSerif", 1, 18);

    public TextTitle(String text) {
        this.text = text;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public ColorSpec getPaintType() { return paintType; }
    public void setPaintType(ColorSpec paintType) { this.paintType = paintType; }
    public TextStyle getFont() { return font; }
    public void setFont(TextStyle font) { this.font = font; }
}
