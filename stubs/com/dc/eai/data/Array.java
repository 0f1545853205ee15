/*
 * Stand-in for the bus platform's array: an ordered list of Field, Array or CompositeData items.
 * Typed getters return null when the index is out of range or the item is of another kind.
 */
package com.dc.eai.data;

import java.util.ArrayList;
import java.util.List;

public class Array extends AtomData {
    private static final long serialVersionUID = 1L;
    private final List<AtomData> items = new ArrayList<AtomData>();

    public Array() {
    }

    public boolean isArray() {
        return true;
    }

    public int size() {
        return items.size();
    }

    public AtomData getObject(int i) {
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    /** Same as getObject(i). */
    public AtomData get(int i) {
        return getObject(i);
    }

    public CompositeData getStruct(int i) {
        AtomData d = getObject(i);
        return d instanceof CompositeData ? (CompositeData) d : null;
    }

    public Field getField(int i) {
        AtomData d = getObject(i);
        return d instanceof Field ? (Field) d : null;
    }

    public Array getArray(int i) {
        AtomData d = getObject(i);
        return d instanceof Array ? (Array) d : null;
    }

    public void addStruct(CompositeData struct) {
        items.add(struct);
    }

    /** Inserts a struct at position index (0..size()). */
    public void addStruct(int index, CompositeData struct) {
        items.add(index, struct);
    }

    public void addField(Field field) {
        items.add(field);
    }

    public void addArray(Array array) {
        items.add(array);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        CompositeData.appendTo(sb, this, 0);
        return sb.toString();
    }
}
