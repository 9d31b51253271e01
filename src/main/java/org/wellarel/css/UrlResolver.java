package org.wellarel.css;

/**
 * Turns the text of a url(...) into a value.
 */
public interface UrlResolver {
    CssValue resolve(String url);
}
