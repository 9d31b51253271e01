package org.wellarel.css;

/**
 * A pseudo-class; nth holds the {A, B} of an An+B argument, or null.
 */
public class PseudoClassSelector extends Selector {
    public final String name;
    public final Integer[] nth;

    public PseudoClassSelector(String name, Integer[] nth) {
        this.name = name;
        this.nth = nth;
    }

    public String toString() {
        return ":" + name + (nth == null ? "" : "(" + nth[0] + "n" + (nth[1] < 0 ? "" : "+") + nth[1] + ")");
    }
}
