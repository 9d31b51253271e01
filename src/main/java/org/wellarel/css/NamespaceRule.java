package org.wellarel.css;

/**
 * An @namespace rule; prefix is null for the default namespace.
 */
public class NamespaceRule {
    public final String prefix;
    public final String uri;

    public NamespaceRule(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }
}
