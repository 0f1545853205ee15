/*
 * Stand-in for the bus platform's data dictionary: one shared instance (never null, usable
 * before the host has loaded anything). Its entries are the {@code <dictionary name type length
 * scale/>} elements of urn-conf.xml, read on the first lookup.
 */
package com.dc.eai.config;

import com.dc.eai.data.FieldType;
import com.dc.eai.load.support.LoadHelper;

import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class DataDictionary {
    private static final DataDictionary INSTANCE = new DataDictionary();
    private final ConcurrentHashMap<String, DictionaryItem> items = new ConcurrentHashMap<String, DictionaryItem>();
    private volatile boolean configured;

    private DataDictionary() {
    }

    public static DataDictionary instance() {
        return INSTANCE;
    }

    /** The entry for this name, or null when the name is unknown. */
    public DictionaryItem getItem(String name) {
        if (!configured) configure();
        return name == null ? null : items.get(name);
    }

    private synchronized void configure() {
        if (configured) return;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
        for (Element e : LoadHelper.children(root, "dictionary")) {
            FieldType type = FieldType.getEnum(LoadHelper.value(e, "type"));
            if (type == null) throw new IllegalStateException("bad dictionary type for " + e.getAttribute("name"));
            items.putIfAbsent(LoadHelper.value(e, "name"),
                    new DictionaryItem(type, number(e, "length"), number(e, "scale")));
        }
        configured = true;
    }

    private static int number(Element e, String attr) {
        String v = LoadHelper.value(e, attr);
        return v == null || v.trim().length() == 0 ? 0 : Integer.parseInt(v.trim());
    }
}
