/*
 * An integer PDF number; PdfDictionary.getInt reads it through intValue and gives 0 for any other
 * kind.
 */
package org.wellarel.pd4ml.npdf.parser.obj;

public class PdfNumber extends PdfObject {
	private final int value;

	public PdfNumber(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	public int getType() {
		return NUMBER;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
