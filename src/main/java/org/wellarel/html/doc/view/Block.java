package org.wellarel.html.doc.view;

/**
 * The base of the views that lay out and paint a part of a page.
 */
public abstract class Block {
    /**
     * The containing view, or null.
     */
    protected Block parent;
}
