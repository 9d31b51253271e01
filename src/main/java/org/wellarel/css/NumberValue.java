package org.wellarel.css;

/**
 * A number without a unit: an Integer, or a Double when written with a '.'.
 */
public class NumberValue extends CssValue {
    public final Number value;

    public NumberValue(Number value) {
        this.value = value;
    }

    public String toString() {
        return value.toString();
    }
}
