package org.wellarel.font;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/**
 * The installed TrueType faces, found in the usual font folders at first use and keyed by their
 * lowercased full name.
 */
public final class FontRegistry {
    private static final String HOME = System.getProperty("user.home");
    private static final String[] FONT_FOLDERS = { System.getProperty("java.home") + "/lib/fonts", "/usr/share/fonts",
            "/usr/local/share/fonts", HOME + "/.fonts", "C:/Windows/Fonts", "/Library/Fonts", "/System/Library/Fonts",
            HOME + "/Library/Fonts" };

    private static Map<String, Face> faces;
    private static final Map<String, TrueType> trueTypes = new HashMap<>();

    private static final class Face {
        final File file;
        final Font font;
        final int style;

        Face(File file, Font font, int style) {
            this.file = file;
            this.font = font;
            this.style = style;
        }
    }

    private FontRegistry() {
    }

    private static synchronized Map<String, Face> faces() {
        if (faces == null) {
            faces = new LinkedHashMap<>();
            for (String folder : FONT_FOLDERS) {
                register(new File(folder));
            }
        }
        return faces;
    }

    private static void register(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                register(file);
            } else if (file.getName().toLowerCase().endsWith(".ttf")) {
                try (RandomAccessReadBufferedFile in = new RandomAccessReadBufferedFile(file)) {
                    Font font = Font.createFont(Font.TRUETYPE_FONT, file);
                    Integer macStyle = new TTFParser().parseTableHeaders(in).getHeaderMacStyle();
                    int style = macStyle == null ? Font.PLAIN : macStyle & (Font.BOLD | Font.ITALIC);
                    faces.putIfAbsent(font.getName().toLowerCase(), new Face(file, font, style));
                } catch (Exception e) {
                    // not a readable TrueType face: left out
                }
            }
        }
    }

    /**
     * Maps a generic or well-known name to the family the built-in tables stand for, and an
     * installed family to itself; null for anything else.
     */
    public static String resolveFamily(String name) {
        String lc = name.toLowerCase();
        if (lc.equals("serif") || lc.startsWith("times") || lc.startsWith("tms")) {
            return "Times New Roman";
        }
        if (lc.equals("sans-serif") || lc.equals("sansserif") || lc.startsWith("helv") || lc.equals("arial")) {
            return "Helvetica";
        }
        if (lc.equals("monospace") || lc.startsWith("courier")) {
            return "Courier New";
        }
        for (Face face : faces().values()) {
            if (face.font.getFamily().equalsIgnoreCase(name)) {
                return face.font.getFamily();
            }
        }
        return null;
    }

    /**
     * The first installed face of one of the families in names whose own style is style, at size;
     * null when there is none.
     */
    public static Font findFont(String family, String[] names, int style, int size, boolean bold, boolean italic) {
        for (Face face : faces().values()) {
            for (String name : names) {
                if (name != null && face.style == style && face.font.getFamily().equalsIgnoreCase(name)) {
                    return face.font.deriveFont((float) size);
                }
            }
        }
        return null;
    }

    /**
     * The face registered under a lowercased full name, or null.
     */
    public static synchronized TrueType getTrueType(String fullName) {
        Face face = faces().get(fullName);
        if (face == null) {
            return null;
        }
        TrueType trueType = trueTypes.get(fullName);
        if (trueType == null) {
            try {
                trueType = new TrueType(face.file);
            } catch (IOException e) {
                return null;
            }
            trueTypes.put(fullName, trueType);
        }
        return trueType;
    }
}
