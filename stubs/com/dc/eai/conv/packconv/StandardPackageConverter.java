/*
 * Stand-in for the bus platform's standard XML package converter (the IOConfig is not used).
 * The platform's exact format is unknown; this self-describing UTF-8 XML is defined here:
 *   <?xml version="1.0" encoding="UTF-8"?>
 *   <standard>
 *     <field name="N" type="string|double|int|..." length="L" scale="S">text</field>
 *     <struct name="N"> ...entries... </struct>
 *     <array name="N"> ...items, the same elements without name... </array>
 *   </standard>
 * Image values are Base64 text. Unpack accepts any root element name and adds the entries to
 * the given CompositeData; pack sets the packet buffer to the document bytes.
 */
package com.dc.eai.conv.packconv;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.util.xml.CommonData;
import com.dc.util.xml.CommonDataHelper;
import com.dc.util.xml.XMLCommonData;
import com.dc.util.xml.store.XMLConverter;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

public class StandardPackageConverter implements PackageConverter {

    /** Root element name written by pack. */
    protected String rootName() {
        return "standard";
    }

    public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
        CommonData doc = new XMLCommonData();
        writeStruct(doc.addChild(rootName()), data);
        byte[] b = CommonDataHelper.toXMLString(doc).getBytes(StandardCharsets.UTF_8);
        packet.setBuff(b);
        packet.advance(b.length);
    }

    public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
        CommonData doc = new XMLCommonData();
        new XMLConverter().load(doc, packet.getBuff());
        packet.advance(packet.getLength() - packet.getOffset());
        CommonData root = doc.getChild(0);
        for (int i = 0; i < root.childCount(); i++) {
            CommonData c = root.getChild(i);
            data.addObject(c.getAttribute("name"), read(c));
        }
    }

    private static void writeStruct(CommonData node, CompositeData cd) {
        for (Iterator it = cd.iterator(); it.hasNext();) {
            String name = (String) it.next();
            AtomData d = cd.getObject(name);
            if (d == null) continue;
            write(node, d).setAttribute("name", name);
        }
    }

    private static CommonData write(CommonData parent, AtomData d) {
        if (d instanceof Field) {
            Field f = (Field) d;
            CommonData e = parent.addChild("field");
            FieldAttr a = f.getAttr();
            FieldType t = a == null || a.getType() == null ? FieldType.FIELD_STRING : a.getType();
            e.setAttribute("type", t.getName());
            e.setAttribute("length", String.valueOf(a == null ? 0 : a.getLength()));
            e.setAttribute("scale", String.valueOf(a == null ? 0 : a.getScale()));
            Object v = f.getValue();
            if (v instanceof byte[]) e.setValue(Base64.getEncoder().encodeToString((byte[]) v));
            else if (v != null) e.setValue(f.strValue());
            return e;
        }
        if (d instanceof Array) {
            Array arr = (Array) d;
            CommonData e = parent.addChild("array");
            for (int i = 0; i < arr.size(); i++) {
                if (arr.getObject(i) != null) write(e, arr.getObject(i));
            }
            return e;
        }
        CommonData e = parent.addChild("struct");
        writeStruct(e, (CompositeData) d);
        return e;
    }

    private static AtomData read(CommonData e) {
        String tag = e.getName();
        if ("field".equals(tag)) {
            FieldType t = FieldType.getEnum(e.getAttribute("type"));
            if (t == null) t = FieldType.FIELD_STRING;
            Field f = new Field(new FieldAttr(t, toInt(e.getAttribute("length")), toInt(e.getAttribute("scale"))));
            String v = e.getValue();
            if (v == null) {
                f.setValue(t == FieldType.FIELD_STRING ? "" : null);
            } else if (t == FieldType.FIELD_IMAGE) {
                f.setValue(Base64.getMimeDecoder().decode(v));
            } else if (FieldType.decimalType(t)) {
                f.setValue(new BigDecimal(v.trim()).doubleValue());
            } else if (t == FieldType.FIELD_LONG || t == FieldType.FIELD_INT24) {
                f.setValue(Long.parseLong(v.trim()));
            } else if (FieldType.integerType(t)) {
                f.setValue(Integer.parseInt(v.trim()));
            } else {
                f.setValue(v);
            }
            return f;
        }
        if ("array".equals(tag)) {
            Array arr = new Array();
            for (int i = 0; i < e.childCount(); i++) {
                AtomData item = read(e.getChild(i));
                if (item instanceof CompositeData) arr.addStruct((CompositeData) item);
                else if (item instanceof Array) arr.addArray((Array) item);
                else arr.addField((Field) item);
            }
            return arr;
        }
        CompositeData cd = new CompositeData();
        for (int i = 0; i < e.childCount(); i++) {
            CommonData c = e.getChild(i);
            cd.addObject(c.getAttribute("name"), read(c));
        }
        return cd;
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
