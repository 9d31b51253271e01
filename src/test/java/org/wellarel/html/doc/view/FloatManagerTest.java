/*
 * Tests a float manager that the document holds. Floats are laid out as left or right blocks,
 * queued with addFloat, placed beside or below a 20-tall line by positionFloats, then queried for
 * clearance and free heights and painted. The container is 300 wide, and every float is placed at
 * least at the line's bottom of 20. The at helper reports each float's placement as "x,y".
 */
package org.wellarel.html.doc.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.wellarel.html.doc.DocumentContext;
import org.wellarel.html.doc.ElementBox;
import org.wellarel.html.doc.BlockDocument;
import org.wellarel.html.util.LayoutContext;

public class FloatManagerTest {

    /** The block that owns the floats. */
    private final Block container = new ContentWrapperView(null, null);
    private final BlockDocument document = new BlockDocument();
    private final FloatManager floats = new FloatManager(document, 300);
    private final LineBox line = new LineBox(new DocumentContext(new HashMap()), container, 0, 0, 300, false);

    {
        document.setFloats(floats);
        // setWidth gives the line its 20-pixel extent, which is why floats start at y 20.
        line.setWidth(20);
    }

    /**
     * Each float is red, has the given size and extra pairs, is laid out in the 300-wide container
     * and is only queued; positionFloats places it.
     */
    private FlowBlockView add(boolean left, int width, int height, String... more) {
        Map<String, String> props = new HashMap<>();
        props.put("width", "" + width);
        props.put("height", "" + height);
        props.put("background-color", "#ff0000");
        for (int i = 0; i < more.length; i += 2) {
            props.put(more[i], more[i + 1]);
        }
        FlowBlockView view = new FlowBlockView(container, left);
        view.layout(new ElementBox(props), new LayoutContext(), 300);
        floats.addFloat(view);
        return view;
    }

    private static String at(FlowBlockView view) {
        // The first number, from getTotalHeight, is the horizontal place, as the asserts show: 100
        // for the second left float.
        return view.getTotalHeight() + "," + view.content.getTopOffset();
    }

    @Test
    public void placesFloatsBesideALineAndPaintsThem() {
        FlowBlockView a = add(true, 100, 50);
        FlowBlockView b = add(true, 100, 50);
        FlowBlockView right = add(false, 80, 40);
        assertTrue(floats.hasPendingFloats(line));
        floats.positionFloats(line);
        assertFalse(floats.hasPendingFloats(line));
        assertFalse(floats.isEmpty());
        // Below the line, side by side from the left; the right float at the right edge.
        assertEquals("0,20", at(a));
        assertEquals("100,20", at(b));
        // The 80-wide right float sits at 300 - 80 = 220.
        assertEquals("220,20", at(right));

        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        floats.paint(0, 0, null, g);
        int red = Color.RED.getRGB();
        assertEquals(red, image.getRGB(0, 20));
        // b's last pixel is at (100 + 100 - 1, 20 + 50 - 1); the right float covers columns
        // 220..299 and rows 20..59.
        assertEquals(red, image.getRGB(199, 69));
        assertEquals(red, image.getRGB(299, 59));
        // x 210 lies in the gap between b's end at 200 and the right float's start at 220; y 70 is
        // below a's bottom at 69.
        assertNotEquals(red, image.getRGB(210, 30));
        assertNotEquals(red, image.getRGB(50, 70));
    }

    @Test
    public void movesAFloatDownWhenItDoesNotFitOrClears() {
        add(true, 100, 50);
        add(true, 100, 50);
        FlowBlockView third = add(true, 150, 30);
        floats.positionFloats(line);
        // Beside the two lefts only 300 - 200 = 100 remains, less than 150, so the third float
        // drops to 70, where they end (20 + 50).
        assertEquals("0,70", at(third));

        FlowBlockView right = add(false, 250, 10);
        FlowBlockView clearRight = add(false, 50, 10, "clear", "right");
        FlowBlockView clearLeft = add(true, 10, 10, "clear", "left");
        floats.positionFloats(line);
        // 250 fits only below every left float; clearing goes below the floats of that side.
        assertEquals("50,100", at(right));
        assertEquals("250,110", at(clearRight));
        // clearRight goes below the right float's bottom of 100 + 10 = 110, at 300 - 50; clearLeft
        // goes below the lefts, which end at 100.
        assertEquals("0,100", at(clearLeft));

        FlowBlockView both = add(false, 20, 5, "clear", "both");
        floats.positionFloats(line);
        // Clearing both sides goes below the lowest float, clearRight at 110 + 10 = 120, and sits
        // at 300 - 20.
        assertEquals("280,120", at(both));
    }

    @Test
    public void aFloatOfAnotherBlockStartsItsOwnBand() {
        add(true, 100, 50);
        floats.positionFloats(line);
        // A later line, 60 down, holds a float of a nested block.
        Block nested = new ContentWrapperView(null, container);
        LineBox later = new LineBox(new DocumentContext(new HashMap()), nested, 60, 0, 300, false);
        later.setWidth(20);
        FlowBlockView inner = new FlowBlockView(nested, true);
        inner.layout(new ElementBox(Map.of("width", "100", "height", "10")), new LayoutContext(), 300);
        floats.addFloat(inner);
        floats.positionFloats(later);
        // 80 is the later line's top of 60 plus its height of 20.
        assertEquals("0,80", at(inner));
    }

    @Test
    public void placesAFloatWiderThanTheContainerBelowAllFloats() {
        add(true, 100, 50);
        add(false, 100, 80);
        FlowBlockView wide = add(true, 400, 10);
        // Adding a float wider than the container widens containerWidth to 400.
        assertEquals(400, floats.containerWidth);
        floats.positionFloats(line);
        // 100 is the lowest float bottom, the right float's 20 + 80.
        assertEquals("0,100", at(wide));
    }

    @Test
    public void answersClearanceEdgesAndFreeY() {
        assertTrue(floats.isEmpty());
        assertEquals(0, floats.getLeftClearance(30));
        // With no floats, findFreeY returns its second argument.
        assertEquals(7, floats.findFreeY(0, 7, 10));
        add(true, 100, 50);
        add(true, 100, 30);
        add(false, 80, 40);
        // The floats are left 0..100 over y 20..70, left 100..200 over y 20..50, and right
        // 220..300 over y 20..60.
        floats.positionFloats(line);

        // At 30 both left floats count (200); at 55 only the first, which ends at 70; at 70 none,
        // so a float's bottom is exclusive.
        assertEquals(200, floats.getLeftClearance(30));
        assertEquals(100, floats.getLeftClearance(55));
        assertEquals(0, floats.getLeftClearance(70));
        assertEquals(80, floats.getRightClearance(59));
        assertEquals(0, floats.getRightClearance(60));
        assertEquals(20, floats.getLeftEdge(30));
        assertEquals(5, floats.getLeftEdge(5));
        assertEquals(20, floats.getRightEdge(59));
        // These are the lowest bottoms on each side: the left floats end at 70 and the right float
        // ends at 60.
        assertEquals(70, floats.getLeftEnd(0));
        assertEquals(60, floats.getRightEnd(0));
        assertEquals(90, floats.getMaxEnd(90));
        assertEquals(20, floats.getLeftStart(0));
        assertEquals(300, floats.getFloatHeight());

        // The first float bottom past min with room for the size: at 50 only the right float
        // (80) and the first left float (100) remain, leaving 120.
        assertEquals(50, floats.findFreeY(20, 0, 120));
        // A width of 150 needs the right float gone: at 60 only the left 100 remains, leaving 200.
        assertEquals(60, floats.findFreeY(20, 0, 150));
        // A width of 300 fits only once every float has ended, at 70.
        assertEquals(70, floats.findFreeY(60, 0, 300));
        assertEquals(50, floats.nextFreeY(10, 100));
        assertEquals(40, floats.nextFreeY(10, 40));
    }
}
