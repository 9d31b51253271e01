package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Map;

/**
 * Plain stand-in for an inline image: a java.awt.Image drawn at its width and height properties,
 * or at its own size.
 */
public class Image extends Box {
    private final java.awt.Image image;

    public Image(Map properties, java.awt.Image image) {
        super(properties);
        this.image = image;
        if (getProperty("width", null) == null) {
            width = image.getWidth(null);
        }
        if (getProperty("height", null) == null) {
            height = image.getHeight(null);
        }
    }

    public void paint(int x, int y, Rectangle clip, Graphics g) {
        g.drawImage(image, x, y, getWidth(), getHeight(), null);
    }
}
