package org.wellarel.pd4ml.npdf.parser;

/**
 * A missing or wrong password.
 */
public class PdfPasswordException extends Exception {
	public PdfPasswordException(String message) {
		super(message);
	}
}
