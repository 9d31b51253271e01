package org.wellarel.css;

/**
 * left right: right inside left at any depth.
 */
public class DescendantSelector extends Selector {
    public final Selector left;
    public final Selector right;

    public DescendantSelector(Selector left, Selector right) {
        this.left = left;
        this.right = right;
    }

    public String toString() {
        return left + " " + right;
    }
}
