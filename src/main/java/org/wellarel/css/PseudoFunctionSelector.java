/*
 * Holds a functional pseudo-class together with its argument selectors and prints them back as
 * CSS.
 */
package org.wellarel.css;

/**
 * :not(...) or :matches(...) with its selector list.
 */
public class PseudoFunctionSelector extends Selector {
    public final String name;
    public final Selector[] args;

    public PseudoFunctionSelector(String name, Selector[] args) {
        this.name = name;
        this.args = args;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder(":" + name + "(");
        // Arguments are joined with ", " in their order. An empty array prints as name().
        for (int i = 0; i < args.length; i++) {
            buf.append(i == 0 ? "" : ", ").append(args[i]);
        }
        return buf.append(')').toString();
    }
}
