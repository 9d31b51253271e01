/*
 * A pseudo-element selector keeps the bare name, and toString writes it back with two colons.
 */
package org.wellarel.css;

public class PseudoElementSelector extends Selector {
    public final String name;

    public PseudoElementSelector(String name) {
        this.name = name;
    }

    public String toString() {
        return "::" + name;
    }
}
