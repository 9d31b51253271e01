package org.wellarel.html.doc;

import java.text.BreakIterator;

/**
 * A styled span of text.
 */
public class IdSelector {

    /**
     * Whether a line may break between the two characters.
     */
    public static boolean isBreakAllowed(char before, char after) {
        BreakIterator lines = BreakIterator.getLineInstance();
        lines.setText(new String(new char[] { before, after }));
        return lines.isBoundary(1);
    }
}
