/*
 * Holds one parsed attribute selector and can print it back as CSS text.
 */
package org.wellarel.css;

/**
 * [attr], [attr=value], [attr~=value] and the like; op is "" and value null for a bare [attr].
 */
public class AttributeSelector extends Selector {
    public final String prefix;
    public final String nsURI;
    public final String localName;
    public final String op;
    public final CssValue value;

    public AttributeSelector(String prefix, String nsURI, String localName, String op, CssValue value) {
        this.prefix = prefix;
        this.nsURI = nsURI;
        this.localName = localName;
        this.op = op;
        this.value = value;
    }

    public String toString() {
        // A StringValue prints bare, so it is put back in double quotes here. A null value adds
        // nothing, so a bare [lang] prints with its empty op.
        String text = value instanceof StringValue ? "\"" + value + "\"" : value == null ? "" : value.toString();
        // Only the prefix is printed, joined with '|'. nsURI never appears in the output.
        return "[" + (prefix == null ? "" : prefix + "|") + localName + op + text + "]";
    }
}
