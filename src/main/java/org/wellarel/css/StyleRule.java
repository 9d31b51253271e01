package org.wellarel.css;

/**
 * A rule set: its selectors and their declarations.
 */
public class StyleRule extends StyleSheet {
    public final Selector[] selectors;

    public StyleRule(Selector[] selectors) {
        this.selectors = selectors;
    }
}
