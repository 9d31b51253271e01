package org.wellarel.html.doc;

import org.wellarel.html.doc.view.FloatManager;

/**
 * Plain stand-in for the converter's block document: it reports the room that floats take at
 * the left and right of a y, asking the float manager it is given.
 */
public class BlockDocument {
    private FloatManager floats;

    public void setFloats(FloatManager floats) {
        this.floats = floats;
    }

    public int getLeftOffset(int y) {
        return floats == null ? 0 : floats.getLeftClearance(y);
    }

    public int getRightOffset(int y) {
        return floats == null ? 0 : floats.getRightClearance(y);
    }
}
