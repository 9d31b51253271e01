package org.wellarel.html.doc;

import java.util.Map;

/**
 * Plain stand-in for an inline box that sits wholly above the baseline.
 */
public class AdjacentSiblingSelector extends Box {
    public AdjacentSiblingSelector(Map properties) {
        super(properties);
    }
}
