/*
 * Checks AttributeList as a SAX Attributes view of element attributes, and StringPairCache as a
 * two-key lookup. Names are lowercased and have an empty namespace URI. A repeated name merges
 * into one entry, with class values joined by spaces and style values by semicolons.
 */
package org.wellarel.css.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.xml.sax.Attributes;

public class AttributeListTest {

    @Test
    public void servesElementAttributesAsSaxAttributes() {
        AttributeList list = new AttributeList();
        list.addAttribute("ID", "intro");
        list.addAttribute("class", "Note Wide");
        list.addAttribute("hidden", null);
        list.addAttribute("CLASS", "Extra");
        Attributes atts = list;

        // Four entries, not five: CLASS merges into class.
        assertEquals(4, atts.getLength());
        assertEquals("id", atts.getQName(0));
        assertEquals("id", atts.getLocalName(0));
        assertEquals("", atts.getURI(0));
        assertEquals("CDATA", atts.getType(1));
        assertEquals("CDATA", atts.getType("id"));
        assertEquals(0, atts.getIndex("id"));
        // Name lookups ignore case, here with an empty namespace URI.
        assertEquals(1, atts.getIndex("", "CLASS"));
        assertEquals(-1, atts.getIndex("title"));
        assertEquals("intro", atts.getValue(atts.getIndex("id")));
        assertEquals("hidden", atts.getLocalName(atts.getIndex("hidden")));
        // Class values are lowercased; repeated attributes are joined; a minimized one has no value.
        assertEquals("note wide extra", atts.getValue("class"));
        assertEquals("intro", atts.getValue("", "id"));
        assertNull(atts.getValue("hidden"));
        assertNull(atts.getValue("title"));

        list.addAttribute("style", "color: red");
        list.addAttribute("style", "margin: 0");
        assertEquals("color: red;margin: 0", list.getValue("STYLE"));
        AttributeList copy = new AttributeList(list);
        // The copying constructor shares the entries themselves with the source.
        assertSame(list.get(0), copy.get(0));
    }

    @Test
    public void stringPairCacheAnswersOnlyTheKeysItWasGiven() {
        StringPairCache cache = new StringPairCache();
        cache.put("font", "serif", "Times");
        cache.put("font", "sans", "Arial");
        cache.put(null, "mono", "Courier");
        // "Aa" and "BB" have the same String hashCode, so the miss below shows that lookups
        // compare the keys themselves.
        cache.put("x", "Aa", "collides");
        PairLookup lookup = cache;
        assertEquals("Times", lookup.lookup("font", "serif"));
        assertEquals("Arial", lookup.lookup("font", "sans"));
        assertEquals("Courier", lookup.lookup(null, "mono"));
        // Order matters: swapped keys miss.
        assertNull(lookup.lookup("serif", "font"));
        assertNull(lookup.lookup("font", "cursive"));
        assertNull(lookup.lookup("x", "BB"));
    }
}
