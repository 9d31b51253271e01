package org.wellarel.css;

/**
 * left > right: right is a child of left.
 */
public class ChildSelector extends Selector {
    public final Selector left;
    public final Selector right;

    public ChildSelector(Selector left, Selector right) {
        this.left = left;
        this.right = right;
    }

    public String toString() {
        return left + " > " + right;
    }
}
