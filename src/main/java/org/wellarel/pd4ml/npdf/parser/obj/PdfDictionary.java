package org.wellarel.pd4ml.npdf.parser.obj;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary keyed by name, in the order the keys were put.
 */
public class PdfDictionary extends PdfObject {
	private final LinkedHashMap<String, PdfObject> entries = new LinkedHashMap<>();

	public void put(String key, PdfObject value) {
		entries.put(key, value);
	}

	public PdfObject get(String key) {
		return entries.get(key);
	}

	/**
	 * The number under key, or 0 when there is none.
	 */
	public int getInt(String key) {
		PdfObject value = entries.get(key);
		return value instanceof PdfNumber ? ((PdfNumber) value).intValue() : 0;
	}

	public int getType() {
		return DICTIONARY;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder("<<");
		for (Map.Entry<String, PdfObject> e : entries.entrySet()) {
			buf.append(" /").append(e.getKey()).append(' ').append(e.getValue());
		}
		return buf.append(" >>").toString();
	}
}
