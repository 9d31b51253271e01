package org.wellarel.css;

/**
 * A function call such as rgb(1, 2, 3), with its lowercased name.
 */
public class FunctionValue extends CssValue {
    public final String name;
    public final CssValue[] args;

    public FunctionValue(String name, CssValue[] args) {
        this.name = name;
        this.args = args;
    }

    public String toString() {
        return name + "(" + ValueList.join(", ", args) + ")";
    }
}
