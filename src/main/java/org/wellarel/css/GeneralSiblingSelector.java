package org.wellarel.css;

/**
 * left ~ right: right comes after its sibling left.
 */
public class GeneralSiblingSelector extends Selector {
    public final Selector left;
    public final Selector right;

    public GeneralSiblingSelector(Selector left, Selector right) {
        this.left = left;
        this.right = right;
    }

    public String toString() {
        return left + " ~ " + right;
    }
}
