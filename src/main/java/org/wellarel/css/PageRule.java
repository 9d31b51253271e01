package org.wellarel.css;

/**
 * An @page rule; pseudoPage is the lowercased name after ':' (such as "first"), or null.
 */
public class PageRule extends StyleSheet {
    public final String pseudoPage;

    public PageRule(String pseudoPage) {
        this.pseudoPage = pseudoPage;
    }
}
