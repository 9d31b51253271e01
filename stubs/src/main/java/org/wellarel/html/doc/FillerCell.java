package org.wellarel.html.doc;

import java.util.HashMap;

import org.wellarel.css.IdentValue;
import org.wellarel.html.util.LayoutContext;

/**
 * Plain stand-in for the empty cell that fills column slots no cell of a row takes.
 */
public class FillerCell extends TableCellElement {
    private final int colspan;
    private final int rowspan;
    private final LayoutContext options;

    public FillerCell(TableRowElement row, HashMap style, int colspan, int rowspan, LayoutContext options) {
        super(row, style, IdentValue.TABLE_CELL, null, null);
        this.colspan = colspan;
        this.rowspan = rowspan;
        this.options = options;
    }

    public int getColumnSpan() {
        return colspan;
    }

    public int getRowSpan() {
        return rowspan;
    }

    public LayoutContext getRenderOptions() {
        return options;
    }
}
