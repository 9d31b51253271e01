package org.wellarel.html.util;

/**
 * The settings of one rendering pass.
 */
public class LayoutContext {
    public boolean pdfGeneration;
    /** The pass that paints footnotes. */
    public boolean footnoteGeneration;
    /** The pass that paints page headers and footers. */
    public boolean headerfooterGeneration;
    public boolean rtfGeneration;
    public boolean enableTableBreaks;
    public boolean generateTooltips;
    public boolean disableHyperlinks;
    public boolean generateBookmarksFromAnchors;
    public boolean bookmarkStructure;
    /** The base URL of the document, for links. */
    public String base;

    public boolean isPdfGeneration() {
        return pdfGeneration;
    }

    public boolean isFootnoteGeneration() {
        return footnoteGeneration;
    }

    public boolean isHeaderfooterGeneration() {
        return headerfooterGeneration;
    }

    public boolean isRtfGeneration() {
        return rtfGeneration;
    }

    public boolean isEnableTableBreaks() {
        return enableTableBreaks;
    }

    public boolean isGenerateTooltips() {
        return generateTooltips;
    }

    public boolean isDisableHyperlinks() {
        return disableHyperlinks;
    }

    public boolean isGenerateBookmarksFromAnchors() {
        return generateBookmarksFromAnchors;
    }

    public boolean hasBookmarkStructure() {
        return bookmarkStructure;
    }

    public String getBase() {
        return base;
    }
}
