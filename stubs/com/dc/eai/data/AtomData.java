/*
 * Stand-in for the bus platform's data node: the common supertype of Field, Array and
 * CompositeData, carrying an optional insertion-ordered attribute list.
 */
package com.dc.eai.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AtomData implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, String> attributes;

    public boolean isField() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    public boolean isStruct() {
        return false;
    }

    public void setAttribute(String name, String value) {
        if (attributes == null) attributes = new LinkedHashMap<String, String>();
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    /** Iterator over the attribute names, or null when no attribute was ever set. */
    public Iterator attributeIterator() {
        return attributes == null ? null : attributes.keySet().iterator();
    }
}
