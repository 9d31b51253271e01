package org.wellarel.pd4ml.npdf.parser;

/**
 * An encryption dictionary that can't be used.
 */
public class PdfEncryptionException extends Exception {
	public PdfEncryptionException(String message) {
		super(message);
	}
}
