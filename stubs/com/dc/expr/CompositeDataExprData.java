/*
 * Stand-in for the bus platform's expression data over a CompositeData: "A.B.C" walks structs
 * and yields the value of the field at the end; an array name yields its size.
 */
package com.dc.expr;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;

public class CompositeDataExprData implements ExprData {
    private final CompositeData data;

    public CompositeDataExprData(CompositeData data) {
        this.data = data;
    }

    public Object getValue(String name) {
        if (data == null || name == null) return null;
        String[] parts = name.split("\\.");
        CompositeData cur = data;
        for (int i = 0; i < parts.length; i++) {
            AtomData d = cur.getObject(parts[i]);
            if (i == parts.length - 1) {
                if (d instanceof Field) return ((Field) d).getValue();
                if (d instanceof Array) return Integer.valueOf(((Array) d).size());
                return null;
            }
            if (!(d instanceof CompositeData)) return null;
            cur = (CompositeData) d;
        }
        return null;
    }
}
