/*
 * A PDF boolean; the private constructor makes TRUE and FALSE the only instances, so they can be
 * compared by identity.
 */
package org.wellarel.pd4ml.npdf.parser.obj;

public class PdfBoolean extends PdfObject {
	public static final PdfBoolean TRUE = new PdfBoolean(true);
	public static final PdfBoolean FALSE = new PdfBoolean(false);

	private final boolean value;

	private PdfBoolean(boolean value) {
		this.value = value;
	}

	public int getType() {
		return BOOLEAN;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
