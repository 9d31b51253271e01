package org.wellarel.html.doc;

import java.util.Map;

/**
 * Plain stand-in for an inline-block box: its baseline lies padding-bottom above its bottom.
 */
public class BlockBox extends ElementBox {
    public BlockBox(Map properties) {
        super(properties);
    }

    public int getBaseline() {
        return getHeight() - IdSelector.px(getProperty("padding-bottom", null));
    }

    public boolean isBottomAligned() {
        return "bottom".equalsIgnoreCase(getProperty("vertical-align", "baseline"));
    }

    public boolean isBaselineAligned() {
        return "baseline".equalsIgnoreCase(getProperty("vertical-align", "baseline"));
    }
}
