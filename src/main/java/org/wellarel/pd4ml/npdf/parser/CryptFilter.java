package org.wellarel.pd4ml.npdf.parser;

/**
 * Decrypts the strings or streams of one object.
 */
public abstract class CryptFilter {
	/**
	 * Restarts the filter at the beginning of its data.
	 */
	public abstract CryptFilter initKeyState();

	/**
	 * @param padded true when the data ends with block-cipher padding to be removed
	 */
	public abstract byte[] decryptWithFlag(byte[] data, boolean padded);
}
