package org.wellarel.html.doc;

import org.wellarel.html.util.LayoutContext;

/**
 * Plain stand-in for the converter's document: it holds the settings of the rendering pass.
 */
public class Document {
    private final LayoutContext layoutContext;

    public Document(LayoutContext layoutContext) {
        this.layoutContext = layoutContext;
    }

    public LayoutContext getLayoutContext() {
        return layoutContext;
    }
}
