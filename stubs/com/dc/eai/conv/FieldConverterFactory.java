/*
 * Stand-in for the bus platform's field-converter registry: store mode -> configured
 * FieldConverter instance. "string" and "double" are present by default (fixed-length
 * DefaultFieldConverter); the others are the {@code <fieldconverter mode class>} entries of
 * urn-conf.xml with their bean {@code <property>}s, read on first use, one instance per mode.
 */
package com.dc.eai.conv;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.conv.fieldconv.DefaultFieldConverter;
import com.dc.eai.load.support.LoadHelper;

import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class FieldConverterFactory {
    private static final FieldConverterFactory INSTANCE = new FieldConverterFactory();
    private final ConcurrentHashMap<String, FieldConverter> converters = new ConcurrentHashMap<String, FieldConverter>();
    private volatile boolean configured;

    private FieldConverterFactory() {
        converters.put("string", new DefaultFieldConverter("string"));
        converters.put("double", new DefaultFieldConverter("double"));
    }

    public static FieldConverterFactory getInstance() {
        return INSTANCE;
    }

    /** The converter registered under this store mode; ConfigException when there is none. */
    public FieldConverter getFieldConverter(String mode) {
        if (!configured) configure();
        FieldConverter fc = mode == null ? null : converters.get(mode);
        if (fc == null) {
            ConfigException ce = new ConfigException("no field converter for store mode");
            ce.addScene("storeMode", mode);
            throw ce;
        }
        return fc;
    }

    private synchronized void configure() {
        if (configured) return;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
        for (Element e : LoadHelper.children(root, "fieldconverter")) {
            String mode = LoadHelper.value(e, "mode");
            try {
                Object fc = Class.forName(LoadHelper.value(e, "class"), true, cl).newInstance();
                ComponentManager.setProperties(fc, LoadHelper.pairs(e, "property"));
                converters.put(mode, (FieldConverter) fc);
            } catch (Exception ex) {
                throw new IllegalStateException("bad field converter " + mode, ex);
            }
        }
        configured = true;
    }
}
