/*
 * Stand-in for the bus platform's message layout: an ordered list of FieldIOConfig,
 * StructIOConfig and ArrayIOConfig items that package converters walk.
 */
package com.dc.eai.config;

import java.util.ArrayList;
import java.util.List;

public class IOConfig {
    private final List<Object> items = new ArrayList<Object>();

    public IOConfig() {
    }

    /** Appends a FieldIOConfig, StructIOConfig or ArrayIOConfig. */
    public void add(Object item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public Object getObject(int i) {
        return items.get(i);
    }
}
