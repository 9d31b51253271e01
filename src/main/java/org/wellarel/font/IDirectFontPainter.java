package org.wellarel.font;

import java.awt.Font;

/**
 * What a painter needs of a run's font: the embedded face (or null), the styles to synthesize,
 * the AWT font and the size.
 */
public interface IDirectFontPainter {
    TrueType getEmbeddedFont();

    boolean isBold();

    boolean isItalic();

    Font getFont();

    float getSize();
}
