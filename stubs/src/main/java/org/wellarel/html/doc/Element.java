package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.wellarel.css.IdentValue;
import org.wellarel.css.UrlValue;
import org.wellarel.html.doc.view.ImageSource;
import org.wellarel.html.util.LayoutContext;

/**
 * Plain stand-in for an element of the converter's document tree: its style (CSS properties in
 * px), its children, and the box numbers its caller sets (x, y, content width, height, layout
 * height, spacing above and below). Border widths, padding and margins come from its style.
 */
public class Element implements ParentElement {
    /** The display a cell has. */
    protected static final IdentValue cellDisplay = IdentValue.TABLE_CELL;
    /** The display of the parent a row is painted in. */
    protected static final IdentValue rowDisplay = IdentValue.TABLE;

    private final ParentElement parent;
    protected final HashMap style;
    private final IdentValue display;
    private final Document document;
    private final List<Element> children = new ArrayList<>();
    private int x;
    private int y;
    private int contentWidth;
    private int height;
    private int layoutHeight;
    private int topSpacing;
    private int bottomSpacing;
    private boolean measured;

    public Element(ParentElement parent, HashMap style, IdentValue display, Document document, UrlValue base) {
        this.parent = parent;
        this.style = style == null ? new HashMap() : style;
        this.display = display;
        this.document = document;
    }

    public void addChild(Element child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Element getChild(int i) {
        return children.get(i);
    }

    public int indexOf(Element child) {
        return children.indexOf(child);
    }

    public ParentElement getParent() {
        return parent;
    }

    public IdentValue getDisplay() {
        return display;
    }

    public boolean isHidden() {
        return "hidden".equalsIgnoreCase(getStyle("visibility", "visible", false));
    }

    /**
     * Sets the box: position, content width and height (also the layout height).
     */
    public void setBox(int x, int y, int contentWidth, int height) {
        this.x = x;
        this.y = y;
        this.contentWidth = contentWidth;
        this.height = height;
        this.layoutHeight = height;
    }

    public void setSpacing(int top, int bottom) {
        topSpacing = top;
        bottomSpacing = bottom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getHeight() {
        return height;
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    public int getTopSpacing() {
        return topSpacing;
    }

    public int getBottomSpacing() {
        return bottomSpacing;
    }

    public void setBottomSpacing(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    public int getTopBorderWidth() {
        return getStyleInt("border-top-width", 0, false);
    }

    public int getLeftBorderWidth() {
        return getStyleInt("border-left-width", 0, false);
    }

    public int getRightBorderWidth() {
        return getStyleInt("border-right-width", 0, false);
    }

    public int getTopMarginValue() {
        return getStyleInt("margin-top", 0, false);
    }

    public int getBottomMargin() {
        return getStyleInt("margin-bottom", 0, false);
    }

    public int getPaddingTop() {
        return getStyleInt("padding-top", 0, false);
    }

    public String getStyle(String name, String dflt, boolean inherit) {
        Object value = style.get(name);
        if (value == null && inherit && parent instanceof Element) {
            return ((Element) parent).getStyle(name, dflt, true);
        }
        return value == null ? dflt : value.toString();
    }

    public int getStyleInt(String name, int dflt, boolean inherit) {
        String value = getStyle(name, null, inherit);
        return value == null ? dflt : IdSelector.px(value);
    }

    /**
     * A border style as a code: none or solid 0, dotted 1, dashed 2, any other 3.
     */
    public int getStyleInt(String name) {
        String value = getStyle(name, "none", false).toLowerCase();
        return value.equals("none") || value.equals("solid") ? 0 : value.equals("dotted") ? 1 : value.equals("dashed") ? 2 : 3;
    }

    public Color getStyleColor(String name, Color dflt, boolean inherit) {
        Color color = IdSelector.color(getStyle(name, null, inherit));
        return color == null ? dflt : color;
    }

    /**
     * Where marks of length dash, a dash apart, start along length, from offset on.
     */
    public int[] computeDashPositions(int style, int dash, int length, int offset) {
        int[] positions = new int[Math.max(0, (length - offset + 2 * dash - 1) / (2 * dash))];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = offset + 2 * dash * i;
        }
        return positions;
    }

    public boolean isMeasured() {
        return measured;
    }

    public void measure(Element element, boolean deep) {
        element.measured = true;
    }

    /**
     * Paints each child's background-color over its box, relative to x and y; nothing is left
     * over for a next page.
     */
    public ImageSource paintContent(int x, int y, Graphics g, int width, ImageSource continuation, boolean splitPending) {
        for (Element child : children) {
            Color background = child.getStyleColor("background-color", null, false);
            if (background != null) {
                g.setColor(background);
                g.fillRect(x + child.getX(), y + child.getY(), child.getContentWidth(), child.getHeight());
            }
        }
        return new ImageSource();
    }

    public LayoutContext getRenderOptions() {
        return document.getLayoutContext();
    }
}
