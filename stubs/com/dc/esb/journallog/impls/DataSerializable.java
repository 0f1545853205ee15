package com.dc.esb.journallog.impls;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the bus journal's transport record: properties and numbered byte parts.
 * Plain wire format defined here (the real one is unknown): a 4-byte count of properties, each
 * key and value as modified-UTF-8 strings, then a 4-byte count of parts, each index (4 bytes),
 * length (4 bytes) and bytes.
 */
public class DataSerializable {

	private Properties properties = new Properties();

	private final Map<Integer, byte[]> parts = new TreeMap<Integer, byte[]>();

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public byte[] getByteArray(int index) {
		return parts.get(index);
	}

	public void setByteArray(int index, byte[] bytes) {
		parts.put(index, bytes);
	}

	public static byte[] toBytes(DataSerializable data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(data.properties.size());
		for (String key : data.properties.stringPropertyNames()) {
			out.writeUTF(key);
			out.writeUTF(data.properties.getProperty(key));
		}
		out.writeInt(data.parts.size());
		for (Map.Entry<Integer, byte[]> e : data.parts.entrySet()) {
			out.writeInt(e.getKey());
			out.writeInt(e.getValue().length);
			out.write(e.getValue());
		}
		out.flush();
		return bos.toByteArray();
	}
}
