package org.wellarel.css;

/**
 * A parsed selector; toString gives its CSS text.
 */
public abstract class Selector {
}
