/*
 * Stand-in for the bus platform's field type enumeration: one shared constant per type,
 * compared with == and equals, looked up by its lower-case name.
 */
package com.dc.eai.data;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FieldType implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<String, FieldType> BY_NAME = new LinkedHashMap<String, FieldType>();

    public static final FieldType FIELD_STRING = new FieldType("string");
    public static final FieldType FIELD_DOUBLE = new FieldType("double");
    public static final FieldType FIELD_INT = new FieldType("int");
    public static final FieldType FIELD_SHORT = new FieldType("short");
    public static final FieldType FIELD_IMAGE = new FieldType("image");
    public static final FieldType FIELD_BYTE = new FieldType("byte");
    public static final FieldType FIELD_FLOAT = new FieldType("float");
    public static final FieldType FIELD_LONG = new FieldType("long");
    public static final FieldType FIELD_INT24 = new FieldType("int24");

    private final String name;

    private FieldType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    /** The constant with this name (case-insensitive), or null when the name is unknown. */
    public static FieldType getEnum(String name) {
        if (name == null) return null;
        return BY_NAME.get(name.trim().toLowerCase());
    }

    public static boolean integerType(FieldType t) {
        return t == FIELD_INT || t == FIELD_SHORT || t == FIELD_BYTE || t == FIELD_LONG || t == FIELD_INT24;
    }

    public static boolean decimalType(FieldType t) {
        return t == FIELD_DOUBLE || t == FIELD_FLOAT;
    }

    private Object readResolve() throws ObjectStreamException {
        FieldType t = BY_NAME.get(name);
        return t != null ? t : this;
    }

    public String toString() {
        return name;
    }
}
