/*
 * Tests that build tables of rows and cells from style maps, run the row layout passes (slot
 * counting, row sizing, cell placement) and then paint rows. Painting goes either onto a plain
 * BufferedImage, checked by pixel, or through a PD4Device, checked by offset and page number. Each
 * test gets new fields, so the layout context, document, image and graphics are shared only within
 * one test. Tests that change flags on settings do so part way through, and the later calls see
 * the change.
 */
package org.wellarel.html.doc;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.Test;
import org.wellarel.css.IdentValue;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;

public class TableRowElementTest {
    /**
     * Pixel colour that a page break leaves on a plain Graphics2D, checked at the rows' break
     * positions.
     */
    private static final int MARKER = new Color(0xFC, 0xDB, 0xD6).getRGB();

    private final LayoutContext settings = new LayoutContext();
    private final Document document = new Document(settings);
    /**
     * TYPE_INT_RGB starts all black, so an unpainted pixel reads as Color.BLACK; the clip below
     * covers the whole 200x300 image.
     */
    private final BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
    private final Graphics2D g = image.createGraphics();
    private final Rectangle clip = new Rectangle(0, 0, 200, 300);

    /**
     * Reads alternating key, value arguments; an odd count throws at pairs[i + 1], and a repeated
     * key keeps its last value.
     */
    private static HashMap style(String... pairs) {
        HashMap map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private TableElement table(String... pairs) {
        return new TableElement(null, style(pairs), document, null);
    }

    /**
     * The row must be added to the table, because layout finds rows only through getChildCount and
     * getRow.
     */
    private TableRowElement row(TableElement table, String... pairs) {
        TableRowElement row = new TableRowElement(table, style(pairs), false, document, null);
        table.addChild(row);
        return row;
    }

    /**
     * colspan and rowspan are put after the given pairs, so they override any spans passed in
     * pairs; both are stored as strings.
     */
    private TableCellElement cell(TableRowElement row, int colspan, int rowspan, String... pairs) {
        HashMap style = style(pairs);
        style.put("colspan", "" + colspan);
        style.put("rowspan", "" + rowspan);
        TableCellElement cell = new TableCellElement(row, style, IdentValue.TABLE_CELL, document, null);
        row.addChild(cell);
        return cell;
    }

    /** Computes slots top to bottom, then lays out each row's cells. */
    private static void layout(TableElement table, int columns) {
        // One array, sized by the row count, is carried from row to row, so each row's slot count
        // sees what the rows above left in it.
        int[] rowtab = new int[table.getChildCount()];
        for (int i = 0; i < rowtab.length; i++) {
            table.getRow(i).computeRowHeight(rowtab);
        }
        // Every row is sized before any cells are placed, because a rowspan from an earlier row
        // takes slots in later rows.
        for (int i = 0; i < rowtab.length; i++) {
            table.getRow(i).setRowHeight(columns);
        }
        for (int i = 0; i < rowtab.length; i++) {
            table.getRow(i).layoutCells();
        }
    }

    @Test
    public void buildsTheCellGridAndPaintsARow() {
        TableElement table = table();
        TableRowElement first = row(table);
        TableCellElement a = cell(first, 2, 2, "background-color", "red");
        TableCellElement b = cell(first, 1, 1, "background-color", "blue");
        TableRowElement second = row(table);
        TableCellElement c = cell(second, 1, 1);
        // a takes two columns and two rows, so the first row is a, a, b and the second row gets a,
        // a before c lands in the third slot.
        layout(table, 3);
        assertArrayEquals(new TableCellElement[] { a, a, b }, first.getCells());
        assertArrayEquals(new TableCellElement[] { a, a, c }, second.getCells());
        assertTrue(first.isProcessed());

        // Cell boxes are relative to the row: a covers x 10..109 and b covers 110..159 on the
        // image, both over y 20..59.
        first.setBox(10, 20, 150, 40);
        a.setBox(0, 0, 100, 40);
        b.setBox(100, 0, 50, 40);
        first.paintRow(0, 0, clip, g);
        assertEquals(Color.RED.getRGB(), image.getRGB(10, 20));
        // (109, 59) is a's last pixel: 10 + 100 - 1 and 20 + 40 - 1.
        assertEquals(Color.RED.getRGB(), image.getRGB(109, 59));
        assertEquals(Color.BLUE.getRGB(), image.getRGB(110, 20));
        // x 160 is just past the row's 150-pixel width, so it stays at the image's initial black.
        assertEquals(Color.BLACK.getRGB(), image.getRGB(160, 20));
    }

    @Test
    public void countsSlotsWithSpansAndFillsVoids() {
        TableElement table = table();
        TableRowElement first = row(table);
        cell(first, 2, 2);
        cell(first, 1, 1);
        TableRowElement second = row(table);
        cell(second, 1, 1);
        TableRowElement third = row(table);
        TableCellElement tall = cell(third, 1, 5);
        int[] rowtab = new int[3];
        // The 2-wide cell plus the 1-wide cell give 3 slots, and the 2 written into rowtab come
        // from the rowspan.
        assertEquals(3, first.computeRowHeight(rowtab));
        assertArrayEquals(new int[] { 0, 2, 0 }, rowtab);
        // This row holds one 1-wide cell but counts 3, so the slots held from above are counted
        // too.
        assertEquals(3, second.computeRowHeight(rowtab));
        // A span past the table's end is cut off.
        assertEquals(1, third.computeRowHeight(rowtab));
        assertArrayEquals(new int[] { 0, 2, 0 }, rowtab);

        // Three slots with one cell placed: the two free slots get a single FillerCell with column
        // span 2, the same instance in both.
        third.setRowHeight(3);
        third.layoutCells();
        TableCellElement[] cells = third.getCells();
        assertSame(tall, cells[0]);
        assertTrue(cells[1] instanceof FillerCell);
        assertSame(cells[1], cells[2]);
        assertEquals(2, cells[1].getColumnSpan());

        // A row whose slots are all reserved from above gives up and stays unprocessed.
        TableElement reserved = table();
        TableRowElement top = row(reserved);
        TableCellElement wide = cell(top, 2, 2);
        TableRowElement under = row(reserved);
        TableCellElement extra = cell(under, 1, 1);
        TableRowElement bottom = row(reserved);
        // wide fills both slots of under, so under's own cell finds no place and bottom, which has
        // no cells, gets one filler over both columns.
        layout(reserved, 2);
        assertArrayEquals(new TableCellElement[] { wide, wide }, under.getCells());
        assertFalse(under.isProcessed());
        assertTrue(bottom.getCells()[0] instanceof FillerCell);
        assertSame(bottom.getCells()[0], bottom.getCells()[1]);
        assertNotNull(extra);
    }

    /**
     * A 30-tall row at y 0 comes first, so the row under test, at y 40 and 30 tall, has a row
     * above it; the table has one column.
     */
    private TableRowElement breakingRow(TableElement table, String... pairs) {
        row(table).setBox(0, 0, 100, 30);
        TableRowElement row = row(table, pairs);
        row.setBox(0, 40, 100, 30);
        row.setSpacing(4, 0);
        layout(table, 1);
        return row;
    }

    @Test
    public void breaksPagesBeforeAndAfterRows() {
        PD4Device device = new PD4Device(g, 1000);
        breakingRow(table("border-spacing", "3"), "page-break-before", "always", "border-top-width", "2")
                .paintRow(0, 100, clip, device);
        // Break before with spacing 3 and a top border 2: 100 + 40 - 2 - 3 = 135, above the row's
        // top edge.
        assertEquals(100 + 40 - 2 - 3, device.getCurrentOffset());
        breakingRow(table("border-collapse", "collapse"), "page-break-before", "always").paintRow(0, 200, clip, device);
        // With collapsed borders the table's spacing is not used; the 4 comes from setSpacing,
        // giving 200 + 40 - 4 = 236.
        assertEquals(200 + 40 - 4, device.getCurrentOffset());

        TableRowElement after = breakingRow(table("border-spacing", "3"), "page-break-after", "always");
        after.paintRow(0, 300, clip, device);
        // Break after the row: its bottom (40 + 30) plus the spacing 4 set on it, giving 374.
        assertEquals(300 + 40 + 30 + 4, device.getCurrentOffset());
        breakingRow(table("border-collapse", "collapse"), "page-break-after", "always").paintRow(0, 400, clip, device);
        // Collapsed table: the row's bottom plus 1, with no spacing added.
        assertEquals(400 + 40 + 31, device.getCurrentOffset());
        TableRowElement collapsed = breakingRow(table(), "page-break-after", "always", "border-top-width", "3");
        collapsed.setCollapsed(true);
        collapsed.paintRow(0, 500, clip, device);
        // A collapsed row breaks at its top less its top border plus 1: 500 + 40 - 3 + 1 = 538.
        assertEquals(500 + 40 - 3 + 1, device.getCurrentOffset());
        // Five breaks so far in this test bring the device to page 6.
        assertEquals(6, device.getCurrentPageNumber());

        // Header and footer passes never break.
        settings.headerfooterGeneration = true;
        after.paintRow(0, 600, clip, device);
        assertEquals(6, device.getCurrentPageNumber());
    }

    @Test
    public void marksPageBreaksOnAPlainGraphics() {
        // Break before: the marker appears at y 41, one pixel below the row top of 40, reaching
        // column 199.
        breakingRow(table(), "page-break-before", "always").paintRow(0, 0, clip, g);
        assertEquals(MARKER, image.getRGB(199, 41));
        breakingRow(table(), "page-break-after", "always").paintRow(0, 100, clip, g);
        // Break after: the marker is at 100 + 40 + 30 + 4 = 174, the row's bottom plus its
        // spacing.
        assertEquals(MARKER, image.getRGB(0, 100 + 40 + 30 + 4));
        assertNotEquals(MARKER, image.getRGB(0, 100 + 41));
    }

    @Test
    public void movesAnAvoidRowThatDoesNotFitToAFreshPage() {
        // The row spans y 80..120 and so crosses the page height of 100.
        PD4Device device = new PD4Device(g, 100);
        TableElement table = table("border-spacing", "2");
        TableRowElement upper = row(table);
        upper.setBox(0, 0, 100, 30);
        TableRowElement row = row(table, "page-break-inside", "avoid", "background-color", "red",
                "pd4ml-page-break-border-bottom-width", "1", "pd4ml-page-break-border-bottom-color", "#00ff00",
                "pd4ml-page-break-border-top-width", "3", "pd4ml-page-break-border-top-color", "#0000ff");
        row.setBox(0, 80, 100, 40);
        cell(row, 1, 1, "background-color", "red").setBox(0, 0, 100, 40);
        layout(table, 1);

        // On the first pass the row does not fit, so the row above is marked to break after, the
        // offset becomes 80 - 2 (spacing), and the table records row 1 as the break row.
        row.paintRow(0, 0, clip, device);
        assertTrue(upper.pageBreakAfter);
        assertEquals(78, device.getCurrentOffset());
        assertTrue(row.isBreakRequested());
        assertEquals(1, table.getBreakRowIndex());
        // The 1-pixel bottom break border in green lies at y 79, just above the row's top; the
        // row's own red is not painted yet.
        assertEquals(Color.GREEN.getRGB(), image.getRGB(50, 79));
        assertNotEquals(Color.RED.getRGB(), image.getRGB(50, 90));

        // The next pass paints it on the fresh page with the top border line above it.
        row.paintRow(0, 0, clip, device);
        assertFalse(row.isBreakRequested());
        assertEquals(-1, table.getBreakRowIndex());
        // The red row is now drawn, and y 77 lies in the 3-pixel blue top border just above offset
        // 78.
        assertEquals(Color.RED.getRGB(), image.getRGB(50, 90));
        assertEquals(Color.BLUE.getRGB(), image.getRGB(50, 77));
    }

    @Test
    public void paintsAMovedAvoidRowTogetherWithTheRowsBelowIt() {
        // The rows below the moved row fit on the fresh page with it, so they are painted with it,
        // however tall the rows above it are.
        settings.enableTableBreaks = true;
        TableElement table = table();
        int[][] boxes = { { 0, 150 }, { 150, 20 }, { 170, 20 }, { 190, 20 } };
        String[] colors = { null, "red", "blue", null };
        for (int i = 0; i < boxes.length; i++) {
            TableRowElement row = row(table, "page-break-inside", i == 1 ? "avoid" : "auto");
            row.setBox(0, boxes[i][0], 100, boxes[i][1]);
            cell(row, 1, 1, "background-color", colors[i] == null ? "white" : colors[i]).setBox(0, 0, 100, boxes[i][1]);
        }
        layout(table, 1);
        // Row 3 is marked unprocessed, and row 1 is the row that was moved to a fresh page.
        table.getRow(3).setProcessed(false);
        TableRowElement moved = table.getRow(1);
        moved.setBreakRequested(true);
        moved.paintRow(0, 0, clip, new PD4Device(image.createGraphics(), 200));
        // Blue at y 175 shows that row 2 was painted along with the moved row.
        assertEquals(Color.BLUE.getRGB(), image.getRGB(50, 175));

        // With collapsed borders and no first cell yet, the content goes below the table's top
        // border.
        TableElement collapsed = table("border-collapse", "collapse", "border-top-width", "2");
        TableRowElement top = row(collapsed);
        cell(top, 1, 1);
        // The second cell spans two rows, so the avoid row's second slot is taken from above; only
        // the top row's cells are laid out.
        cell(top, 1, 2);
        TableRowElement row = row(collapsed, "page-break-inside", "avoid");
        row.setBox(0, 50, 100, 20);
        cell(row, 1, 1, "background-color", "red").setBox(0, 0, 100, 20);
        top.setRowHeight(2);
        row.setRowHeight(2);
        top.layoutCells();
        row.setBreakRequested(true);
        row.paintRow(0, 0, clip, new PD4Device(image.createGraphics(), 1000));
        // Red at 71 but not at 51 shows the row's content drawn lower than its box at y 50.
        assertNotEquals(Color.RED.getRGB(), image.getRGB(50, 51));
        assertEquals(Color.RED.getRGB(), image.getRGB(50, 71));
    }

    @Test
    public void minimumHeightAndOffset() {
        TableElement table = table();
        TableRowElement row = row(table, "margin-top", "1", "padding-top", "2", "border-top-width", "1", "margin-bottom", "4");
        row.setSpacing(2, 3);
        cell(row, 1, 1).setBox(0, 0, 10, 30);
        cell(row, 1, 1).setBox(0, 0, 10, 20);
        // The expected sum is 20 from the cell boxes, plus margin-top 1, padding-top 2, border-top
        // 1, both spacing values 2 and 3, and margin-bottom 4.
        assertEquals(20 + 1 + 2 + 1 + 2 + 3 + 4, row.getMinimumHeight());
        row.setMinimumOffset(5);
        // 5 + 1 + 3 = 9; a negative offset gives 0, as -20 + 1 + 3 would be negative.
        assertEquals(5 + 1 + 3, row.getBottomSpacing());
        row.setMinimumOffset(-20);
        assertEquals(0, row.getBottomSpacing());
    }
}
