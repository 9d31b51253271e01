/*
 * Models one table row for layout and painting. computeRowHeight (or setRowHeight/setCells) fixes
 * how many column slots the row covers. layoutCells then maps each slot to a cell, pushes
 * rowspanned cells into the rows below through setCell, and fills leftover gaps with FillerCell
 * objects. paintRow issues or marks page breaks and, under page-break-inside avoid, defers the row
 * to a fresh page. It shares layout state with its TableElement parent (rowTop, rowBottom, break
 * and split row indexes), so rows must be laid out and painted from the top down.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;

import org.wellarel.css.AttributeSelector;
import org.wellarel.css.IdentValue;
import org.wellarel.css.UrlValue;
import org.wellarel.html.doc.view.ImageSource;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfGraphics;

public class TableRowElement extends Element {
    /**
     * Number of column slots the row covers, counted from column spans; -1 means not yet computed,
     * and getRowHeight computes it lazily.
     */
    private int rowHeight = -1;
    /**
     * One entry per column slot; a cell spanning several columns or rows occupies several slots,
     * here and in the rows below.
     */
    private TableCellElement[] cells;
    /**
     * Position of this row in the table, cached on first use by getRowIndex; -1 means not looked
     * up yet.
     */
    private int rowIndex = -1;
    /**
     * Value returned by the last paintContent call, handed back on the next call so painting can
     * resume.
     */
    private ImageSource continuation;
    private boolean splitPending;
    private boolean breakRequested;
    private boolean breakBeforeFlag;
    private boolean processed;
    private boolean collapsed;
    private boolean hasSpanningCells;
    /**
     * Set by the row below when that row is pushed to a new page, marking that a page break
     * follows this row.
     */
    public boolean pageBreakAfter;
    private boolean layoutDone;


    public TableRowElement(ParentElement parentTableElement,
                           HashMap style,
                           boolean processed, Document document, UrlValue baseUrl) {
        super(parentTableElement,
                style,
                IdentValue.TABLE_ROW, document, baseUrl);
        setProcessed(processed);
    }

    public String toString() {
        return "TableRowElement(" + getDisplay() + ") ";
    }

    public TableElement getTable() {
        return (TableElement) getParent();
    }

    /**
     * Adds up the column spans of this row's cells plus the slots already reserved in rowtab[i] by
     * rowspanning cells above. Example: a cell in row 0 with colspan 2 and rowspan 3 adds 2 to
     * rowtab[1] and rowtab[2]. Because rowtab[i] only holds contributions from rows that ran
     * earlier, the same array must be passed to every row in top-down order.
     */
    public int computeRowHeight(int[] rowtab) {
        int rh = 0;
        // compute for regular children cells
        int i = getTable().indexOf(this);
        TableCellElement te;
        for (int j = 0; j < getChildCount(); j++) {
            if (getChild(j) instanceof TableCellElement) {
                te = (TableCellElement) getChild(j);
                rh += te.getColumnSpan();
                if (te.getRowSpan() > 1) {
                    // Rowspans that reach past the table's last row are cut off at rowtab.length.
                    for (int k = 1; k < te.getRowSpan() && i + k < rowtab.length; k++) {
                        rowtab[i + k] += te.getColumnSpan();
                    }
                }
            }
        }
        rh += rowtab[i]; // add cells spanned into this row from rows above
        rowHeight = rh; // cache the total
        return rh;
    }

    /**
     * Fallback when computeRowHeight was never called: counts only this row's own column spans and
     * caches the result.
     */
    public int getRowHeight() {
        if (rowHeight < 0) {
            int rh = 0;
            for (int j = 0; j < getChildCount(); j++) {
                rh += ((TableCellElement) getChild(j)).getColumnSpan();
            }
            rowHeight = rh;
            return rh;
        } else {
            return rowHeight;
        }
    }

    protected int getRowIndex() {
        if (rowIndex == -1) {
            rowIndex = getTable().indexOf(this);
        }
        return rowIndex;
    }

    private TableRowElement getRowAt(int i) {
        return getTable().getRow(i);
    }

    /**
     * takes care of spanned rows
     */
    public void setCell(TableCellElement te, int newcell) {
        if (cells == null) {
            cells = new TableCellElement[rowHeight];
        }
        if (newcell < rowHeight) {
            if (cells[newcell] == null) {
                cells[newcell] = te;
            }
        }
    }

    /**
     * Build a coherent set of cells for all columns in a row.
     * Fill em up with imitator cells when necessary.
     */
    public void layoutCells() {
        if (cells == null) {
            cells = new TableCellElement[rowHeight];
        }
        // The row starts as processed and is reset below if a cell has a non-cell display or the
        // slots run out before the children do.
        setProcessed(true);
        int newcell = 0;
        for (int id = 0; id < getChildCount() && newcell < rowHeight; id++) {
            // skip slots already taken by rowspanned cells
            while (newcell < rowHeight && cells[newcell] != null) {
                newcell++;
            }
            // The skip loop may have moved newcell past the last slot while children remain; in
            // that case the row stays unprocessed.
            if (newcell == rowHeight) {
                // give up and do not freeze the layout
                setProcessed(false);
                break;
            }

            if (getChild(id) instanceof TableCellElement) {
                TableCellElement te = (TableCellElement) getChild(id);
                if (te.getDisplay() != cellDisplay) {
                    setProcessed(false); // can't freeze it
                }
                // Remembers whether any cell spans more than one row.
                hasSpanningCells |= te.getRowSpan() > 1;
                for (int i = 0;
                     i < te.getColumnSpan() && newcell < rowHeight;
                     newcell++, i++) {
                    setCell(te, newcell);
                    // Reserves the same slot in each row below that the cell's rowspan covers. The
                    // loop stops at the table's end, and those rows later skip these slots in
                    // their own layoutCells.
                    for (int rs = 1; rs < te.getRowSpan(); rs++) {
                        TableRowElement re = getRowAt(getRowIndex() + rs);
                        if (re == null) {
                            break;
                        }
                        re.setCell(te, newcell);
                    }
                }

            }
        }

        // fill voids in cell list
        for (int i = 0; i < rowHeight; i++) {
            if (cells[i] == null) {
                int ii = i + 1;
                while (ii < rowHeight && cells[ii] == null) {
                    ii++;
                }
                Arrays.fill(cells, i, ii,
                        new FillerCell(this, null, ii - i, 1,
                                getRenderOptions()));
                i = ii;
            }
        }
    }

    private TableCellElement getCell(int i) {
        return cells[i];
    }

    public void setRowHeight(int h) {
        rowHeight = h;
    }

    public void applyStyle(AttributeSelector sel, int level) {
        // intentionally empty
    }

    public TableCellElement[] getCells() {
        return cells;
    }

    public void setCells(TableCellElement[] cellspan) {
        // The slot count is taken from the array length, so later setCell calls index into this
        // array.
        rowHeight = cellspan.length;
        cells = cellspan;
    }

    public void paintRow(int x, int y, Rectangle clipRect, Graphics g) {
        // Hidden rows, and rows whose parent does not have row display, draw nothing and trigger
        // no page breaks.
        if (isHidden()) {
            return;
        }
        if (getParent().getDisplay() != rowDisplay) {
            return;
        }

        int bottomOffset;

        // The page-break-after position is measured from the row's bottom offset.
        if (!isCollapsed()) {
            if (getTable().isBorderCollapse()) {
                bottomOffset = getHeight() + 1;
            } else {
                bottomOffset = getHeight() + getTopSpacing();
            }
        } else {
            bottomOffset = -getTopBorderWidth() + 1;
        }


        // When rendering to a PDF (outside header/footer generation), page-break-before and
        // page-break-after trigger real page breaks; on other graphics targets they only draw a
        // marker line. A break-before request takes precedence over break-after.
        if (g instanceof PdfGraphics
                && !getRenderOptions().isHeaderfooterGeneration()) {
            if (isBreakBeforeFlag()
                    || "always".equalsIgnoreCase(getStyle("page-break-before",
                    "inherit", false))) {
                if (getTable().isBorderCollapse()) {
                    ((PdfGraphics) g).pageBreak(y + getY() - getTopSpacing());
                } else {
                    ((PdfGraphics) g).pageBreak(y + getY()
                            - getTopBorderWidth()
                            - getTable().getRowSpacing());
                }
            } else if ("always".equalsIgnoreCase(getStyle("page-break-after",
                    "inherit", false))) {
                ((PdfGraphics) g).pageBreak(y + getY() + bottomOffset);
            }
        } else {
            if (isBreakBeforeFlag()
                    || "always".equalsIgnoreCase(getStyle("page-break-before",
                    "inherit", false))) {
                // mark the prescribed page break
                g.setColor(new Color(0xFC, 0xDB, 0xD6));
                g.drawLine(0, y + getY() - getTopBorderWidth() + 1,
                        (int) clipRect.getWidth(),
                        y + getY() - getTopBorderWidth() + 1);
            } else if ("always".equalsIgnoreCase(getStyle("page-break-after",
                    "inherit", false))) {
                // mark the prescribed page break
                g.setColor(new Color(0xFC, 0xDB, 0xD6));
                g.drawLine(0, y + getY() + bottomOffset,
                        (int) clipRect.getWidth(), y + getY() + bottomOffset);
            }
        }
        // Collapsed rows stop here, after any page-break handling, and paint no content.
        if (isCollapsed()) {
            return;
        }

        TableElement table = getTable();
        int cy = 0;
        boolean rowExtended = false;
        boolean boundedPainting = false;
        // Page-break-inside avoid handling only applies when rendering a non-empty row to a PDF,
        // outside header/footer and RTF generation.
        if (g instanceof PdfGraphics && !getRenderOptions().
                isHeaderfooterGeneration() && !getRenderOptions().
                isRtfGeneration() && getHeight() > 0) {
            boundedPainting = "avoid".equalsIgnoreCase(getStyle(
                    "page-break-inside", "auto", false));
            if (boundedPainting) {
                TableRowElement next = null;
                int followingHeight = 0;
                int followingRows = 0;
                // Looks ahead at up to 82 following rows, summing their minimum heights plus row
                // spacing. It stops at the first missing or unprocessed row, so next ends up null
                // only when the table ran out of rows.
                for (; followingRows < 82; followingRows++) {
                    next = getRowAt(getRowIndex() + 1 + followingRows);
                    if (next == null || !next.isProcessed()) {
                        break;
                    } else {
                        followingHeight += next.getMinimumHeight()
                                + table.getRowSpacing();
                    }
                }
                // From here on, bounded painting depends on whether an earlier paintRow call
                // pushed this row to a new page (set further down), not on the style alone.
                boundedPainting = isBreakRequested();

                // the row was moved to a fresh page
                if (boundedPainting) {
                    int tableTopBorder = table.getTopBorderWidth();
                    // On the fresh page the origin is shifted by the table's top border. With
                    // collapsed borders and no following group to paint, the first cell's top
                    // spacing is subtracted instead. Example: border 3 and spacing 1 shift the
                    // origin by 2; border 1 and spacing 3 leave the origin and set cy to 2.
                    if (getTable().isBorderCollapse()
                            && (next == null
                            || !getRenderOptions().isEnableTableBreaks()
                            || followingRows <= 0
                            || followingHeight <= 0)) {

                        TableCellElement cell = getCell(0);
                        int cellTopSpacing = (cell != null) ? cell.getTopSpacing() : 0;
                        if (tableTopBorder > cellTopSpacing) {
                            ((PdfGraphics) g).shiftOrigin(tableTopBorder - cellTopSpacing);
                        } else {
                            cy = cellTopSpacing - tableTopBorder;
                        }
                    } else {
                        ((PdfGraphics) g).shiftOrigin(tableTopBorder);
                    }
                    // Clears the break request on the row and the table so the next paint draws
                    // normally.
                    setBreakRequested(false);
                    table.setBreakRowIndex(-1);
                    int paintedHeight = 0;
                    // following rows fit together on one page
                    if (next != null
                            && getRenderOptions().isEnableTableBreaks()
                            && followingRows > 0
                            && followingHeight > 0
                            && followingHeight + getLayoutHeight()
                            < ((PdfGraphics) g).getUserSpaceHeight()) {

                        // When the following rows and this row together fit in the page's user
                        // space, the table paints them as a group from this row. The origin then
                        // moves by the painted height, and the split index records where painting
                        // resumed. Bounded painting is turned off, so no top border line is drawn
                        // afterwards.
                        if ((paintedHeight = table.paintFromRow(x, y + getY(),
                                clipRect, g, getRowIndex())) > 0) {
                            cy = paintedHeight;
                            ((PdfGraphics) g).shiftOrigin(cy);
                            table.setSplitRowIndex(getRowIndex());
                            if (g instanceof PD4Device) {
                                ((PD4Device) g).unsetClipRect();
                            }
                        }
                        boundedPainting = false;
                    }
                    rowExtended = true;
                }

                // The row does not fit on the current page. The code draws the bottom page-break
                // border line, marks the row above with pageBreakAfter, breaks the page just above
                // this row's spacing, and returns without painting content. When the table's float
                // offset is negative, it also records a break request so the next paint of this
                // row takes the fresh-page branch above.
                if (!((PdfGraphics) g).fitsTheCurrentPage(y + getY(),
                        getLayoutHeight()
                                + getTable().getTopSpacing()
                                + getTable().getRowSpacing())
                        ) {
                    // leave the page and get back with a fresh page
                    int borderWidth = getStyleInt("pd4ml-page-break-border-bottom-width",
                            0, false);

                    int borderStyle = getStyleInt(
                            "pd4ml-page-break-border-bottom-style");
                    Color borderColor = getStyleColor(
                            "pd4ml-page-break-border-bottom-color",
                            Color.lightGray, false);

                    int thisRowIndex = getRowIndex();
                    if (thisRowIndex > 0) {
                        TableRowElement upperRow =
                                getTable().getRow(
                                        thisRowIndex - 1);
                        if (upperRow != null) {
                            upperRow.pageBreakAfter = true;
                        }
                    }

                    paintBorderLine(x, y,
                            g, -1 , borderWidth, borderStyle, borderColor);

                    ((PdfGraphics) g).pageBreak(y + getY()
                            - getTable().getRowSpacing()
                    );

                    if (getTable().getFloatOffset() < 0) {
                        setBreakRequested(true);
                        table.setBreakRowIndex(getRowIndex());
                    }
                    return;
                }
            }
        }


        if (getHeight() > 0) {
            if (getContentWidth() > 0) {

                if (rowExtended) {
                    // After a move to a fresh page, the table's rowTop is set back by cy so that
                    // rowBottom is measured from the shifted position.
                    getTable().rowTop = y + getY() - cy;
                }

                continuation = paintContent(x + getX(),
                        y + getY(),
                        g, getContentWidth(),
                        continuation, isSplitPending());
                // A null continuation from paintContent marks the row as having a pending split.
                if (continuation == null) {
                    setSplitPending(true);
                }


                // cb is the row's bottom relative to y. With collapsed borders it is taken from
                // the first cell instead. Example: a cell with y 0, height 20 and bottom margin 1
                // gives 21. A cell top spacing of 3 against a table top spacing of 1 adds 2, and
                // the table spacing of 1 adds 1 more, giving 24.
                int cb = getY() + getHeight();

                if (table.isBorderCollapse()) {
                    TableCellElement fc = getCell(0);

                    if (fc != null) {
                        // bottom of the first cell
                        cb = fc.getY() + fc.getHeight() + fc.getBottomMargin();
                        if (fc.getTopSpacing() > getTable().getTopSpacing()) {
                            cb += fc.getTopSpacing()
                                    - getTable().getTopSpacing();
                            if (getTable().getTopSpacing() == 1) {
                                cb++;
                            }
                        }
                    }
                }

                getTable().rowBottom = y + cb - getTable().rowTop;


            }
        }

        // On the fresh page the top page-break border is drawn so that it ends at the row's top
        // edge.
        if (boundedPainting) {
            int borderWidth = getStyleInt("pd4ml-page-break-border-top-width",
                    0, false);
            // The top border is drawn borderWidth above the row, so it ends at the row's top edge.
            paintBorderLine(x, y,
                    g, -borderWidth, borderWidth, getStyleInt(
                    "pd4ml-page-break-border-top-style"),
                    getStyleColor("pd4ml-page-break-border-top-color",
                            Color.lightGray, false));
        }
    }

    private void paintBorderLine(int x, int y, Graphics g,
                                 int yOffset, int borderWidth, int borderStyle, Color borderColor) {
        // Widths below 1 draw nothing. A width of 1 gets a single line or a dot row; wider borders
        // get dashes or a band.
        if (borderWidth < 1) {
            return;
        }
        g.setColor(borderColor);
        if (borderWidth == 1) {
            int x0 = x - getLeftBorderWidth();
            int x1 = x + getContentWidth() + getRightBorderWidth() - 1;
            int yy = y + yOffset + getY();

            if (borderStyle > 0) {
                // dashed or dotted

                int alt = (x1 - x0 + 1 + 4 - borderWidth) % 4; // odd spots divisor

                for (int xx = x1; xx >= x0; xx -= (4 + (alt-- < 1 ? 0 : 1))) {
                    if (borderStyle == 2) {
                        g.fillRect(xx, yy, borderWidth, borderWidth);
                    } else {
                        g.fillOval(xx, yy, borderWidth, borderWidth);
                    }
                }
            } else {
                g.drawLine(x0, yy, x1, yy);
            }
        } else {

            if (borderStyle > 0) {
                // dashed or dotted
                int x0 = x - getLeftBorderWidth();
                int x1 = x + getContentWidth() + getRightBorderWidth() - 1;
                int yy = y + yOffset + getY();

                // Dash positions are offsets from x0 over the row's width. Segments are
                // borderWidth long for style 1 and twice that for other styles. Style 1 draws
                // squares at width 2 and ovals when wider.
                int[] dashings = computeDashPositions(
                        borderStyle, (borderStyle == 1) ? borderWidth : borderWidth * 2,
                        x1 - x0,
                        0);

                for (int i = 0; i < dashings.length; i++) {
                    if (borderStyle == 1) {
                        if (borderWidth == 2) {
                            g.fillRect(dashings[i] + x0, yy, borderWidth, borderWidth);
                        } else {
                            g.fillOval(dashings[i] + x0, yy, borderWidth, borderWidth);
                        }
                    } else {
                        g.fillRect(dashings[i] + x0, yy, borderWidth * 2, borderWidth);
                    }
                }
            } else {

                // A solid border fills a band borderWidth tall. Other styles draw only its upper
                // and lower edges.
                int[] xpoints = new int[4];
                int[] ypoints = new int[4];
                xpoints[0] = x - getLeftBorderWidth();
                xpoints[1] = x + getContentWidth() + getRightBorderWidth();
                xpoints[2] = xpoints[1];
                xpoints[3] = xpoints[0];
                ypoints[0] = y + yOffset + getY();
                ypoints[1] = ypoints[0];
                ypoints[2] = ypoints[0] + borderWidth;
                ypoints[3] = ypoints[2];
                if (borderStyle == 0) {
                    g.fillPolygon(xpoints, ypoints, 4);
                } else {
                    g.drawLine(xpoints[0], ypoints[0], xpoints[1], ypoints[1]);
                    g.drawLine(xpoints[2], ypoints[2], xpoints[3], ypoints[3]);
                }
            }
        }
    }


    /**
     * The smallest layout height among the children plus the row's top margin, padding, border,
     * both spacings and bottom margin. With no children the base is -1. paintRow sums these values
     * to decide whether the following rows fit on one page.
     */
    public int getMinimumHeight() {
        if (!isMeasured()) {
            measure(this, false);
        }
        int mh = -1;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (mh < 0) {
                mh = getChild(i).getLayoutHeight();
            } else {
                mh = Math.min(mh, getChild(i).getLayoutHeight());
            }
        }

        return mh + getTopMarginValue() + getPaddingTop() + getTopBorderWidth()
                + getTopSpacing() + getBottomSpacing() + getBottomMargin();
    }


    public void setLayoutDone(boolean layoutDone) {
        this.layoutDone = layoutDone;
    }

    public boolean isLayoutDone() {
        return layoutDone;
    }

    public boolean isBreakRequested() {
        return breakRequested;
    }

    public void setBreakRequested(boolean breakRequested) {
        this.breakRequested = breakRequested;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isSplitPending() {
        return splitPending;
    }

    public void setSplitPending(boolean splitPending) {
        this.splitPending = splitPending;
    }

    public boolean isBreakBeforeFlag() {
        return breakBeforeFlag;
    }

    public void setBreakBeforeFlag(boolean breakBeforeFlag) {
        this.breakBeforeFlag = breakBeforeFlag;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /**
     * Grows the bottom spacing by the given offset plus the top border width, never going below 0.
     * Example: offset -5, border 1 and spacing 2 give max(0, -2) = 0.
     */
    public void setMinimumOffset(int minimumOffset) {
        if (!isMeasured()) {
           measure(this, true);
        } 
        setBottomSpacing(Math.max(0, minimumOffset + getTopBorderWidth()
                                + getBottomSpacing()) );
    }
}
