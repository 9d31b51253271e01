package org.wellarel.html.doc;

import java.util.Map;

/**
 * Plain stand-in for a page-level box (a running header or footer) held by a flow view.
 */
public class PageBox extends ElementBox {
    public PageBox(Map properties) {
        super(properties);
    }
}
