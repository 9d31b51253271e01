/*
 * A class selector keeps the bare name, and toString adds the '.' back.
 */
package org.wellarel.css;

public class ClassSelector extends Selector {
    public final String name;

    public ClassSelector(String name) {
        this.name = name;
    }

    public String toString() {
        return "." + name;
    }
}
