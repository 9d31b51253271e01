/*
 * Keeps the text given between url( and ), and toString writes it back without quotes.
 */
package org.wellarel.css;

/**
 * A url(...) value.
 */
public class UrlValue extends CssValue {
    private final String url;

    public UrlValue(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String toString() {
        return "url(" + url + ")";
    }
}
