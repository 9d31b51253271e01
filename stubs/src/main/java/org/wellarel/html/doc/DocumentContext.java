package org.wellarel.html.doc;

import java.util.Map;

/**
 * Plain stand-in for the converter's block context: the box whose properties (text-align,
 * direction) a line follows, and an inline text object whose first line's ascent is its
 * font-size and whose last baseline lies a quarter of the font-size above its bottom.
 */
public class DocumentContext extends ElementBox {
    public DocumentContext(Map properties) {
        super(properties);
    }

    public int getTextTopAscent() {
        return IdSelector.px(getProperty("font-size", null));
    }

    public int getTextBottomAscent() {
        return getHeight() - IdSelector.px(getProperty("font-size", null)) / 4;
    }

    public int getOffsetTop() {
        return getTopOffset();
    }

    public int getPageIndex() {
        return -1;
    }
}
