package org.wellarel.css;

/**
 * A colour given as #rgb or #rrggbb.
 */
public class ColorValue extends CssValue {
    public final int rgb;

    public ColorValue(int rgb) {
        this.rgb = rgb;
    }

    public String toString() {
        return String.format("#%06x", rgb);
    }
}
