package org.wellarel.html.doc;

import java.util.Map;

/**
 * Plain stand-in for an inline box painted on its baseline, which lies padding-bottom above its
 * bottom.
 */
public class ChildSelector extends Box {
    public ChildSelector(Map properties) {
        super(properties);
    }

    public int getBaseline() {
        return getHeight() - IdSelector.px(getProperty("padding-bottom", null));
    }
}
