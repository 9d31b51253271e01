/*
 * Tests line boxes that take text runs from IdSelector spans and also boxes, images, text objects
 * and leaders. The tests cover line breaks, height and ascent, alignment, decorations and
 * right-to-left order. Lines are painted through Recorder, which logs each string with its
 * position and each line's y, then still draws, so tests can check both positions and ink. The PDF
 * test reads the link, destination and bookmark lists that the device fills while a line is
 * painted. All text uses one 20-point font, so expected positions are computed from its metrics.
 */
package org.wellarel.html.doc.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.wellarel.font.CssFontMetrics;
import org.wellarel.html.doc.BlockBox;
import org.wellarel.html.doc.DocumentContext;
import org.wellarel.html.doc.IdSelector;
import org.wellarel.html.doc.Image;
import org.wellarel.html.doc.Leader;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;

public class LineBoxTest {

    private static final CssFontMetrics FONT;
    static {
        try {
            FONT = new CssFontMetrics(new String[] { "DejaVu Sans" }, Font.PLAIN, 20, "DejaVu Sans", true, false, "x");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final LayoutContext settings = new LayoutContext();
    private final BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    /**
     * The logs grow over every paint in a test, which is why tests clear strings between checks.
     */
    private final Recorder device = new Recorder(image.createGraphics());

    /** Records what is drawn, and draws it. */
    static class Recorder extends PD4Device {
        final List<String> strings = new ArrayList<>();
        final List<Integer> lineYs = new ArrayList<>();

        Recorder(Graphics2D g) {
            super(g, 1000);
            // The image is filled white first, so inked can find drawn text as dark pixels.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 300, 200);
        }

        public void drawString(String s, int x, int y) {
            strings.add(s + "@" + x + "," + y);
            super.drawString(s, x, y);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            // Only the start y is logged; the decoration test compares these values in drawing
            // order.
            lineYs.add(y1);
            super.drawLine(x1, y1, x2, y2);
        }
    }

    private static Map<String, String> props(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private IdSelector span(String text, String... pairs) {
        return new IdSelector(null, text, FONT, props(pairs), settings);
    }

    private static LineBox line(int width, String... contextProps) {
        // The two zeros are the line's top and left, as the 10 and 5 in the later test show; the
        // last argument is the no-wrap flag.
        return new LineBox(new DocumentContext(props(contextProps)), null, 0, 0, width, false);
    }

    /**
     * x1 and y1 are exclusive; a pixel counts as ink when its low byte (blue) is below 128.
     */
    private boolean inked(int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void breaksAParagraphIntoLinesAndPaintsThem() {
        String text = "The quick brown fox jumps over the lazy dog";
        IdSelector paragraph = span(text);
        List<LineBox> lines = new ArrayList<>();
        for (int pos = 0; pos < text.length();) {
            LineBox line = line(150);
            // addInline returns the position after what it took, and the next line starts there.
            pos = line.addInline(pos, paragraph, false, true);
            lines.add(line);
        }
        List<String> texts = new ArrayList<>();
        int y = 0;
        for (LineBox line : lines) {
            assertTrue(line.getUsedWidth() <= 150);
            line.paintLine(0, y, new Rectangle(0, 0, 300, 200), device);
            // The regex strips the leading bracketed part of toString, leaving one bracketed group
            // per run.
            texts.add(line.toString().replaceFirst("^\\[.*?\\]", ""));
            // getWidth is the line's height here, so y moves down by one line per pass.
            y += line.getWidth();
        }
        assertEquals(List.of("[The quick]", "[brown fox]", "[jumps over]", "[the lazy dog]"), texts);
        int lineHeight = lines.get(0).getWidth();
        assertEquals(FONT.getAscent() + FONT.getDescent(), lineHeight);
        int used = lines.get(0).getUsedWidth();
        assertTrue(inked(0, 0, 10, lineHeight));
        assertTrue(inked(used - 10, 0, used, lineHeight));
        // Nothing is drawn more than 2 pixels past the first line's used width.
        assertFalse(inked(used + 2, 0, 300, lineHeight));
        assertTrue(inked(0, 3 * lineHeight, 10, 4 * lineHeight));
        // Four lines hold the text, so everything below the fourth line stays white.
        assertFalse(inked(0, 4 * lineHeight, 300, 200));
    }

    private String paintOne(String text, String align) {
        // The line is 200 wide, so right and center alignment are computed from 200.
        LineBox line = line(200, "text-align", align);
        line.addInline(0, span(text), false, false);
        line.paintLine(0, 0, null, device);
        return String.join(" ", device.strings);
    }

    @Test
    public void alignsLeftRightCenterAndJustified() {
        int hi = FONT.stringWidth("Hi");
        int baseline = FONT.getAscent();
        assertEquals("Hi@0," + baseline, paintOne("Hi", "left"));
        device.strings.clear();
        assertEquals("Hi@" + (200 - hi) + "," + baseline, paintOne("Hi", "right"));
        device.strings.clear();
        // Centering uses integer division, so an odd leftover pixel goes to the right side.
        assertEquals("Hi@" + (200 - hi) / 2 + "," + baseline, paintOne("Hi", "center"));
        device.strings.clear();
        // Justified words are drawn one by one, the spare room spread over the gaps.
        int spare = 200 - FONT.stringWidth("aa bb cc");
        String[] words = paintOne("aa bb cc", "justify").split(" ");
        assertEquals("aa@0," + baseline, words[0]);
        // With two gaps, each gets half the spare room and the first also takes the odd pixel: a
        // spare of 41 puts 20 + 1 into the first gap.
        int gap = FONT.charWidth(' ') + spare / 2 + spare % 2;
        assertEquals("bb@" + (FONT.stringWidth("aa") + gap) + "," + baseline, words[1]);
        // The last word ends flush at 200.
        assertEquals("cc@" + (200 - FONT.stringWidth("cc")) + "," + baseline, words[2]);
    }

    @Test
    public void paintsAtItsTopAndLeftTheSameOnEveryPass() {
        LineBox line = new LineBox(new DocumentContext(props("text-align", "right")), null, 10, 5, 200, false);
        line.addInline(0, span("Hi "), false, false);
        line.paintLine(0, 0, null, device);
        // Painting twice must give the same position both times, so no shift builds up across
        // passes.
        line.paintLine(0, 0, null, device);
        // The trailing space is given back once, so the text ends at the line's right edge.
        String hi = "Hi @" + (5 + 200 - FONT.stringWidth("Hi ") + FONT.charWidth(' ')) + "," + (10 + FONT.getAscent());
        assertEquals(List.of(hi, hi), device.strings);
    }

    @Test
    public void drawsDecorationsAtTheirHeights() {
        int baseline = FONT.getAscent();
        LineBox line = line(300);
        line.addInline(0, span("under ", "text-decoration", "underline"), false, false);
        line.addInline(0, span("through ", "text-decoration", "line-through"), false, false);
        line.addInline(0, span("over", "text-decoration", "overline"), false, false);
        line.paintLine(0, 0, null, device);
        // With size 20: underline 2 below the baseline, line-through 20/3 = 6 above it, and
        // overline 20*5/6 + 1 = 17 above it.
        assertEquals(List.of(baseline + 2, baseline - 20 / 3, baseline - 20 * 5 / 6 - 1), device.lineYs);
    }

    @Test
    public void forcedRunsAndOverflow() {
        String text = "Supercalifragilistic words";
        LineBox cut = line(100);
        int end = cut.addInline(0, span(text), false, false);
        // A 100-wide line breaks inside the long word, so the returned end lies within it.
        assertTrue(end > 0 && end < "Supercalifragilistic".length());

        LineBox forced = line(100);
        assertEquals(text.length(), forced.addInline(0, span(text), true, false));
        // A forced run takes all of the text even though it overflows, leaving negative available
        // width.
        assertTrue(forced.getAvailableWidth() < 0);
        // A line that has overflowed takes nothing more, forced or not.
        assertEquals(0, forced.addInline(0, span("more"), false, false));
        assertEquals(0, forced.addInline(0, span("more"), true, false));
        assertEquals("[" + text + "]", forced.toString().replaceFirst("^\\[.*?\\]", ""));

        // The first run of a line is kept even when a single character is too wide.
        LineBox narrow = line(5);
        assertEquals(text.length(), narrow.addInline(0, span(text), false, false));

        // Behind another span, a word that does not fit whole is left for the next line.
        LineBox first = line(150);
        // "Hello " fits whole, so all 6 characters are taken.
        assertEquals(6, first.addInline(0, span("Hello "), false, false));
        IdSelector words = span("extraordinary words");
        // 0 means nothing was taken, so the same span starts the next line.
        assertEquals(0, first.addInline(0, words, false, false));
        LineBox second = line(150);
        second.addInline(0, words, false, false);
        assertEquals("[extraordinary]", second.toString().replaceFirst("^\\[.*?\\]", ""));

        // A no-wrap run that does not fit behind another is refused, and nothing of it is charged:
        // neither its width nor its lowered height.
        LineBox noWrap = new LineBox(new DocumentContext(props()), null, 0, 0, 150, true);
        noWrap.addInline(0, span("Hello "), false, false);
        assertEquals(0, noWrap.addInline(0, span("extraordinary words", "vertical-align", "sub"), false, false));
        assertEquals(FONT.stringWidth("Hello "), noWrap.getUsedWidth());
        assertEquals(150 - FONT.stringWidth("Hello "), noWrap.getAvailableWidth());
        assertEquals(FONT.getAscent() + FONT.getDescent(), noWrap.getWidth());

        // Preformatted text ends at its line break; a blank run at a line start is skipped.
        LineBox pre = line(300);
        // 4 takes "abc" and the newline, so the next line starts at "def".
        assertEquals(4, pre.addInline(0, span("abc\ndef", "white-space", "pre"), false, false));
        LineBox start = line(300);
        start.setAtLineStart(true);
        // The three spaces are consumed (3 is returned), and the line stays whitespace-only.
        assertEquals(3, start.addInline(0, span("   "), false, false));
        assertTrue(start.isWhitespaceOnly());
    }

    @Test
    public void takesAscentAndDescentFromWhatItHolds() {
        LineBox line = line(300);
        BlockBox box = new BlockBox(props("width", "40", "height", "30", "padding-bottom", "10"));
        assertTrue(line.addBox(box, false));
        // Ascent 20 is the box's height of 30 less its bottom padding of 10; the line's height is
        // 30.
        assertEquals(20, line.getAscent());
        assertEquals(30, line.getWidth());

        assertTrue(line.addImage(new Image(props("height", "40"), new BufferedImage(10, 5, BufferedImage.TYPE_INT_RGB)), false, 0));
        assertEquals(40, line.getAscent());
        // The 40-tall image raises the ascent to 40, and the box's 10 below the baseline keeps the
        // height at 50.
        assertEquals(50, line.getWidth());
        assertTrue(line.addImage(new Image(props("vertical-align", "middle", "height", "90"), new BufferedImage(10, 5, 1)), false, 0));
        // Centered on the middle, the 90-tall image has 45 above and 45 below, which covers the
        // box's 10.
        assertEquals(45, line.getAscent());
        assertEquals(90, line.getWidth());

        LineBox text = line(300);
        assertTrue(text.addTextObject(new DocumentContext(props("width", "50", "height", "30", "font-size", "12")), false, 0));
        assertEquals(27, text.getAscent());
        assertEquals(31, text.getWidth());

        LineBox leader = line(350);
        leader.addInline(0, span("Contents"), false, false);
        assertTrue(leader.addBlockBreak(new Leader(props(), FONT, settings), false));
        // The leader takes all the room left after "Contents", so no width remains.
        assertEquals(0, leader.getAvailableWidth());
        assertEquals(FONT.getAscent(), leader.getAscent());
        leader.paintLine(0, 0, null, device);
        int dotWidth = FONT.stringWidth(" .");
        int textEnd = FONT.stringWidth("Contents");
        // One string for "Contents", then one " ." string for each whole dot width that fits in
        // the rest of the 350.
        assertEquals(1 + (350 - textEnd) / dotWidth, device.strings.size());
        // The dots fill the room between the text and the line's end.
        for (String dot : device.strings.subList(1, device.strings.size())) {
            int x = Integer.parseInt(dot.replaceAll(".*@|,.*", ""));
            assertTrue(dot, x >= textEnd && x + dotWidth <= 350);
        }

        // Out of inline flow, a box that does not fit is refused unless forced.
        assertFalse(line.addBox(new BlockBox(props("width", "400")), false));
        assertTrue(line.addBox(new BlockBox(props("width", "400")), true));
    }

    @Test
    public void rightToLeftItemsGoFirst() {
        LineBox line = line(300);
        line.addInline(0, span("one ", "direction", "rtl"), false, false);
        line.addInline(0, span("two", "direction", "rtl"), false, false);
        // Both runs are right-to-left, so the later run is placed first.
        assertEquals("[two][one ]", line.toString().replaceFirst("^\\[.*?\\]", ""));
    }

    @Test
    public void recordsLinksDestinationsAndBookmarksOnThePdfDevice() {
        settings.pdfGeneration = true;
        settings.generateTooltips = true;
        settings.generateBookmarksFromAnchors = true;
        // base is the base address that goes into the recorded hyperlink.
        settings.base = "http://example.org/";
        LineBox line = line(300);
        line.addInline(0, span("Link", "href", "a.html", "title", "A page", "name", "n1", "id", "sec1"), false, false);
        line.addInline(0, span(" plain"), false, false);
        line.paintLine(0, 10, null, device);

        // The link area covers only "Link": its width, and one line height from y 10.
        Rectangle bounds = new Rectangle(0, 10, FONT.stringWidth("Link"), FONT.getAscent() + FONT.getDescent());
        assertEquals(1, device.annotations.size());
        assertArrayEquals(new Object[] { bounds, "A page" }, device.annotations.get(0));
        assertEquals(1, device.hyperlinks.size());
        assertArrayEquals(new Object[] { bounds, "a.html", "http://example.org/", "A page" }, device.hyperlinks.get(0));
        // name and id each give a destination at the line's y, name first; only the id gives a
        // bookmark, titled from title.
        assertEquals(2, device.destinations.size());
        assertArrayEquals(new Object[] { 10, "n1" }, device.destinations.get(0));
        assertArrayEquals(new Object[] { 10, "sec1" }, device.destinations.get(1));
        assertEquals(1, device.bookmarks.size());
        assertArrayEquals(new Object[] { 10, "sec1", "A page" }, device.bookmarks.get(0));

        settings.disableHyperlinks = true;
        // With hyperlinks disabled, a repaint adds no hyperlink, so the count stays at 1.
        line.paintLine(0, 10, null, device);
        assertEquals(1, device.hyperlinks.size());
    }
}
