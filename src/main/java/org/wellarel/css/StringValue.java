package org.wellarel.css;

/**
 * A quoted string; toString gives the bare string.
 */
public class StringValue extends CssValue {
    public final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
