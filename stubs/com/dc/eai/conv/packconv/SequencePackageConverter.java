/*
 * Stand-in for the bus platform's sequential package converter: walks the IOConfig items in
 * order and hands every field to the FieldConverter registered for its store mode (append on
 * pack, cursor on unpack). Structs nest; arrays repeat their element layout for each element on
 * pack, and on unpack as many times as their size expression says, or until the buffer is used
 * up when there is none. Items whose option evaluates to false are skipped.
 */
package com.dc.eai.conv.packconv;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.ConfigException;
import com.dc.eai.conv.FieldConverterFactory;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.expr.CompositeDataExprData;
import com.dc.expr.Exp;
import com.dc.expr.ExpType;

public class SequencePackageConverter implements PackageConverter {

    public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
        for (int i = 0; i < config.size(); i++) {
            packItem(packet, data, config.getObject(i));
        }
    }

    public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
        for (int i = 0; i < config.size(); i++) {
            unpackItem(packet, data, config.getObject(i));
        }
    }

    private void packItem(OutputPacket packet, CompositeData data, Object item) {
        if (item instanceof FieldIOConfig) {
            FieldIOConfig fc = (FieldIOConfig) item;
            if (!applies(fc.getOption(), data)) return;
            FieldConverterFactory.getInstance().getFieldConverter(fc.getStoreMode()).pack(packet, data, fc);
        } else if (item instanceof StructIOConfig) {
            StructIOConfig sc = (StructIOConfig) item;
            CompositeData sub = data.getStruct(sc.getName());
            if (sub == null) sub = new CompositeData();
            packStruct(packet, sub, sc);
        } else if (item instanceof ArrayIOConfig) {
            ArrayIOConfig ac = (ArrayIOConfig) item;
            if (!applies(ac.getCondition(), data)) return;
            Array array = data.getArray(ac.getName());
            int n = array == null ? 0 : array.size();
            Object elem = ac.getConfig();
            for (int k = 0; k < n; k++) {
                if (elem instanceof StructIOConfig) {
                    CompositeData sub = array.getStruct(k);
                    packStruct(packet, sub == null ? new CompositeData() : sub, (StructIOConfig) elem);
                } else {
                    // a field or nested array element: wrap it so the item walker can find it by name
                    CompositeData wrap = new CompositeData();
                    wrap.addObject(itemName(elem), array.getObject(k));
                    packItem(packet, wrap, elem);
                }
            }
        } else {
            throw new ConfigException("unknown layout item: " + item);
        }
    }

    private void packStruct(OutputPacket packet, CompositeData data, StructIOConfig sc) {
        for (int j = 0; j < sc.getSize(); j++) packItem(packet, data, sc.getItem(j));
    }

    private void unpackItem(InputPacket packet, CompositeData data, Object item) {
        if (item instanceof FieldIOConfig) {
            FieldIOConfig fc = (FieldIOConfig) item;
            if (!applies(fc.getOption(), data)) return;
            FieldConverterFactory.getInstance().getFieldConverter(fc.getStoreMode()).unpack(packet, data, fc);
        } else if (item instanceof StructIOConfig) {
            StructIOConfig sc = (StructIOConfig) item;
            CompositeData sub = new CompositeData();
            unpackStruct(packet, sub, sc);
            data.addStruct(sc.getName(), sub);
        } else if (item instanceof ArrayIOConfig) {
            ArrayIOConfig ac = (ArrayIOConfig) item;
            if (!applies(ac.getCondition(), data)) return;
            int count = -1;
            if (ac.size() != null) {
                Exp v = ac.size().eval(new CompositeDataExprData(data));
                if (!ExpType.INT_TYPE.equals(v.getType())) {
                    ConfigException ce = new ConfigException("array size is not an integer");
                    ce.addScene("array=", ac.getName());
                    throw ce;
                }
                count = v.intValue();
            }
            Array array = new Array();
            Object elem = ac.getConfig();
            for (int k = 0; count < 0 ? remaining(packet) > 0 : k < count; k++) {
                int before = packet.getOffset();
                if (elem instanceof StructIOConfig) {
                    CompositeData sub = new CompositeData();
                    unpackStruct(packet, sub, (StructIOConfig) elem);
                    array.addStruct(sub);
                } else {
                    CompositeData wrap = new CompositeData();
                    unpackItem(packet, wrap, elem);
                    String name = itemName(elem);
                    if (wrap.getField(name) != null) array.addField(wrap.getField(name));
                    else if (wrap.getArray(name) != null) array.addArray(wrap.getArray(name));
                }
                if (count < 0 && packet.getOffset() == before) break; // nothing consumed: stop
            }
            data.addArray(ac.getName(), array);
        } else {
            throw new ConfigException("unknown layout item: " + item);
        }
    }

    private void unpackStruct(InputPacket packet, CompositeData data, StructIOConfig sc) {
        for (int j = 0; j < sc.getSize(); j++) unpackItem(packet, data, sc.getItem(j));
    }

    private static int remaining(InputPacket packet) {
        return packet.getLength() - packet.getOffset();
    }

    private static String itemName(Object item) {
        if (item instanceof FieldIOConfig) return ((FieldIOConfig) item).getName();
        if (item instanceof ArrayIOConfig) return ((ArrayIOConfig) item).getName();
        if (item instanceof StructIOConfig) return ((StructIOConfig) item).getName();
        return String.valueOf(item);
    }

    private static boolean applies(Exp option, CompositeData data) {
        return option == null || option.eval(new CompositeDataExprData(data)).boolValue();
    }
}
