package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

import org.wellarel.font.CssFontMetrics;
import org.wellarel.font.IDirectFontPainter;
import org.wellarel.html.util.LayoutContext;

/**
 * Plain stand-in for a leader that fills the rest of a line with dots, or with nothing when its
 * leader-pattern is space.
 */
public class Leader extends Box {
    private final CssFontMetrics metrics;
    private final LayoutContext settings;

    public Leader(Map properties, CssFontMetrics metrics, LayoutContext settings) {
        super(properties);
        this.metrics = metrics;
        this.settings = settings;
        this.height = metrics.getAscent() + metrics.getDescent();
    }

    public int getAscent() {
        return metrics.getAscent();
    }

    public boolean isBlank() {
        return "space".equalsIgnoreCase(getProperty("leader-pattern", "dots"));
    }

    public Color getColor() {
        Color color = IdSelector.color(getProperty("color", null));
        return color == null ? Color.BLACK : color;
    }

    public Color getBackground() {
        return IdSelector.color(getProperty("background-color", null));
    }

    /**
     * The width of one " ." the leader draws.
     */
    public int getDotWidth() {
        return metrics.stringWidth(" .");
    }

    public Font getFont() {
        return metrics.getFont();
    }

    public IDirectFontPainter getFontPainter() {
        return metrics;
    }

    public LayoutContext getSettings() {
        return settings;
    }
}
