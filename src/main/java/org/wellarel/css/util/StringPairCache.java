package org.wellarel.css.util;

import java.util.Hashtable;

/**
 * Lookup table keyed by a single string or by a pair of strings.
 */
public class StringPairCache implements PairLookup
{
	private Hashtable cache;
	
	public StringPairCache()
	{
		cache = new Hashtable();
	}

	/**
	 * Returns the value stored for the pair (k1, k2), or for k2 alone when k1 is null.
	 * 
	 * @param k1 first key, may be null
	 * @param k2 second key
	 * @return the stored value or null
	 */
	public Object lookup(String k1, String k2)
	{
		// A null k1 makes the bare k2 string the key. Hashtable rejects null keys, so k1 and k2
		// both null throw NullPointerException.
		Object key = k1 == null? k2 : new PairKey(k1, k2);
		return cache.get(key);
	}

	/**
	 * Stores a value for the pair (k1, k2), or for k2 alone when k1 is null.
	 */
	public void put(String k1, String k2, Object value)
	{
		cache.put(k1 == null? k2 : new PairKey(k1, k2), value);
	}
	
	/** Used to store pairs of values */
	final static class PairKey
	{
        String left;
        String right;
        PairKey(String left, String right)
        {
        	this.left = left;
        	this.right = right;
        }
        public boolean equals(Object other)
        {
			if (this == other)
            {
				return true;
			}

			if (other == null)
            {
				return false;
			}

			// Any other key type, such as a plain String, fails the cast and compares unequal.
			try
			{
				PairKey pair = (PairKey) other;
				return left.equals(pair.left) && right.equals(pair.right);
			}
			catch (Exception ex)
			{
				return false;
			}
		}
        public int hashCode()
        {
			return left.hashCode() + right.hashCode();
		}
	}

}
