package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

import org.wellarel.css.IdentValue;
import org.wellarel.css.UrlValue;

/**
 * Plain stand-in for a table: its rows are its TableRowElement children; border-collapse and
 * border-spacing come from its style. It lies beside no float, so its float offset is -1.
 */
public class TableElement extends Element {
    public int rowTop;
    public int rowBottom;
    private int splitRowIndex = -1;
    private int breakRowIndex = -1;

    public TableElement(ParentElement parent, HashMap style, Document document, UrlValue base) {
        super(parent, style, IdentValue.TABLE, document, base);
    }

    public TableRowElement getRow(int i) {
        return i >= 0 && i < getChildCount() && getChild(i) instanceof TableRowElement ? (TableRowElement) getChild(i) : null;
    }

    public boolean isBorderCollapse() {
        return "collapse".equalsIgnoreCase(getStyle("border-collapse", "separate", false));
    }

    public int getRowSpacing() {
        return getStyleInt("border-spacing", 0, false);
    }

    /**
     * Paints the rows from index from on, the first with its top at y; answers the height painted.
     */
    public int paintFromRow(int x, int y, Rectangle clip, Graphics g, int from) {
        int top = getRow(from).getY();
        int bottom = top;
        for (int i = from; getRow(i) != null; i++) {
            getRow(i).paintRow(x, y - top, clip, g);
            bottom = getRow(i).getY() + getRow(i).getHeight();
        }
        return bottom - top;
    }

    public void setSplitRowIndex(int index) {
        splitRowIndex = index;
    }

    public int getBreakRowIndex() {
        return breakRowIndex;
    }

    public void setBreakRowIndex(int index) {
        breakRowIndex = index;
    }

    public int getFloatOffset() {
        return -1;
    }
}
