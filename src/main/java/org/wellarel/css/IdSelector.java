/*
 * An id selector keeps the bare id, and toString adds the '#' back.
 */
package org.wellarel.css;

public class IdSelector extends Selector {
    public final String id;

    public IdSelector(String id) {
        this.id = id;
    }

    public String toString() {
        return "#" + id;
    }
}
