/*
 * Stand-in for the bus platform's generic XML tree node: a name, an optional text value,
 * insertion-ordered attributes and ordered child nodes.
 */
package com.dc.util.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommonData {
    private String name;
    private String value;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<CommonData> children = new ArrayList<CommonData>();

    public CommonData() {
    }

    CommonData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The element text, or null when there is none. */
    public String getValue() {
        return value;
    }

    /** Sets the element text; a non-String value is stored as its toString(), null clears it. */
    public void setValue(Object value) {
        this.value = value == null ? null : value.toString();
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** Attribute names in insertion order. */
    Iterator attributeNames() {
        return attributes.keySet().iterator();
    }

    public int childCount() {
        return children.size();
    }

    /** The i-th child, or null when out of range. */
    public CommonData getChild(int i) {
        return i >= 0 && i < children.size() ? children.get(i) : null;
    }

    /** The first child with this name, or null. */
    public CommonData getChild(String name) {
        for (CommonData c : children) {
            if (name.equals(c.name)) return c;
        }
        return null;
    }

    /** Appends a new child element with this name and returns it. */
    public CommonData addChild(String name) {
        CommonData c = new CommonData(name);
        children.add(c);
        return c;
    }

    public String toString() {
        return CommonDataHelper.toXMLString(this);
    }
}
