package org.wellarel.html.doc;

import java.util.HashMap;

import org.wellarel.css.IdentValue;
import org.wellarel.css.UrlValue;

/**
 * Plain stand-in for a table cell: its spans come from its colspan and rowspan attributes.
 */
public class TableCellElement extends Element {
    public TableCellElement(ParentElement parent, HashMap style, IdentValue display, Document document, UrlValue base) {
        super(parent, style, display, document, base);
    }

    public int getColumnSpan() {
        return getStyleInt("colspan", 1, false);
    }

    public int getRowSpan() {
        return getStyleInt("rowspan", 1, false);
    }
}
