/*
 * Decrypts AES-CBC data whose first 16 bytes are the initialization vector, using the key given at
 * construction. No state is kept between calls, so initKeyState returns the same instance.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode (AESV2): the first 16 bytes of the data are the initialization vector.
 */
public class AesCryptFilter extends CryptFilter {
	private final byte[] key;

	public AesCryptFilter(byte[] key) {
		this.key = key;
	}

	public CryptFilter initKeyState() {
		return this;
	}

	public byte[] decryptWithFlag(byte[] data, boolean padded) {
		// Input shorter than one IV returns an empty array instead of failing.
		if (data.length < 16) {
			return new byte[0];
		}
		try {
			// Without padding, the ciphertext after the IV must be a whole number of 16-byte
			// blocks, or doFinal fails.
			Cipher cipher = Cipher.getInstance(padded ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		} catch (GeneralSecurityException e) {
			// Any cipher error, such as a key of the wrong length, is rethrown unchecked.
			throw new IllegalArgumentException("AES decryption failed: " + e.getMessage(), e);
		}
	}
}
