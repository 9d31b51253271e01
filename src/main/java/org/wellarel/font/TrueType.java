package org.wellarel.font;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/**
 * One TrueType face, read with fontbox.
 */
public class TrueType {
    private final TrueTypeFont font;
    private final CmapLookup cmap;

    public TrueType(File file) throws IOException {
        font = new TTFParser().parse(new RandomAccessReadBufferedFile(file));
        cmap = font.getUnicodeCmapLookup(false);
    }

    /**
     * The advance width of text in 1/1000 em.
     */
    public double getWidth(String text) {
        try {
            double units = 0;
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
                units += font.getAdvanceWidth(cmap.getGlyphId(text.codePointAt(i)));
            }
            return units * 1000 / font.getUnitsPerEm();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A decorative (symbol) face has only a Windows symbol cmap.
     */
    public boolean isDecoFont() {
        try {
            for (CmapSubtable table : font.getCmap().getCmaps()) {
                if (table.getPlatformId() != CmapTable.PLATFORM_WINDOWS
                        || table.getPlatformEncodingId() != CmapTable.ENCODING_WIN_SYMBOL) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Takes each char as a glyph id of this face and gives the text those glyphs show; glyphs that
     * no character maps to are dropped.
     */
    public String decodeUTF32(String glyphs) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < glyphs.length(); i++) {
            List<Integer> codes = cmap.getCharCodes(glyphs.charAt(i));
            if (codes != null && !codes.isEmpty()) {
                text.appendCodePoint(codes.get(0));
            }
        }
        return text.toString();
    }
}
