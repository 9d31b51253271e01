/*
 * Tests a float view and a content wrapper view. Each lays out an element box at a given width,
 * takes an offset and paints its red background onto a 200x400 image. paint places the box at its
 * offset, and paintAt shifts it by a given y. A second test paints onto a PD4Device and checks
 * that an avoid block lying above the current page, and boxes with hidden visibility, are not
 * drawn.
 */
package org.wellarel.html.doc.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.wellarel.html.doc.BlockBox;
import org.wellarel.html.doc.DocumentContext;
import org.wellarel.html.doc.ElementBox;
import org.wellarel.html.doc.PageBox;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;

public class FlowViewsTest {
    private static final int RED = Color.RED.getRGB();

    private final BufferedImage image = new BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB);
    private final Graphics2D g = image.createGraphics();
    private final LayoutContext settings = new LayoutContext();

    /**
     * Every box gets a red background, so painting is checked by red pixels; later pairs can
     * override it.
     */
    private static Map<String, String> props(String... pairs) {
        Map<String, String> map = new HashMap<>();
        map.put("background-color", "red");
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void flowAndWrapperViewsLayOutPlaceAndPaintTheirBox() {
        FlowBlockView flow = new FlowBlockView(null, true);
        // The box is 120 wide (the layout width), 30 high, with a 5 top margin.
        flow.layout(new ElementBox(props("height", "30", "margin-top", "5", "clear", "both")), settings, 120);
        flow.setOffset(10, 40);
        assertEquals(120, flow.getBoxY());
        assertEquals(30, flow.getBoxHeight());
        assertEquals(10, flow.getTotalHeight());
        // getStart adds the 5 margin to 100, and getEnd adds the 30 height on top of that.
        assertEquals(105, flow.getStart(100));
        assertEquals(135, flow.getEnd(100));
        assertEquals("both", flow.getClear());
        flow.paint(0, 0, null, g);
        assertEquals(RED, image.getRGB(10, 40));
        // The painted box covers x 10..129 and y 40..69, so the top margin does not move the
        // painted background.
        assertEquals(RED, image.getRGB(129, 69));
        assertNotEquals(RED, image.getRGB(130, 40));
        flow.paintAt(200, null, g);
        // paintAt(200) moves the same box down by 200 to y 240.
        assertEquals(RED, image.getRGB(10, 240));

        ContentWrapperView wrapper = new ContentWrapperView(new DocumentContext(props()), flow);
        wrapper.layoutContent(new DocumentContext(props("width", "50", "height", "20", "z-index", "3")), settings, 120);
        assertEquals(50, wrapper.getBoxY());
        // getBoxY reports 50 before setContentY and then follows the new value of 60.
        wrapper.setContentY(60);
        assertEquals(60, wrapper.getBoxY());
        assertEquals(20, wrapper.getBoxHeight());
        // getEnd adds the 20 height to 100, and getStart returns 100 unchanged.
        assertEquals(120, wrapper.getEnd(100));
        assertEquals(100, wrapper.getStart(100));
        assertEquals(-1, wrapper.getPageIndex());
        assertEquals(3, wrapper.getZIndex());
        wrapper.paintAt(300, null, g);
        // The wrapper's red ends at column 59 and row 319, the last pixels of its 20-tall box
        // painted from y 300.
        assertEquals(RED, image.getRGB(59, 319));
        assertNotEquals(RED, image.getRGB(60, 319));

        FlowBlockView header = new FlowBlockView(null, false);
        header.setPage(new PageBox(props("width", "200", "height", "15")));
        // The page box gives the header its 200x15 size, so painted at 380 it reaches (199, 394).
        header.paint(0, 380, null, g);
        assertEquals(RED, image.getRGB(199, 394));
        assertEquals(15, header.getBoxHeight());
    }

    @Test
    public void skipsAnAvoidBlockAboveTheCurrentPageAndHiddenBoxes() {
        // The avoid block and the plain block both lie at y 20..70; after pageBreak(150) the
        // device's current page starts below them.
        PD4Device device = new PD4Device(g, 150);
        FlowBlockView avoid = new FlowBlockView(null, false);
        avoid.layout(new BlockBox(props("height", "50", "page-break-inside", "avoid")), settings, 100);
        avoid.setOffset(0, 20);
        FlowBlockView plain = new FlowBlockView(null, false);
        plain.layout(new BlockBox(props("height", "50")), settings, 100);
        plain.setOffset(100, 20);

        device.pageBreak(150);
        // The avoid block above the current page is skipped, while the plain block at x 100 is
        // drawn.
        avoid.paint(0, 0, null, device);
        plain.paint(0, 0, null, device);
        assertNotEquals(RED, image.getRGB(0, 20));
        assertEquals(RED, image.getRGB(100, 20));
        // Painted on the page where it lies, or in the header-footer pass, it is drawn.
        avoid.paint(0, 200, null, device);
        assertEquals(RED, image.getRGB(0, 220));
        settings.headerfooterGeneration = true;
        avoid.paint(0, 100, null, device);
        assertEquals(RED, image.getRGB(0, 120));

        FlowBlockView hidden = new FlowBlockView(null, false);
        hidden.layout(new ElementBox(props("height", "10", "visibility", "hidden")), settings, 100);
        // Neither the hidden view itself nor a wrapper holding the same content draws anything at
        // y 300.
        hidden.paintAt(300, null, g);
        ContentWrapperView wrapper = new ContentWrapperView(null, null);
        wrapper.setContent(hidden.content);
        wrapper.paintAt(300, null, g);
        assertNotEquals(RED, image.getRGB(0, 300));
    }
}
