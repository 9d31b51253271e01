package org.wellarel.css;

/**
 * left + right: right comes directly after its sibling left.
 */
public class AdjacentSiblingSelector extends Selector {
    public final Selector left;
    public final Selector right;

    public AdjacentSiblingSelector(Selector left, Selector right) {
        this.left = left;
        this.right = right;
    }

    public String toString() {
        return left + " + " + right;
    }
}
