/*
 * Stand-in for the bus platform's data-dictionary entry: the type, length and scale of a named
 * element.
 */
package com.dc.eai.config;

import com.dc.eai.data.FieldType;

public class DictionaryItem {
    private final FieldType type;
    private final int length;
    private final int scale;

    public DictionaryItem(FieldType type, int length, int scale) {
        this.type = type;
        this.length = length;
        this.scale = scale;
    }

    public FieldType getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getScale() {
        return scale;
    }
}
