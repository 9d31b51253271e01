/*
 * Wraps a declared value so that the !important flag travels with it, and toString appends the
 * marker.
 */
package org.wellarel.css;

/**
 * A value marked !important.
 */
public class ImportantValue extends CssValue {
    public final CssValue value;

    public ImportantValue(CssValue value) {
        this.value = value;
    }

    public String toString() {
        return value + " !important";
    }
}
