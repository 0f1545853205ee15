/*
 * Stand-in for the bus platform's layout entry of one field: name, type, length, scale, the
 * store mode that selects its FieldConverter, an optional condition and the required flag.
 */
package com.dc.eai.config;

import com.dc.eai.data.FieldType;
import com.dc.expr.Exp;

public class FieldIOConfig {
    private final String name;
    private final FieldType type;
    private final int length;
    private final int scale;
    private final String storeMode;
    private final boolean required;
    private Exp option;

    public FieldIOConfig(String name, FieldType type, int length, int scale, String storeMode, boolean required) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.scale = scale;
        this.storeMode = storeMode;
        this.required = required;
    }

    public String getName() {
        return name;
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

    public String getStoreMode() {
        return storeMode;
    }

    public boolean isRequired() {
        return required;
    }

    /** The condition under which the field is converted; null when there is none. */
    public Exp getOption() {
        return option;
    }

    public void setOption(Exp option) {
        this.option = option;
    }
}
