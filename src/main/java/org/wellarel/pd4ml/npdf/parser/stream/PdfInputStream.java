package org.wellarel.pd4ml.npdf.parser.stream;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The data of a PDF stream.
 */
public class PdfInputStream extends FilterInputStream {
	public PdfInputStream(InputStream in) {
		super(in);
	}
}
