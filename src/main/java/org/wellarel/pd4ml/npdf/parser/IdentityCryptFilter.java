package org.wellarel.pd4ml.npdf.parser;

/**
 * The Identity filter: data is not encrypted.
 */
public class IdentityCryptFilter extends CryptFilter {
	public CryptFilter initKeyState() {
		return this;
	}

	public byte[] decryptWithFlag(byte[] data, boolean padded) {
		return data;
	}
}
