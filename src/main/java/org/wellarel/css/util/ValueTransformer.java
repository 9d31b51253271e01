package org.wellarel.css.util;

import org.wellarel.css.CssValue;

/**
 * Handed in by the parser's caller to change each declaration's value: null drops the
 * declaration, and a HashMap keyed by property name expands a shorthand.
 */
public interface ValueTransformer {
    Object transform(String property, CssValue value);

    Object transformImportant(String property, CssValue value);
}
