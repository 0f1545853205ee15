/*
 * Stand-in for the bus platform's scalar field: a value (String, number or byte[]) with its
 * FieldAttr. Numeric getters are lenient and also parse String values.
 */
package com.dc.eai.data;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class Field extends AtomData {
    private static final long serialVersionUID = 1L;
    private FieldAttr attr;
    private Object value;

    public Field(FieldAttr attr) {
        this.attr = attr;
    }

    public boolean isField() {
        return true;
    }

    public FieldAttr getAttr() {
        return attr;
    }

    public FieldType getFieldType() {
        return attr == null ? null : attr.getType();
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The value as text; null when the value is null. byte[] is decoded as UTF-8. */
    public String strValue() {
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        if (value instanceof byte[]) {
            try {
                return new String((byte[]) value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String((byte[]) value);
            }
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                return new BigDecimal(value.toString()).toPlainString();
            }
        }
        return value.toString();
    }

    private BigDecimal decimal() {
        if (value == null) return BigDecimal.ZERO;
        if (value instanceof Number) return new BigDecimal(value.toString());
        String s = strValue().trim();
        if (s.length() == 0) return BigDecimal.ZERO;
        if (s.startsWith("+")) s = s.substring(1);
        return new BigDecimal(s);
    }

    public double doubleValue() {
        if (value instanceof Number) return ((Number) value).doubleValue();
        return decimal().doubleValue();
    }

    public int intValue() {
        if (value instanceof Number) return ((Number) value).intValue();
        return decimal().intValue();
    }

    /** The value as bytes: byte[] as is, text as UTF-8, null when the value is null. */
    public byte[] imageValue() {
        if (value == null) return null;
        if (value instanceof byte[]) return (byte[]) value;
        try {
            return strValue().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return strValue().getBytes();
        }
    }

    public String toString() {
        if (value instanceof byte[]) return "<" + getFieldType() + ":byte[" + ((byte[]) value).length + "]>";
        return String.valueOf(strValue());
    }
}
