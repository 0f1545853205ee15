/*
 * Stand-in for the bus platform's field attributes: type, length and scale of a Field.
 */
package com.dc.eai.data;

import java.io.Serializable;

public class FieldAttr implements Serializable {
    private static final long serialVersionUID = 1L;
    private final FieldType type;
    private final int length;
    private final int scale;

    public FieldAttr(FieldType type, int length) {
        this(type, length, 0);
    }

    public FieldAttr(FieldType type, int length, int scale) {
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

    public String toString() {
        return "type=" + type + ",length=" + length + ",scale=" + scale;
    }
}
