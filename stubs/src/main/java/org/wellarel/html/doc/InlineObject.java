package org.wellarel.html.doc;

import java.util.Map;

/**
 * Plain stand-in for an inline replaced object (form control, embedded object).
 */
public class InlineObject extends Box {
    public InlineObject(Map properties) {
        super(properties);
    }
}
