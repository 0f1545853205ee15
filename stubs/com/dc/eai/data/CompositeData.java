/*
 * Stand-in for the bus platform's struct: named entries (Field, Array or CompositeData) kept in
 * insertion order. Adding under an existing name replaces that entry in place, whatever its kind; typed
 * getters return null when the entry is absent or of another kind.
 */
package com.dc.eai.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompositeData extends AtomData {
    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, AtomData> entries = new LinkedHashMap<String, AtomData>();

    public CompositeData() {
    }

    public boolean isStruct() {
        return true;
    }

    public void addObject(String name, AtomData data) {
        entries.put(name, data);
    }

    public void addField(String name, Field field) {
        addObject(name, field);
    }

    public void addStruct(String name, CompositeData struct) {
        addObject(name, struct);
    }

    public void addArray(String name, Array array) {
        addObject(name, array);
    }

    public AtomData getObject(String name) {
        return entries.get(name);
    }

    public Field getField(String name) {
        AtomData d = entries.get(name);
        return d instanceof Field ? (Field) d : null;
    }

    public CompositeData getStruct(String name) {
        AtomData d = entries.get(name);
        return d instanceof CompositeData ? (CompositeData) d : null;
    }

    public Array getArray(String name) {
        AtomData d = entries.get(name);
        return d instanceof Array ? (Array) d : null;
    }

    public AtomData removeObject(String name) {
        return entries.remove(name);
    }

    public boolean contains(String name) {
        return entries.containsKey(name);
    }

    public int size() {
        return entries.size();
    }

    /** Iterator over the entry names (String), in insertion order. */
    public Iterator iterator() {
        return entries.keySet().iterator();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb, this, 0);
        return sb.toString();
    }

    static void appendTo(StringBuilder sb, AtomData d, int indent) {
        if (d == null) {
            sb.append("null");
        } else if (d instanceof CompositeData) {
            sb.append("{\n");
            for (Map.Entry<String, AtomData> e : ((CompositeData) d).entries.entrySet()) {
                pad(sb, indent + 1);
                sb.append(e.getKey()).append('=');
                appendTo(sb, e.getValue(), indent + 1);
                sb.append('\n');
            }
            pad(sb, indent);
            sb.append('}');
        } else if (d instanceof Array) {
            Array a = (Array) d;
            sb.append("[\n");
            for (int i = 0; i < a.size(); i++) {
                pad(sb, indent + 1);
                appendTo(sb, a.getObject(i), indent + 1);
                sb.append('\n');
            }
            pad(sb, indent);
            sb.append(']');
        } else {
            sb.append(d.toString());
        }
    }

    private static void pad(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) sb.append("  ");
    }
}
