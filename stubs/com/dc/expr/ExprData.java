/*
 * Stand-in for the bus platform's expression data source: resolves a dotted name to a value.
 */
package com.dc.expr;

public interface ExprData {
    /** The value (String, Number, Boolean or byte[]) for a dotted name, or null when absent. */
    Object getValue(String name);
}
