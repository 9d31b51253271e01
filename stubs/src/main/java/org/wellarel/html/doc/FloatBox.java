package org.wellarel.html.doc;

import java.util.Map;

/**
 * Plain stand-in for a floated box carried in a line.
 */
public class FloatBox extends Box {
    public FloatBox(Map properties) {
        super(properties);
    }
}
