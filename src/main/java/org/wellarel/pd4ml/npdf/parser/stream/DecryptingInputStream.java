/*
 * Defers decryption until the first read or available call. At that point decrypt reads the whole
 * source, runs it through the pair's stream filter, closes the source, and points the inherited in
 * field at a byte array stream that serves every later read.
 */
package org.wellarel.pd4ml.npdf.parser.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.wellarel.pd4ml.npdf.parser.CryptFilterPair;

/**
 * Reads the whole underlying stream at the first read and serves it decrypted with the pair's
 * stream filter.
 */
public class DecryptingInputStream extends PdfInputStream {
	private final PdfInputStream source;
	private final CryptFilterPair filters;

	public DecryptingInputStream(PdfInputStream source, CryptFilterPair filters) {
		// in starts as null; while it stays null, decryption has not happened yet.
		super(null);
		this.source = source;
		this.filters = filters;
	}

	private void decrypt() throws IOException {
		// Runs once: after the first call, in is non-null and this is skipped.
		if (in == null) {
			in = new ByteArrayInputStream(filters.decryptStream(source.readAllBytes()));
			source.close();
		}
	}

	public int read() throws IOException {
		decrypt();
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		decrypt();
		return in.read(b, off, len);
	}

	public int available() throws IOException {
		decrypt();
		return in.available();
	}

	public void close() throws IOException {
		// Before any read only the source is open; after decrypt the source is already closed, so
		// only the buffer needs closing.
		if (in == null) {
			source.close();
		} else {
			in.close();
		}
	}
}
