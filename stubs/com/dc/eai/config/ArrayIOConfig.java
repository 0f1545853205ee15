/*
 * Stand-in for the bus platform's layout entry of an array: a name, the element layout
 * (StructIOConfig, FieldIOConfig or ArrayIOConfig), an optional size and condition expression,
 * and the vertical flag. Deliberately not an IOConfig: size() here is an expression.
 */
package com.dc.eai.config;

import com.dc.expr.Exp;

public class ArrayIOConfig {
    private final String name;
    private final Object config;
    private Exp size;
    private Exp condition;
    private boolean vertical;

    public ArrayIOConfig(String name, Object config) {
        this.name = name;
        this.config = config;
    }

    public String getName() {
        return name;
    }

    /** The element layout. */
    public Object getConfig() {
        return config;
    }

    /** The element layout when it is a struct, otherwise null. */
    public StructIOConfig getStructItem() {
        return config instanceof StructIOConfig ? (StructIOConfig) config : null;
    }

    /** The element-count expression, or null. */
    public Exp size() {
        return size;
    }

    public void setSize(Exp size) {
        this.size = size;
    }

    public Exp getCondition() {
        return condition;
    }

    public void setCondition(Exp condition) {
        this.condition = condition;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}
