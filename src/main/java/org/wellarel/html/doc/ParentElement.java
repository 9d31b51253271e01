package org.wellarel.html.doc;

import org.wellarel.css.IdentValue;

/**
 * An element that holds others, such as a table holding its rows.
 */
public interface ParentElement {
    IdentValue getDisplay();
}
