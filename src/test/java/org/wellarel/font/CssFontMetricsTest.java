/*
 * Tests CssFontMetrics in two modes. The four-argument constructor uses built-in width tables for
 * standard families, given in thousandths of the size. The seven-argument one picks an installed
 * face that can show a given text, and these tests rely on the DejaVu faces being installed.
 */
package org.wellarel.font;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.FileNotFoundException;

import org.junit.Test;

public class CssFontMetricsTest {

    /**
     * Metrics from the built-in tables for one family.
     */
    private static CssFontMetrics table(String family, int style, int size) {
        return new CssFontMetrics(new String[] { family }, style, size, true);
    }

    /**
     * Face metrics at size 12 that must show text, passing names[0] again as the fifth argument.
     */
    private static CssFontMetrics face(String[] names, int style, String text) throws FileNotFoundException {
        return new CssFontMetrics(names, style, 12, names[0], true, false, text);
    }

    @Test
    public void measuresAndBreaksTextWithTheBuiltInTables() {
        CssFontMetrics times = table("Times", Font.PLAIN, 10);
        // Times-Roman: H 722, e 444, l 278, o 500 thousandths of the size.
        assertEquals(22.22, times.measureWidth("Hello"), 1e-9);
        assertEquals(22, times.stringWidth("Hello"));
        // charWidth and getWidths give whole numbers, and a control code such as 10 has width 0.
        assertEquals(9, times.charWidth('W'));
        assertEquals(7, times.getWidths()['A']);
        assertEquals(0, times.getWidths()[10]);
        // "Hello " is 24.72 wide; 'w' passes 30 and may start a line, 'r' passes 40 inside "world".
        assertEquals("Hello ", times.breakText("Hello world", 30));
        // At 40 the break still falls after the space, because world has no break point inside it.
        assertEquals("Hello ", times.breakText("Hello world", 40));
        assertEquals("Hello world", times.breakText("Hello world", 60));
        Rectangle2D bounds = times.getStringBounds("Hello", null);
        // The bounds start at minus the ascent, with the integer string width and the line height.
        assertEquals(new Rectangle2D.Float(0, -times.getAscent(), 22, times.getHeight()), bounds);
        // é, the euro sign and ? are in the tables; the Greek capital omega is not.
        assertTrue(times.canDisplay("caf\u00e9 \u20ac?"));
        assertFalse(times.canDisplay("\u03a9"));
    }

    @Test
    public void picksTheTableByFamilyAndStyle() {
        // The widths of 'm' in the Times, Helvetica and Courier metrics.
        String[] families = { "serif", "tms rmn", "sans-serif", "Arial", "monospace", "unknown" };
        // Rows follow families and columns follow styles. serif and tms rmn map to Times,
        // sans-serif and Arial to Helvetica, monospace to Courier, and an unknown family to Times.
        // At size 1000 the width equals the table value.
        double[][] widths = { { 778, 833, 722, 778 }, { 778, 833, 722, 778 }, { 833, 889, 833, 889 },
                { 833, 889, 833, 889 }, { 600, 600, 600, 600 }, { 778, 833, 722, 778 } };
        int[] styles = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC };
        for (int f = 0; f < families.length; f++) {
            for (int s = 0; s < styles.length; s++) {
                assertEquals(families[f] + " " + s, widths[f][s], table(families[f], styles[s], 1000).measureWidth("m"), 1e-6);
            }
        }
        // Courier's 600 per character is 6 at size 10, so three letters measure 18.
        assertEquals(3 * 6, table("Courier", Font.PLAIN, 10).measureWidth("abc"), 1e-9);
        // Codes past the table count 0.6 em, an em dash a full em.
        assertEquals(6 + 10, table("Helvetica", Font.PLAIN, 10).measureWidth("\u0416\u2014"), 1e-9);
    }

    @Test
    public void breaksOnlyWhereALineMayBreak() {
        CssFontMetrics courier = table("Courier", Font.PLAIN, 10);
        // With no break point in the run, it is cut by width: four Courier characters are 24,
        // within 25.
        assertEquals("abcd", courier.breakText("abcdefgh", 25));
        // Breaks at the space, since the whole text is 54 wide and cdefgh can't be split.
        assertEquals("ab ", courier.breakText("ab cdefgh", 50));
        // The hyphen stays on the first line: ab- is 18 wide.
        assertEquals("ab-", courier.breakText("ab-cdefgh", 24));
        // A first character that does not fit is not split off.
        assertEquals("abc", courier.breakText("abc", 3));
        // null text gives null.
        assertNull(courier.breakText(null, 10));
    }

    @Test
    public void picksAnInstalledFaceThatShowsTheText() throws Exception {
        // The face must show the euro sign as well as the letters.
        CssFontMetrics sans = face(new String[] { "DejaVu Sans" }, Font.PLAIN, "Hello \u20ac");
        assertEquals("DejaVu Sans", sans.getFont().getFamily());
        assertEquals(12, sans.getFont().getSize());
        assertNotNull(sans.getEmbeddedFont());
        assertFalse(sans.getEmbeddedFont().isDecoFont());
        // With a face, widths come from Java's own measurement with fractional metrics, matched
        // within 0.01.
        assertEquals(sans.getFont().getStringBounds("Hello", new FontRenderContext(null, false, true)).getWidth(),
                sans.measureWidth("Hello"), 0.01);
        assertTrue(sans.canDisplay("\u03a9"));

        // decode turns glyph codes, one per char, back into the text; table metrics have no glyphs
        // and return null.
        int[] glyphs = sans.getFont().createGlyphVector(new FontRenderContext(null, false, false), "Hi \u20ac\u03a9")
                .getGlyphCodes(0, 5, null);
        StringBuilder encoded = new StringBuilder();
        for (int glyph : glyphs) {
            encoded.append((char) glyph);
        }
        assertEquals("Hi \u20ac\u03a9", sans.decode(encoded.toString()));
        assertNull(table("serif", Font.PLAIN, 12).decode("abc"));
    }

    @Test
    public void fallsBackInOrderAndSynthesizesMissingStyles() throws Exception {
        // U+02CE is in DejaVu Sans only; U+2102 is in DejaVu Serif but not in DejaVu Serif Bold.
        assertEquals("DejaVu Serif", face(new String[] { "DejaVu Serif", "DejaVu Sans" }, Font.PLAIN, "a").getFont().getFamily());
        assertEquals("DejaVu Sans", face(new String[] { "DejaVu Serif", "DejaVu Sans" }, Font.PLAIN, "a\u02ce").getFont().getFamily());

        // isBold reports synthesized bold. It is false when the real bold face is picked, and true
        // when the regular face is used for a BOLD request, whose style stays BOLD.
        CssFontMetrics bold = face(new String[] { "DejaVu Serif" }, Font.BOLD, "C");
        assertEquals("DejaVu Serif Bold", bold.getFont().getName());
        assertFalse(bold.isBold());
        CssFontMetrics synthetic = face(new String[] { "DejaVu Serif" }, Font.BOLD, "\u2102");
        assertEquals("DejaVu Serif", synthetic.getFont().getName());
        assertTrue(synthetic.isBold());
        assertFalse(synthetic.isItalic());
        assertEquals(Font.BOLD, synthetic.getStyle());

        // No face can show it: a non-italic request measures with the tables of the resolved family.
        CssFontMetrics tables = new CssFontMetrics(new String[] { "serif" }, Font.PLAIN, 1000, "serif", true, false, "\u0526");
        // At size 1000, m measures 778, the Times plain width, and no embedded font is set.
        assertEquals(778, tables.measureWidth("m"), 1e-6);
        assertNull(tables.getEmbeddedFont());
    }

    /**
     * With the last two flags the reverse of the face helper's, an unmatched family throws instead
     * of falling back to tables.
     */
    @Test(expected = FileNotFoundException.class)
    public void missingFaceThrows() throws Exception {
        new CssFontMetrics(new String[] { "No Such Face" }, Font.PLAIN, 12, "No Such Face", false, true, "x");
    }
}
