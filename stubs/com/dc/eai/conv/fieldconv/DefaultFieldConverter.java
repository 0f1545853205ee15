/*
 * Stand-in for the bus platform's default fixed-length field converter. The platform's exact
 * format is unknown; this one is plain and defined here:
 *  - text is GBK; a configured length of 0 means "the rest of the buffer" on unpack and "the
 *    value's own bytes" on pack;
 *  - mode "double": the value is written with exactly `scale` decimals and an explicit point,
 *    right-aligned and zero-padded (a minus sign goes first), e.g. 12.5 / len 10 / scale 2 ->
 *    "0000012.50";
 *  - any other mode ("string"): the value text left-aligned, space-padded, cut to the length;
 *  - image fields are copied as raw bytes (zero-padded).
 * Pack appends at the packet offset (ensure / write / advance); unpack reads at the offset and
 * advances. Unpacked values are trimmed and stored with the configured type.
 */
package com.dc.eai.conv.fieldconv;

import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.conv.FieldConverter;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PacketException;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;

public class DefaultFieldConverter implements FieldConverter {
    private static final Charset CHARSET = Charset.forName("GBK");
    private final boolean numeric;

    public DefaultFieldConverter(String mode) {
        this.numeric = "double".equalsIgnoreCase(mode);
    }

    public void unpack(InputPacket packet, CompositeData data, FieldIOConfig config) {
        byte[] buf = packet.getBuff();
        int off = packet.getOffset();
        int avail = buf == null ? 0 : Math.max(0, buf.length - off);
        int len = config.getLength() <= 0 ? avail : config.getLength();
        if (len > avail) {
            PacketException pe = new PacketException("packet too short for field");
            pe.addScene("field=", config.getName());
            throw pe;
        }
        FieldType type = config.getType() == null ? FieldType.FIELD_STRING : config.getType();
        Field field = new Field(new FieldAttr(type, config.getLength(), config.getScale()));
        if (type == FieldType.FIELD_IMAGE) {
            byte[] v = new byte[len];
            if (len > 0) System.arraycopy(buf, off, v, 0, len);
            field.setValue(v);
        } else {
            String text = len == 0 ? "" : new String(buf, off, len, CHARSET).trim();
            if (FieldType.decimalType(type)) {
                field.setValue(text.length() == 0 ? 0.0 : new BigDecimal(text).doubleValue());
            } else if (FieldType.integerType(type)) {
                long l = text.length() == 0 ? 0L : new BigDecimal(text).longValue();
                if (type == FieldType.FIELD_LONG || type == FieldType.FIELD_INT24) field.setValue(l);
                else field.setValue((int) l);
            } else {
                field.setValue(text);
            }
        }
        data.addField(config.getName(), field);
        packet.advance(len);
    }

    public void pack(OutputPacket packet, CompositeData data, FieldIOConfig config) {
        Field field = data.getField(config.getName());
        Object value = field == null ? null : field.getValue();
        if (value == null && config.isRequired()) {
            PacketException pe = new PacketException("required field has no value");
            pe.addScene("field=", config.getName());
            throw pe;
        }
        byte[] bytes;
        byte fill;
        boolean right;
        if (value instanceof byte[]) {
            bytes = (byte[]) value;
            fill = 0;
            right = false;
        } else if (numeric) {
            BigDecimal d = value == null ? BigDecimal.ZERO
                    : new BigDecimal(field.strValue().trim()).setScale(Math.max(0, config.getScale()), RoundingMode.HALF_UP);
            String s = d.abs().toPlainString();
            int width = config.getLength() - (d.signum() < 0 ? 1 : 0);
            StringBuilder sb = new StringBuilder();
            for (int i = s.length(); i < width; i++) sb.append('0');
            s = (d.signum() < 0 ? "-" : "") + sb + s;
            bytes = s.getBytes(CHARSET);
            fill = '0';
            right = true;
        } else {
            bytes = value == null ? new byte[0] : field.strValue().getBytes(CHARSET);
            fill = ' ';
            right = false;
        }
        int len = config.getLength() <= 0 ? bytes.length : config.getLength();
        packet.ensure(len);
        byte[] buf = packet.getBuff();
        int off = packet.getOffset();
        if (numeric && bytes.length > len) {
            PacketException pe = new PacketException("number does not fit the field length");
            pe.addScene("field=", config.getName());
            throw pe;
        }
        int n = Math.min(len, bytes.length);
        int pad = len - n;
        for (int i = 0; i < len; i++) buf[off + i] = fill;
        System.arraycopy(bytes, right ? bytes.length - n : 0, buf, off + (right ? pad : 0), n);
        packet.advance(len);
    }
}
