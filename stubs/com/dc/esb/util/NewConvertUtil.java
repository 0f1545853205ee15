package com.dc.esb.util;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.conv.packconv.StandardESBPackageConverter;

/**
 * Stand-in for the bus platform's conversion between CompositeData and the bus's standard XML.
 * The bus's standard XML is the format the project's StandardESBPackageConverter writes and reads,
 * so this delegates to it.
 */
public class NewConvertUtil {

	private final StandardESBPackageConverter converter = new StandardESBPackageConverter();

	public byte[] pack(CompositeData data) {
		OutputPacket out = new OutputPacket();
		converter.pack(out, data, new IOConfig());
		byte[] bytes = new byte[out.getOffset()];
		System.arraycopy(out.getBuff(), 0, bytes, 0, bytes.length);
		return bytes;
	}

	public CompositeData unpack(byte[] bytes) {
		CompositeData data = new CompositeData();
		converter.unpack(new InputPacket(bytes), data, new IOConfig());
		return data;
	}
}
