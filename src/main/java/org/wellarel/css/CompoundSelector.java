package org.wellarel.css;

/**
 * Simple selectors joined without a combinator, as in a.b#c.
 */
public class CompoundSelector extends Selector {
    public final Selector left;
    public final Selector right;

    public CompoundSelector(Selector left, Selector right) {
        this.left = left;
        this.right = right;
    }

    public String toString() {
        return left + "" + right;
    }
}
