/*
 * A PDF name; toString writes it back with its leading slash, as in /Type.
 */
package org.wellarel.pd4ml.npdf.parser.obj;

public class PdfName extends PdfObject {
	private final String name;

	public PdfName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return NAME;
	}

	public String toString() {
		return "/" + name;
	}
}
