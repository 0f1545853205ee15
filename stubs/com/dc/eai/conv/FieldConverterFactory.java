/*
 * Stand-in for the bus platform's field-converter registry: store mode -> configured
 * FieldConverter instance. "string" and "double" are present by default (fixed-length
 * DefaultFieldConverter); the host registers the configured ones.
 */
package com.dc.eai.conv;

import com.dc.eai.conv.fieldconv.DefaultFieldConverter;

import java.util.concurrent.ConcurrentHashMap;

public class FieldConverterFactory {
    private static final FieldConverterFactory INSTANCE = new FieldConverterFactory();
    private final ConcurrentHashMap<String, FieldConverter> converters = new ConcurrentHashMap<String, FieldConverter>();

    private FieldConverterFactory() {
        converters.put("string", new DefaultFieldConverter("string"));
        converters.put("double", new DefaultFieldConverter("double"));
    }

    public static FieldConverterFactory getInstance() {
        return INSTANCE;
    }

    public void register(String mode, FieldConverter converter) {
        converters.put(mode, converter);
    }

    /** The converter registered under this store mode; ConfigException when there is none. */
    public FieldConverter getFieldConverter(String mode) {
        FieldConverter fc = mode == null ? null : converters.get(mode);
        if (fc == null) {
            ConfigException ce = new ConfigException("no field converter for store mode");
            ce.addScene("storeMode", mode);
            throw ce;
        }
        return fc;
    }
}
