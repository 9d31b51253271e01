/*
 * Tests footnote boxes during PDF generation on a device with a page height of 200. Painting
 * outside the footnote pass only reserves room on the page or defers the footnote to the next page
 * and records its page number; the red box is drawn only when footnoteGeneration is set. Captions
 * carry no number, and a footnote that lies past the page keeps page -1 until one is set.
 */
package org.wellarel.html.doc.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.wellarel.html.doc.CaptionContent;
import org.wellarel.html.doc.Content;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;

public class FootnoteBoxTest {
    private final LayoutContext settings = new LayoutContext();
    private final BufferedImage image = new BufferedImage(100, 400, BufferedImage.TYPE_INT_RGB);
    private final PD4Device device = new PD4Device(image.createGraphics(), 200);

    {
        // With pdfGeneration on, painting reserves footnote room on the device.
        settings.pdfGeneration = true;
    }

    private FootnoteBox footnote(Content content, int y) {
        FootnoteBox box = new FootnoteBox(null);
        // Each box is laid out 100 wide, and its content is then placed at the given y.
        box.layout(content, settings, 100);
        content.setOffset(0, y);
        return box;
    }

    private static Map<String, String> props(int height, String nr) {
        Map<String, String> map = new HashMap<>();
        map.put("height", "" + height);
        map.put("background-color", "red");
        // The "nr" value becomes the footnote's number.
        map.put("nr", nr);
        return map;
    }

    @Test
    public void reservesRoomDefersWhenFullAndPaintsInTheFootnotePass() {
        FootnoteBox first = footnote(new Content(props(50, "1")), 20);
        FootnoteBox second = footnote(new Content(props(150, "2")), 60);

        // The first footnote, 50 tall at y 20, fits and stays on page 0.
        first.paint(0, 0, null, device);
        assertFalse(first.isDeferred());
        assertEquals(0, first.getPageNumber());
        // 60 of content and 50 reserved leave no 150 on this page.
        second.paint(0, 0, null, device);
        assertTrue(second.isDeferred());
        assertEquals(1, second.getPageNumber());
        // toString gives the number and the recorded page.
        assertEquals("Footnote 2, page: 1", second.toString());
        // Nothing is drawn outside the footnote pass.
        assertNotEquals(Color.RED.getRGB(), image.getRGB(0, 20));

        // After the break, painting at 140 places the deferred footnote on its recorded page 1.
        device.pageBreak(200);
        second.paint(0, 140, null, device);
        assertFalse(second.isDeferred());
        assertEquals(1, second.getPageNumber());
        // Placed footnotes are not allocated again until reset.
        assertFalse(device.allocateFoonoteSpace(200, 60, false, false));
        second.paint(0, 140, null, device);
        assertEquals(1, second.getPageNumber());

        settings.footnoteGeneration = true;
        // In the footnote pass the first box is drawn over y 20..69 and 100 columns wide.
        first.paint(0, 0, null, device);
        assertEquals(Color.RED.getRGB(), image.getRGB(0, 20));
        assertEquals(Color.RED.getRGB(), image.getRGB(99, 69));
        assertNotEquals(Color.RED.getRGB(), image.getRGB(0, 70));
        assertEquals(100 + 50 + 50, first.getEnd(100));
    }

    @Test
    public void aCaptionHasNoNumberAndAFootnoteOffThePageWaits() {
        Map<String, String> props = props(30, "9");
        FootnoteBox caption = footnote(new CaptionContent(props), 10);
        assertTrue(caption.isCaption());
        assertEquals("", caption.getNumber());
        assertEquals("", caption.getIndex());
        // A caption at y 10 is placed on page 0.
        caption.paint(0, 0, null, device);
        assertEquals(0, caption.getPageNumber());

        FootnoteBox later = footnote(new Content(props(30, "3")), 250);
        assertEquals("3", later.getNumber());
        assertEquals("?", later.getIndex());
        // At y 250 the footnote lies past the 200-tall page, so no page is recorded and its index
        // reads "?".
        later.paint(0, 0, null, device);
        assertEquals(-1, later.getPageNumber());
        later.setPageNumber(4);
        // Only the first page number set is kept: 4, and the later 5 is ignored.
        later.setPageNumber(5);
        assertEquals(4, later.getPageNumber());
        assertEquals("-1", new FootnoteBox(null).getIndex());
    }
}
