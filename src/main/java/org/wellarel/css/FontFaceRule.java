package org.wellarel.css;

/**
 * An @font-face rule.
 */
public class FontFaceRule extends StyleSheet {
}
