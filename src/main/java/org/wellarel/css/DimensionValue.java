package org.wellarel.css;

/**
 * A number with a unit, such as 12px or 50%.
 */
public class DimensionValue extends CssValue {
    public final double value;
    public final String unit;

    public DimensionValue(double value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public String toString() {
        return (value == (long) value ? Long.toString((long) value) : Double.toString(value)) + unit;
    }
}
