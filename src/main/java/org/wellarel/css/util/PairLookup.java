package org.wellarel.css.util;

/**
 * Looks a value up by a pair of keys.
 */
public interface PairLookup {
    Object lookup(String k1, String k2);
}
