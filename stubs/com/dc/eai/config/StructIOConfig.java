/*
 * Stand-in for the bus platform's layout entry of a struct: a name and an ordered list of
 * FieldIOConfig, StructIOConfig and ArrayIOConfig items.
 */
package com.dc.eai.config;

import java.util.ArrayList;
import java.util.List;

public class StructIOConfig {
    private final String name;
    private final List<Object> items = new ArrayList<Object>();

    public StructIOConfig(String name) {
        this.name = name;
    }

    public void add(Object item) {
        items.add(item);
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /** The direct field item with this name, or null. */
    public FieldIOConfig getField(String name) {
        for (Object o : items) {
            if (o instanceof FieldIOConfig && ((FieldIOConfig) o).getName().equals(name)) return (FieldIOConfig) o;
        }
        return null;
    }

    /** The direct array item with this name, or null. */
    public ArrayIOConfig getArray(String name) {
        for (Object o : items) {
            if (o instanceof ArrayIOConfig && ((ArrayIOConfig) o).getName().equals(name)) return (ArrayIOConfig) o;
        }
        return null;
    }
}
