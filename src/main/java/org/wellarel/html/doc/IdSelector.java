/*
 * Wraps one span of text with its font metrics and CSS properties, and cuts that text into Run
 * objects that callers take one at a time. Every property read goes through getProperty, which
 * falls back to the parent span for inherited properties. The Run accessors derive colour,
 * decoration, shifts and widths from those reads and from the shared metrics. createRun takes a
 * position into the span's text and returns a run whose end position is where the next call should
 * start.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.text.BreakIterator;
import java.util.Map;

import org.wellarel.css.ColorValue;
import org.wellarel.css.CssParser;
import org.wellarel.css.CssValue;
import org.wellarel.font.CssFontMetrics;
import org.wellarel.font.IDirectFontPainter;
import org.wellarel.html.util.LayoutContext;

/**
 * A styled span of text: its text, font, CSS properties and attributes, and the span it lies in.
 */
public class IdSelector {
    /**
     * Null for a top-level span, where inherited lookups stop.
     */
    private final IdSelector parent;
    private final String text;
    private final CssFontMetrics metrics;
    /**
     * Values can be of any type and are read back through toString.
     */
    private final Map properties;
    /**
     * This is only handed back through Run.getSettings.
     */
    private final LayoutContext settings;

    public IdSelector(IdSelector parent, String text, CssFontMetrics metrics, Map properties, LayoutContext settings) {
        this.parent = parent;
        this.text = text;
        this.metrics = metrics;
        this.properties = properties;
        this.settings = settings;
    }

    /**
     * Whether a line may break between the two characters.
     */
    public static boolean isBreakAllowed(char before, char after) {
        // A fresh line iterator checks whether index 1, between the two chars, is a boundary. For
        // example, "ab" gives false, while a space followed by 'b' gives true.
        BreakIterator lines = BreakIterator.getLineInstance();
        lines.setText(new String(new char[] { before, after }));
        return lines.isBoundary(1);
    }

    /**
     * A length in px: the number a value starts with, 0 when there is none.
     */
    static int px(String value) {
        try {
            // Strips one trailing run of letters or '%' and truncates toward zero. For example,
            // "12.7px" gives 12 and "-3em" gives -3. "auto" strips to "", which fails to parse and
            // gives 0.
            return value == null ? 0 : (int) Double.parseDouble(value.trim().replaceFirst("[a-zA-Z%]+$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A colour written #rgb, #rrggbb or as a basic colour name; null for anything else.
     */
    static Color color(String value) {
        if (value == null) {
            return null;
        }
        // The CSS parser is tried first so that hex forms come back as a ColorValue.
        CssValue parsed = new CssParser().parseValueString(value);
        if (parsed instanceof ColorValue) {
            // Color(int) uses only the low 24 bits and is opaque.
            return new Color(((ColorValue) parsed).rgb);
        }
        try {
            // Names are matched against Color's public static fields after lowercasing. For
            // example, "Red" finds Color.red, while a name with no such field throws and gives
            // null.
            return (Color) Color.class.getField(value.trim().toLowerCase()).get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The span's own value comes first. With inherit set, a missing value is looked up through
     * every ancestor, and dflt is used only after the chain runs out. An empty string counts as
     * present.
     */
    public String getProperty(String name, String dflt, boolean inherit) {
        Object value = properties.get(name);
        if (value == null && inherit && parent != null) {
            return parent.getProperty(name, dflt, true);
        }
        return value == null ? dflt : value.toString();
    }

    public IdSelector getParent() {
        return parent;
    }

    public boolean isRtl() {
        // "direction" inherits, and "RTL" in any case matches.
        return "rtl".equalsIgnoreCase(getProperty("direction", "ltr", true));
    }

    public int getTextIndent() {
        // text-indent inherits. left and top, read below, use only the span's own value.
        return px(getProperty("text-indent", null, true));
    }

    public int getDeltaX() {
        return px(getProperty("left", null, false));
    }

    public int getDeltaY() {
        return px(getProperty("top", null, false));
    }

    public String getHref() {
        return getProperty("href", null, true);
    }

    public String getTitle() {
        return getProperty("title", null, true);
    }

    public String getName() {
        return getProperty("name", null, false);
    }

    public String getAnchor() {
        return getProperty("id", null, false);
    }

    public String getChapter() {
        return getProperty("chapter", null, false);
    }

    /**
     * Makes the run that starts at pos: up to a line break in preformatted text, all the rest with
     * noWrap, else as much as fits maxWidth.
     */
    public Run createRun(int pos, int maxWidth, boolean inlineFlow, boolean noWrap, boolean unused, boolean removeSpace) {
        // start may move past one space, but pos is kept for the empty-run case below.
        int start = pos;
        if (removeSpace && start < text.length() && text.charAt(start) == ' ') {
            start++;
        }
        String rest = text.substring(start);
        // white-space inherits, so a "pre" set on any ancestor applies here.
        boolean preformatted = "pre".equalsIgnoreCase(getProperty("white-space", "normal", true));
        if (preformatted) {
            int newline = rest.indexOf('\n');
            if (newline >= 0) {
                // The newline itself is consumed but not shown. For example, with rest "ab\ncd" at
                // start 0, the run text is "ab" and the end is 3.
                return new Run(rest.substring(0, newline), start + newline + 1, true, false, preformatted);
            }
            // Without a newline, the run takes the rest of the text and has no break.
            return new Run(rest, text.length(), false, false, preformatted);
        }
        String piece = noWrap ? rest : metrics.breakText(rest, maxWidth);
        int end = start + piece.length();
        // Only a run at the line's start may cut a word or overflow; any other ends the line before it.
        if (!inlineFlow && !noWrap && ((end < text.length() && !isBreakAllowed(text.charAt(end - 1), text.charAt(end)))
                || metrics.stringWidth(piece) > maxWidth)) {
            // This ends at pos rather than start, so any space skipped above is left for the next
            // line to handle. The caller sees isEmpty and an unchanged position.
            return new Run("", pos, false, false, false);
        }
        // A space at a break is consumed but not shown.
        boolean pendingSpace = end < text.length() && piece.endsWith(" ");
        // The pending space is dropped only when more text follows. For example, "ab cd" broken
        // after "ab " gives the text "ab", end 3 and pendingSpace true, while a final trailing
        // space stays in the text.
        return new Run(pendingSpace ? piece.substring(0, piece.length() - 1) : piece, end, false, pendingSpace, false);
    }

    /**
     * A piece of the span's text that lies on one line.
     */
    public class Run {
        private final String text;
        /**
         * The index in the span's text where the next createRun should start.
         */
        private final int endPosition;
        private final boolean lineBreak;
        private final boolean pendingSpace;
        private final boolean preformatted;

        Run(String text, int endPosition, boolean lineBreak, boolean pendingSpace, boolean preformatted) {
            this.text = text;
            this.endPosition = endPosition;
            this.lineBreak = lineBreak;
            this.pendingSpace = pendingSpace;
            this.preformatted = preformatted;
        }

        public String getText() {
            return text;
        }

        public int getEndPosition() {
            return endPosition;
        }

        public boolean isEmpty() {
            return text.isEmpty();
        }

        public boolean hasBreak() {
            return lineBreak;
        }

        /**
         * Only collapsible white space, which may be dropped at a line start.
         */
        public boolean canWrap() {
            // Preformatted runs never count, even when they hold only spaces.
            return !preformatted && text.trim().isEmpty();
        }

        public int getWidth() {
            return metrics.stringWidth(text);
        }

        public int getHeight() {
            // Ascent plus descent, with no leading added.
            return metrics.getAscent() + metrics.getDescent();
        }

        public int getAscent() {
            return metrics.getAscent();
        }

        /**
         * Down for vertical-align sub, up for super.
         */
        public int getVerticalShift() {
            String align = getProperty("vertical-align", "baseline", false);
            // A third of the font size, truncated: a 16pt font shifts by 5. vertical-align is not
            // inherited.
            int shift = (int) (metrics.getFontSize() / 3);
            return "sub".equalsIgnoreCase(align) ? shift : "super".equalsIgnoreCase(align) ? -shift : 0;
        }

        public int getSpaceWidth() {
            return metrics.charWidth(' ');
        }

        public int getStringWidth(String s) {
            return metrics.stringWidth(s);
        }

        public int getSpaceCount() {
            int count = 0;
            // Only ' ' characters are counted, not tabs or other white space.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    count++;
                }
            }
            return count;
        }

        public int getTrailingSpaceWidth() {
            int end = text.length();
            while (end > 0 && text.charAt(end - 1) == ' ') {
                end--;
            }
            // The trailing spaces are counted and multiplied by one space width rather than
            // measured as a string. For example, "ab  " gives twice the width of ' '.
            return (text.length() - end) * getSpaceWidth();
        }

        public boolean hasPendingSpace() {
            return pendingSpace;
        }

        public int getPendingSpaceWidth() {
            return pendingSpace ? getSpaceWidth() : 0;
        }

        /**
         * Runs of a span floated right stay at the line's end.
         */
        public boolean isTrailing() {
            // float is not inherited. A missing value is null, and equalsIgnoreCase(null) is
            // false.
            return "right".equalsIgnoreCase(getProperty("float", null, false));
        }

        public boolean isPreformatted() {
            return preformatted;
        }

        /**
         * Bits: 1 underline, 2 line-through, 4 overline.
         */
        public int getDecoration() {
            String decoration = getProperty("text-decoration", "none", true).toLowerCase();
            // Substring checks let values combine. For example, "underline overline" gives 1 | 4 =
            // 5.
            return (decoration.contains("underline") ? 1 : 0) | (decoration.contains("line-through") ? 2 : 0)
                    | (decoration.contains("overline") ? 4 : 0);
        }

        public Color getColor() {
            // color inherits, and a missing or unreadable colour falls back to black.
            Color color = color(getProperty("color", null, true));
            return color == null ? Color.BLACK : color;
        }

        public Color getBackground() {
            // background-color is not inherited, so this is null unless the span sets it itself.
            return color(getProperty("background-color", null, false));
        }

        public LayoutContext getSettings() {
            return settings;
        }

        public IDirectFontPainter getFontPainter() {
            // The span's metrics object is itself returned as the painter interface.
            return metrics;
        }

        public Font getFont() {
            return metrics.getFont();
        }

        public IdSelector getSelector() {
            // Gives the span that this run was cut from.
            return IdSelector.this;
        }
    }
}
