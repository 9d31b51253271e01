/*
 * Holds either a PageBox or a flow ElementBox and forwards layout, geometry and painting to
 * whichever is active, choosing page whenever it is non-null. layout supplies the content box and
 * setPage supplies the page. Painting adds one rule for device output: a block marked
 * page-break-inside avoid that fits on one page and ends above the device's current offset is not
 * drawn.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BlockBox;
import org.wellarel.html.doc.ElementBox;
import org.wellarel.html.doc.PageBox;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;

public class FlowBlockView extends Block {

    public boolean fixed;
    //One of these is not null
    public PageBox page;
    public ElementBox content;

    public FlowBlockView(final Block parent, final boolean fixed) {
        super();
        this.parent = parent;
        this.fixed = fixed;
    }

    public void setPage(PageBox page) {
        this.page = page;
    }


    /**
     * This does not clear page, so a page set earlier still wins in every accessor.
     */
    public void layout(ElementBox flowContent, LayoutContext context, int availableWidth) {
        content = flowContent;
        content.layout(context, availableWidth);
    }

    public int getTotalHeight() {
        return (page != null) ? page.getTotalHeight() : content.getTotalHeight();
    }

    public int getBoxHeight() {
        return (page != null) ? page.getHeight() : content.getHeight();
    }

    public int getBoxY() {
        return (page != null) ? page.getY() : content.getY();
    }

    public void setOffset(int contentX, int contentY) {
        if (page != null) page.setOffset(contentX, contentY);
        else content.setOffset(contentX, contentY);
    }

    public void paint(final int xOffset, final int yOffset, final Rectangle clip, final Graphics ctx) {

        // header-footer content must always be painted
        if (page != null) {
            page.paint(xOffset, yOffset, clip, ctx);
        } else {


            if (ctx instanceof PD4Device) {
                PD4Device dev = (PD4Device) ctx;
                // Example: with user space height 800, block height 300, yOffset 0, block bottom
                // 500 and current offset 900, 0 + 500 - 900 is -400, so the block is skipped; a
                // block 800 or taller is never skipped here, and header or footer generation
                // bypasses the rule.
                if ((content instanceof BlockBox) && !content.getRenderContext().isHeaderfooterGeneration()) {

                    // a "page-break-inside: avoid" block fitting on one page is skipped when it lies above the current page
                    if ("avoid".equalsIgnoreCase(content.getStyle("page-break-inside", "auto", false))
                            && content.getHeight() < dev.getUserSpaceHeight()
                            && yOffset + content.getBottomY() - dev.getCurrentOffset() < 0
                    ) {
                        return;
                    }
                }
            }

            content.paint(xOffset, yOffset, clip, ctx);
        }
    }

    /**
     * Draws the active box at y plus its top offset; a hidden box draws nothing.
     */
    public void paintAt(int y, Rectangle clip, Graphics ctx) {
        if (page != null) {
            if (page.isHidden()) {
                return;
            }
            int contentY = y + page.getTopOffset();
            page.paintAt(contentY, clip, ctx, 0);
        } else {

            if (content.isHidden()) {
                return;
            }

            int contentY = y + content.getTopOffset();
            content.paintAt(contentY, clip, ctx, 0);
        }
    }

    /**
     * End is start plus the active box height, with start being y plus its top inset.
     */
    public int getEnd(int y) {
        if (page != null) return y + page.getTopInset() + page.getHeight();
        else return y + content.getTopInset() + content.getHeight();
    }

    public int getStart(int y) {
        return (page != null) ? y + page.getTopInset() : y + content.getTopInset();
    }

    public int getPageIndex() {
        return -1;
    }

    public String getClear() {
        return (page != null) ? page.getStyle("clear", null, false)
                : content.getStyle("clear", null, false);
    }
}
