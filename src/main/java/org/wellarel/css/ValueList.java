/*
 * Holds a list of values with its single separator and prints it back as CSS.
 */
package org.wellarel.css;

/**
 * Values separated by ' ', ',' or '/'.
 */
public class ValueList extends CssValue {
    public final char separator;
    public final CssValue[] elements;

    public ValueList(char separator, CssValue[] elements) {
        this.separator = separator;
        this.elements = elements;
    }

    /**
     * FunctionValue also uses this. The separator goes only between items, so an empty array gives
     * "".
     */
    static String join(String separator, CssValue[] values) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            buf.append(i == 0 ? "" : separator).append(values[i]);
        }
        return buf.toString();
    }

    public String toString() {
        // Only a comma gets a following space. For example, '/' joining 1px and 2px gives
        // "1px/2px", and ',' gives "1px, 2px".
        return join(separator == ',' ? ", " : String.valueOf(separator), elements);
    }
}
