/*
 * Stand-in for the bus platform's data dictionary: one shared instance (never null, usable
 * before the host has loaded anything), filled by the host from its configuration.
 */
package com.dc.eai.config;

import java.util.concurrent.ConcurrentHashMap;

public class DataDictionary {
    private static final DataDictionary INSTANCE = new DataDictionary();
    private final ConcurrentHashMap<String, DictionaryItem> items = new ConcurrentHashMap<String, DictionaryItem>();

    private DataDictionary() {
    }

    public static DataDictionary instance() {
        return INSTANCE;
    }

    public void addItem(String name, DictionaryItem item) {
        items.put(name, item);
    }

    /** The entry for this name, or null when the name is unknown. */
    public DictionaryItem getItem(String name) {
        return name == null ? null : items.get(name);
    }
}
