/*
 * Stand-in for the bus platform's expression mapper: fills a target CompositeData from a source
 * one along a MapperConfig. For each item with an expression: a path ("A.B.C", an array's struct
 * as "A[0].B", indexes from 0) naming a field, struct or array of the source copies it (deeply)
 * to the item's target path; a path naming nothing writes nothing; any other expression
 * (com.dc.expr syntax, e.g. 'text' or A.B == 'x') is evaluated on the source and written as a
 * string field. Target paths create the structs they pass through.
 */
package com.dc.eai.conv;

import com.dc.eai.config.MapperConfig;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.util.CompositeDataHelper;
import com.dc.expr.CompositeDataExprData;
import com.dc.expr.Exp;
import com.dc.expr.ExpType;

public class ExpressionDataMapper {
    private static final String PATH = "[A-Za-z_][A-Za-z0-9_]*(\\[\\d+\\])?(\\.[A-Za-z_][A-Za-z0-9_]*(\\[\\d+\\])?)*";

    private final MapperConfig config;

    public ExpressionDataMapper(MapperConfig config) {
        this.config = config;
    }

    public void map(CompositeData src, CompositeData tar) {
        for (int i = 0; i < config.size(); i++) {
            String expr = config.getExpression(i);
            if (expr == null) continue;
            AtomData value;
            if (expr.trim().matches(PATH) && !isKeyword(expr.trim())) {
                value = copy(find(src, expr.trim()));
            } else {
                Exp result = new Exp(expr).eval(new CompositeDataExprData(src));
                if (result.getType() == ExpType.NULL_TYPE) continue;
                String s = result.toString();
                Field f = new Field(new FieldAttr(FieldType.FIELD_STRING, s.length()));
                f.setValue(s);
                value = f;
            }
            if (value != null) put(tar, config.getItemName(i), value);
        }
    }

    private static boolean isKeyword(String s) {
        return s.equals("true") || s.equals("false") || s.equals("null");
    }

    private static AtomData find(CompositeData data, String path) {
        String[] parts = path.split("\\.");
        CompositeData cur = data;
        for (int i = 0; i < parts.length - 1; i++) {
            AtomData d = item(cur, parts[i]);
            if (!(d instanceof CompositeData)) return null;
            cur = (CompositeData) d;
        }
        return item(cur, parts[parts.length - 1]);
    }

    /** The named item of the data, or the struct at the index of a name written "A[i]". */
    private static AtomData item(CompositeData data, String part) {
        int b = part.indexOf('[');
        if (b < 0) return data.getObject(part);
        Array array = data.getArray(part.substring(0, b));
        return array == null ? null : array.getStruct(Integer.parseInt(part.substring(b + 1, part.length() - 1)));
    }

    private static AtomData copy(AtomData d) {
        if (d == null) return null;
        CompositeData from = new CompositeData();
        CompositeData to = new CompositeData();
        from.addObject("v", d);
        CompositeDataHelper.deepCopy(from, to);
        return to.getObject("v");
    }

    private static void put(CompositeData data, String path, AtomData value) {
        String[] parts = path.split("\\.");
        CompositeData cur = data;
        for (int i = 0; i < parts.length - 1; i++) {
            CompositeData next = cur.getStruct(parts[i]);
            if (next == null) {
                next = new CompositeData();
                cur.addStruct(parts[i], next);
            }
            cur = next;
        }
        cur.addObject(parts[parts.length - 1], value);
    }
}
