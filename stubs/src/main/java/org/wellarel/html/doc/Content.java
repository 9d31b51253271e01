package org.wellarel.html.doc;

import java.util.Map;

import org.wellarel.html.util.LayoutContext;

/**
 * Plain stand-in for the content of a footnote: an element box with attributes (such as nr and
 * index) among its properties; its body is its height less its top and bottom padding.
 */
public class Content extends ElementBox {
    public Content(Map properties) {
        super(properties);
    }

    public String getAttribute(String name, String dflt, boolean inherit) {
        return getProperty(name, dflt);
    }

    public LayoutContext getContext() {
        return getRenderContext();
    }

    public int getOffsetY() {
        return getTopOffset();
    }

    public int getBodyHeight() {
        return getHeight() - getStyleInt("padding-top", 0, false) - getStyleInt("padding-bottom", 0, false);
    }
}
