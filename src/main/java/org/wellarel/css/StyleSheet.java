package org.wellarel.css;

import java.util.LinkedHashMap;

/**
 * Declarations in the order they were given; a later one replaces an earlier one of the same
 * property.
 */
public class StyleSheet implements DeclarationHandler {
    public final LinkedHashMap declarations = new LinkedHashMap();

    public void addDeclaration(String property, Object value) {
        declarations.remove(property);
        declarations.put(property, value);
    }
}
