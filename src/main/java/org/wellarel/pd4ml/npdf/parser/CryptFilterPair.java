/*
 * Decrypts one object's byte arrays with the stream and string crypt filters given at
 * construction. Every decrypt call resets the chosen filter's key state first, so a filter can be
 * reused across calls or shared by both slots.
 */
package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.parser.stream.DecryptingInputStream;
import org.wellarel.pd4ml.npdf.parser.stream.PdfInputStream;

/**
 * Represents the crypt filters for an object.
 */
public class CryptFilterPair {
	private CryptFilter streamFilter, stringFilter;
	public CryptFilterPair(CryptFilter streamFilter, CryptFilter stringFilter) {
		this.streamFilter = streamFilter;
		this.stringFilter = stringFilter;
	}
	
	public PdfInputStream wrapStream(PdfInputStream stream) throws PdfEncryptionException {
		return new DecryptingInputStream(stream, this);
	}

	public byte[] decryptStream(byte[] src) {
		byte[] dst = new byte[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		// Restarting the keystream makes each string or stream decrypt from keystream position
		// zero, whatever earlier calls consumed.
		this.streamFilter.initKeyState();
		return this.streamFilter.decryptWithFlag(dst, true);
	}

	public byte[] decryptString(byte[] src) {
		byte[] dst = new byte[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		this.stringFilter.initKeyState();
		return this.stringFilter.decryptWithFlag(dst, true);
	}
}
