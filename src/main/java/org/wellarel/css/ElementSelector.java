package org.wellarel.css;

/**
 * A type selector, with its namespace prefix and the URI that prefix stands for (both may be null).
 */
public class ElementSelector extends Selector {
    public final String prefix;
    public final String nsURI;
    public final String localName;

    public ElementSelector(String prefix, String nsURI, String localName) {
        this.prefix = prefix;
        this.nsURI = nsURI;
        this.localName = localName;
    }

    public String toString() {
        return (prefix == null ? "" : prefix + "|") + localName;
    }
}
