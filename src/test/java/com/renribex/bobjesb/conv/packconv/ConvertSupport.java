package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;

/**
 * Reaches the converters as a dispatcher does: the "Convert" component of the running web
 * application, picked by channel and tranID from the sample configuration.
 */
final class ConvertSupport {

	private ConvertSupport() {
	}

	static MessageConverter convert() throws Exception {
		return EsbTestServer.component("Convert");
	}

	static Identify id(String channel, String tranID) {
		Identify identify = IdentifyFactory.getInstance();
		identify.setChannel(channel);
		identify.setTranID(tranID);
		return identify;
	}

	static CompositeData unpack(String tranID, byte[] bytes) throws Exception {
		return convert().unpack(bytes, id("CONV", tranID));
	}

	static byte[] pack(String tranID, CompositeData data) throws Exception {
		return convert().pack(data, id("CONV", tranID));
	}

	/** A struct of name/value pairs: String -> string field, Double -> double field, CompositeData, Array. */
	static CompositeData cd(Object... kv) {
		CompositeData c = new CompositeData();
		for (int i = 0; i < kv.length; i += 2) {
			String name = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof CompositeData) {
				c.addStruct(name, (CompositeData) v);
			} else if (v instanceof Array) {
				c.addArray(name, (Array) v);
			} else if (v instanceof Double) {
				c.addField(name, DataTools.getDoubleField((Double) v));
			} else {
				c.addField(name, DataTools.getStringField((String) v));
			}
		}
		return c;
	}

	static Array array(CompositeData... rows) {
		Array a = new Array();
		for (CompositeData row : rows) {
			a.addStruct(row);
		}
		return a;
	}

	/** The value at a dotted path (struct names, or an array index), as text. */
	static String v(CompositeData data, String path) {
		Object cur = data;
		for (String p : path.split("\\.")) {
			if (cur instanceof Array) {
				cur = ((Array) cur).getObject(Integer.parseInt(p));
			} else {
				cur = ((CompositeData) cur).getObject(p);
			}
		}
		return cur == null ? null : String.valueOf(((com.dc.eai.data.Field) cur).getValue());
	}
}
