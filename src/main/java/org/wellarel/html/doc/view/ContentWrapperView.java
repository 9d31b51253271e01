/*
 * Wraps one ElementBox as a Block and hands layout, painting, geometry, flags and z-index to it;
 * layoutContent or setContent must supply the box before any other call.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.DocumentContext;
import org.wellarel.html.doc.ElementBox;
import org.wellarel.html.util.LayoutContext;

public class ContentWrapperView extends Block {
    public ElementBox content = null;

    public ContentWrapperView(final DocumentContext context, final Block parent) {
        super();
        this.parent = parent;
    }

    /**
     * Stores the box before laying it out, so later geometry and paint calls read the same box
     * that was sized to availableWidth.
     */
    public void layoutContent(ElementBox content, LayoutContext context, int availableWidth) {
        this.content = content;
        content.layout(context, availableWidth);
    }

    public void setContent(ElementBox content) {
        this.content = content;
    }

    public void paint(final int deltaX, final int deltaY, final Rectangle cr, final Graphics ctx) {
        content.paint(deltaX, deltaY, cr, ctx);
    }

    /**
     * A hidden box paints nothing; otherwise it is drawn at y shifted down by its own top offset.
     */
    public void paintAt(int y, Rectangle clip, Graphics ctx) {
        if (content.isHidden()) {
            return;
        }

        int contentY = y + content.getTopOffset();
        content.paintAt(contentY, clip, ctx, 0);
    }

    public int getBoxHeight() {
        return content.getHeight();
    }


    public int getBoxY() {
        return content.getY();
    }

    public void setContentY(int contentY) {
        content.setY(contentY);
    }

    /**
     * Bottom edge of a wrapper placed at y: with y 100, top inset 5 and height 40 this gives 145,
     * while getStart gives 105.
     */
    public int getEnd(int y) {
        return y + content.getTopInset() + content.getHeight();
    }

    public int getStart(int y) {
        return y + content.getTopInset();
    }

    /**
     * Only content that is also a DocumentContext has a page index; any other box reports -1.
     */
    public int getPageIndex() {
        if (content instanceof DocumentContext)
            return ((DocumentContext) content).getPageIndex();
        else return -1;
    }

    public short getFlags() {
        return content.getFlags();
    }

    public short getZIndex() {
        return (short) content.getStyleInt("z-index", 0, false);
    }

}
