package org.wellarel.html.doc.view;

/**
 * Plain stand-in for what is left of an element's painting when it is split across pages.
 */
public class ImageSource {
}
