package org.wellarel.pd4ml.pdf;

/**
 * A paged output device: y grows down through all pages.
 */
public interface PdfGraphics {
    /**
     * Starts a new page at y.
     */
    void pageBreak(int y);

    /**
     * Moves the origin of the following drawing down by dy.
     */
    void shiftOrigin(int dy);

    /**
     * The height of a page's content area.
     */
    int getUserSpaceHeight();

    /**
     * Whether the height from y fits on the current page.
     */
    boolean fitsTheCurrentPage(int y, int height);
}
