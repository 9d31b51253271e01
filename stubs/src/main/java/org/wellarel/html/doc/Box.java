package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Map;

/**
 * Plain stand-in for the converter's box model: an inline box sized by its width and height
 * properties (px), shifted by left and top, painting only its background-color.
 */
public class Box {
    protected final Map properties;
    protected int width;
    protected int height;

    public Box(Map properties) {
        this.properties = properties;
        this.width = IdSelector.px(getProperty("width", null));
        this.height = IdSelector.px(getProperty("height", null));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isRtl() {
        return "rtl".equalsIgnoreCase(getProperty("direction", "ltr"));
    }

    public int getDeltaX() {
        return IdSelector.px(getProperty("left", null));
    }

    public int getDeltaY() {
        return IdSelector.px(getProperty("top", null));
    }

    public String getProperty(String name, String dflt) {
        Object value = properties.get(name);
        return value == null ? dflt : value.toString();
    }

    public void paint(int x, int y, Rectangle clip, Graphics g) {
        Color background = IdSelector.color(getProperty("background-color", null));
        if (background != null) {
            g.setColor(background);
            g.fillRect(x, y, getWidth(), getHeight());
        }
    }
}
