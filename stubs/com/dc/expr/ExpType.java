/*
 * Stand-in for the bus platform's expression value types.
 */
package com.dc.expr;

public final class ExpType {
    public static final ExpType INT_TYPE = new ExpType("int");
    public static final ExpType DOUBLE_TYPE = new ExpType("double");
    public static final ExpType STRING_TYPE = new ExpType("string");
    public static final ExpType BOOL_TYPE = new ExpType("bool");
    public static final ExpType NULL_TYPE = new ExpType("null");

    private final String name;

    private ExpType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
