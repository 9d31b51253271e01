/*
 * The * selector carries no data, so it always prints as *.
 */
package org.wellarel.css;

public class UniversalSelector extends Selector {
    public String toString() {
        return "*";
    }
}
