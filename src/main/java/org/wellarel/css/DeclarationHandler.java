package org.wellarel.css;

/**
 * Receives the declarations of a block.
 */
public interface DeclarationHandler {
    void addDeclaration(String property, Object value);
}
