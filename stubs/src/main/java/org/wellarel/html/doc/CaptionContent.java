package org.wellarel.html.doc;

import java.util.Map;

/**
 * Plain stand-in for the caption of a footnote area.
 */
public class CaptionContent extends Content {
    public CaptionContent(Map properties) {
        super(properties);
    }
}
