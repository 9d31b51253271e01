/*
 * Runs five independent demonstrations in order inside main: parsing a CSS string, measuring and
 * breaking text, laying a paragraph out into an image, reading that image back, and encrypting
 * then decrypting a string. Steps 3 and 4 share a file, because step 4 reads the example.png that
 * step 3 writes. Step 5 hands the same PdfDictionary and file id to the writing handler and then
 * to each reading handler. Results go only to standard output and to example.png in the working
 * directory.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.wellarel.css.CssParser;
import org.wellarel.css.StyleRule;
import org.wellarel.font.CssFontMetrics;
import org.wellarel.html.doc.DocumentContext;
import org.wellarel.html.doc.IdSelector;
import org.wellarel.html.doc.view.LineBox;
import org.wellarel.html.doc.view.PngImage;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.npdf.parser.CryptFilterPair;
import org.wellarel.pd4ml.npdf.parser.StandardSecurityHandler;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * Tries each part of the library once: CSS, fonts, line layout, PNG reading and PDF encryption.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // 1. Parse a style sheet.
        CssParser parser = new CssParser();
        String css = "p.note { color: #336; text-align: justify }\n@media print { p { display: none } }\nh1 { width: 10qq }";
        for (Object rule : parser.parseReader(new StringReader(css)).getRules()) {
            StyleRule style = (StyleRule) rule;
            // Only the first selector of each rule is printed, even when a rule lists several.
            System.out.println("rule " + style.selectors[0] + " " + style.declarations);
        }
        // The loop also accepts a null iterator from getErrors, and then prints nothing.
        for (Iterator it = parser.getErrors(); it != null && it.hasNext();) {
            System.out.println("error " + it.next());
        }

        // 2. Measure and break a text with the built-in Times metrics.
        CssFontMetrics times = new CssFontMetrics(new String[] { "serif" }, Font.PLAIN, 12, true);
        String text = "The quick brown fox jumps over the lazy dog";
        System.out.println("width at 12pt: " + times.measureWidth(text));
        // The result is printed between quotes so that any trailing space in the piece stays
        // visible.
        System.out.println("first 100 px: '" + times.breakText(text, 100) + "'");

        // 3. Lay out a paragraph line by line on the PDF device, drawing into an image.
        BufferedImage image = new BufferedImage(240, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        // A new TYPE_INT_RGB image starts out black, so it is filled white before any text is
        // drawn.
        g.fillRect(0, 0, 240, 80);
        CssFontMetrics sans = new CssFontMetrics(new String[] { "DejaVu Sans" }, Font.PLAIN, 16, "DejaVu Sans", true, false, text);
        Map<String, String> props = new HashMap<>();
        props.put("color", "#336");
        // With a null parent, getProperty lookups stop at this map, so the span sees only "color"
        // and the defaults.
        IdSelector span = new IdSelector(null, text, sans, props, new LayoutContext());
        DocumentContext block = new DocumentContext(Map.of("text-align", "justify"));
        PD4Device device = new PD4Device(g, 80);
        int y = 0;
        // The loop ends only once the position returned by addInline reaches the text length, and
        // each pass builds a fresh line box.
        for (int pos = 0; pos < text.length();) {
            LineBox line = new LineBox(block, null, 0, 0, 240, false);
            // The last argument is false only for the first line.
            int next = line.addInline(pos, span, false, pos > 0);
            // The last line is not spread.
            line.setJustified(next >= text.length());
            // The clip rectangle covers the whole 240 by 80 image.
            line.paintLine(0, y, new Rectangle(0, 0, 240, 80), device);
            y += line.getWidth();
            pos = next;
        }
        File png = new File("example.png");
        ImageIO.write(image, "png", png);
        System.out.println("wrote " + png + " (" + y + " px of text)");

        // 4. Read the PNG back for embedding in a PDF.
        PngImage read = new PngImage(Files.readAllBytes(png.toPath()), png.getName(), true);
        // ISO-8859-1 maps every byte to exactly one char, so the dictionary bytes print unchanged.
        System.out.print(new String(read.getDictionary(), "ISO-8859-1"));
        System.out.println();

        // 5. Encrypt a string for a new document, then open the document with either password.
        byte[] fileId = "example-file-id".getBytes("ISO-8859-1");
        PdfDictionary encrypt = new PdfDictionary();
        StandardSecurityHandler writer = new StandardSecurityHandler(encrypt, fileId, "secret", -4, 2, 128);
        // The readers call createObjectFilters with the same (1, 0) arguments as here.
        byte[] encrypted = writer.createObjectFilters(1, 0).decryptString("Hello, PDF".getBytes("ISO-8859-1"));
        System.out.println("Encrypt " + encrypt);
        // Each password gets a fresh handler built over the shared dictionary and file id.
        for (String password : new String[] { "secret", "" }) {
            CryptFilterPair filters = new StandardSecurityHandler(encrypt, fileId, password).createObjectFilters(1, 0);
            System.out.println("opened with '" + password + "': " + new String(filters.decryptString(encrypted), "ISO-8859-1"));
        }
    }
}
