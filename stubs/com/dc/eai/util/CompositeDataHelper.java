/*
 * Stand-in for the bus platform's CompositeData helper: deep copy of a struct's entries.
 */
package com.dc.eai.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;

import java.util.Iterator;

public class CompositeDataHelper {

    private CompositeDataHelper() {
    }

    /**
     * Copies every entry of src into dst (replacing entries of the same name), deeply: fields,
     * structs and arrays are new objects; byte[] values are cloned; attributes are copied.
     */
    public static void deepCopy(CompositeData src, CompositeData dst) {
        if (src == null || dst == null) return;
        for (Iterator it = src.iterator(); it.hasNext();) {
            String name = (String) it.next();
            dst.addObject(name, copy(src.getObject(name)));
        }
        copyAttributes(src, dst);
    }

    /** Copies src's value (byte[] cloned) and attributes into dst, which keeps its own FieldAttr. */
    public static void deepCopy(Field src, Field dst) {
        if (src == null || dst == null) return;
        Object v = src.getValue();
        dst.setValue(v instanceof byte[] ? ((byte[]) v).clone() : v);
        copyAttributes(src, dst);
    }

    /** Appends deep copies of src's items to dst and copies src's attributes. */
    public static void deepCopy(Array src, Array dst) {
        if (src == null || dst == null) return;
        for (int i = 0, n = src.size(); i < n; i++) {
            AtomData item = copy(src.getObject(i));
            if (item instanceof CompositeData) dst.addStruct((CompositeData) item);
            else if (item instanceof Array) dst.addArray((Array) item);
            else dst.addField((Field) item);
        }
        copyAttributes(src, dst);
    }

    private static AtomData copy(AtomData d) {
        if (d instanceof Field) {
            Field f = new Field(((Field) d).getAttr());
            deepCopy((Field) d, f);
            return f;
        }
        if (d instanceof Array) {
            Array a = new Array();
            deepCopy((Array) d, a);
            return a;
        }
        if (d == null) return null;
        CompositeData c = new CompositeData();
        deepCopy((CompositeData) d, c);
        return c;
    }

    private static void copyAttributes(AtomData from, AtomData to) {
        Iterator it = from.attributeIterator();
        if (it == null) return;
        while (it.hasNext()) {
            String n = (String) it.next();
            to.setAttribute(n, from.getAttribute(n));
        }
    }
}
