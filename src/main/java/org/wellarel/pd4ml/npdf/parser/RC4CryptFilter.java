/*
 * Streaming RC4: initKeyState builds the 256-byte permutation from the key, and processBytes XORs
 * data with the keystream. Both indices are carried in fields, so successive processBytes calls
 * continue one stream until initKeyState restarts it. Encrypting and decrypting are the same
 * operation.
 */
package org.wellarel.pd4ml.npdf.parser;

public class RC4CryptFilter extends CryptFilter {
	
	private int readIndex;
	private int sboxIndex;
	private byte[] sbox;
	private byte[] key;
	private int keyLength;
	
	/**
	 * Creates a streaming RC4 crypt filter with keyLength bytes of the key.
	 */
	public RC4CryptFilter(byte[] key, int keyLength) {
		this.key = key;
		this.keyLength = keyLength;
	}

	public RC4CryptFilter(byte[] key) {
		this.key = key;
		this.keyLength = key.length;
	}

	public CryptFilter initKeyState() {
		int i;
		int j = 0;
		int keyPos = 0;
		this.readIndex = 0;
		this.sboxIndex = 0;
		this.sbox = new byte[256];
		for (i = 0; i < 256; i++) {
			this.sbox[i] = (byte) i;
		}
		for (i = 0; i < 256; i++) {
			// Note: the byte value key[keyPos] has to be promoted to an
			// int before and-ing with 0xff
			j = (key[keyPos] + this.sbox[i] + j) & 0xff;
			byte tmp = this.sbox[i];
			this.sbox[i] = this.sbox[j];
			this.sbox[j] = tmp;
			// Cycles through only the first keyLength bytes of key, so a longer array can supply a
			// shorter key; a keyLength of 0 throws ArithmeticException here.
			keyPos = (keyPos + 1) % this.keyLength;
		}
		return this;
	}
	
	public byte[] decryptWithFlag(byte[] encrypted, boolean padded) {
		return decryptAll(encrypted);
	}
	
	public byte[] decryptAll(byte[] encrypted) {
		return processBytes(encrypted, encrypted.length);
	}
	
	public byte[] processBytes(byte[] data, int len) {
		int i = this.readIndex;
		int j = this.sboxIndex;
		// The result has data.length bytes, but only the first len are processed; the rest stay
		// zero.
		byte[] output = new byte[data.length];
		for (int k = 0; k < len; k++) {
			i = (i + 1) & 0xff;
			// Signed bytes still give the right index: sbox[i] of (byte) 200 is -56, and (-56 +
			// 100) & 0xff is 44, the same as (200 + 100) % 256.
			j = (this.sbox[i] + j) & 0xff;
			byte tmp = this.sbox[j];
			this.sbox[j] = this.sbox[i];
			this.sbox[i] = tmp;
			byte keyByte = this.sbox[(this.sbox[i] + this.sbox[j]) & 0xff];
			output[k] = (byte) (data[k] ^ keyByte);
		}
		this.readIndex = i;
		this.sboxIndex = j;
		return output;
	}
}
