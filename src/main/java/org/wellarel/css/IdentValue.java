/*
 * Holds a CSS identifier as one canonical object per name, with three table display values made in
 * advance.
 */
package org.wellarel.css;

import java.util.HashMap;

/**
 * An identifier. create gives one shared instance per name, so identifiers compare with ==.
 */
public class IdentValue extends CssValue {
    /**
     * This raw map is touched only inside the synchronized create.
     */
    private static final HashMap instances = new HashMap();

    /**
     * These run create during class initialization, so instances must stay declared above them or
     * the map would still be null.
     */
    public static final IdentValue TABLE = create("table");
    public static final IdentValue TABLE_ROW = create("table-row");
    public static final IdentValue TABLE_CELL = create("table-cell");

    public final String name;

    /**
     * The constructor is private so that every instance comes through create and the map.
     */
    private IdentValue(String name) {
        this.name = name;
    }

    /**
     * Lookup and insert happen under one class lock, so two threads cannot make two instances of
     * the same name.
     */
    public static synchronized IdentValue create(String name) {
        IdentValue value = (IdentValue) instances.get(name);
        if (value == null) {
            value = new IdentValue(name);
            instances.put(name, value);
        }
        return value;
    }

    public String toString() {
        return name;
    }
}
