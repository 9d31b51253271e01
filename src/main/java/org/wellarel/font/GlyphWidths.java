/*
 * Builds eight static 256-entry width tables when the class loads, one for each Times and
 * Helvetica style. For each table it reads the AFM resource off the classpath and looks up the
 * width of the glyph name that WinAnsi gives each code. The tables are plain arrays that callers
 * index by code.
 */
package org.wellarel.font;

import java.io.IOException;
import java.io.InputStream;

import org.apache.fontbox.afm.AFMParser;
import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * Widths of the codes 0-255 in WinAnsi encoding, as fractions of the font size, from the Times and
 * Helvetica metrics PDFBox ships. Codes without a glyph have width 0.
 */
public final class GlyphWidths {
    public static final double[] SERIF_PLAIN = load("Times-Roman");
    public static final double[] SERIF_BOLD = load("Times-Bold");
    public static final double[] SERIF_ITALIC = load("Times-Italic");
    public static final double[] SERIF_BOLD_ITALIC = load("Times-BoldItalic");
    public static final double[] SANS_PLAIN = load("Helvetica");
    public static final double[] SANS_BOLD = load("Helvetica-Bold");
    public static final double[] SANS_ITALIC = load("Helvetica-Oblique");
    public static final double[] SANS_BOLD_ITALIC = load("Helvetica-BoldOblique");

    private GlyphWidths() {
    }

    private static double[] load(String fontName) {
        // The streams are opened from the classpath path where PDFBox keeps its AFM files, so
        // those resources must be present at run time.
        try (InputStream in = GlyphWidths.class.getResourceAsStream("/org/apache/pdfbox/resources/afm/" + fontName + ".afm")) {
            FontMetrics metrics = new AFMParser(in).parse();
            double[] widths = new double[256];
            for (int code = 0; code < 256; code++) {
                // AFM widths are in thousandths of the font size. For example, a glyph width of
                // 500 becomes 0.5, which is 6 points at 12pt.
                widths[code] = metrics.getCharacterWidth(WinAnsiEncoding.INSTANCE.getName(code)) / 1000d;
            }
            return widths;
        } catch (IOException e) {
            // Because the tables are static initializers, this exception makes class
            // initialization fail, and every later use of GlyphWidths then fails too.
            throw new IllegalStateException("no metrics for " + fontName, e);
        }
    }
}
