package org.wellarel.pd4ml.npdf.parser.obj;

/**
 * A PDF object; getType tells its kind.
 */
public abstract class PdfObject {
	public static final int BOOLEAN = 1;
	public static final int NUMBER = 2;
	public static final int STRING = 3;
	public static final int NAME = 4;
	public static final int DICTIONARY = 10;

	public abstract int getType();
}
