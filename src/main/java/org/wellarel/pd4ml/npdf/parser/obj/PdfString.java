/*
 * Holds a PDF string's raw bytes and prints them in the form they were read: one ISO-8859-1 char
 * per byte inside parentheses, or two hex digits per byte inside angle brackets.
 */
package org.wellarel.pd4ml.npdf.parser.obj;

/**
 * A string's bytes; hex tells whether it is written as <...> rather than (...).
 */
public class PdfString extends PdfObject {
	private final byte[] bytes;
	private final boolean hex;

	public PdfString(byte[] bytes, boolean hex) {
		this.bytes = bytes;
		this.hex = hex;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getType() {
		return STRING;
	}

	public String toString() {
		if (!hex) {
			return "(" + new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1) + ")";
		}
		StringBuilder buf = new StringBuilder("<");
		for (byte b : bytes) {
			// Masking with 0xff prints a byte of -1 as ff, not as a sign-extended value.
			buf.append(String.format("%02x", b & 0xff));
		}
		return buf.append('>').toString();
	}
}
