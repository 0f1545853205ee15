package com.renribex.integrator.channel.platform.convert.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.load.support.LoadHelper;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Stand-in for the channel platform's message converter. The rules are the
 * {@code <convert channel tranID class>} entries of urn-conf.xml ({@code *} matches any), each
 * with the converter's bean {@code <property>}s; the first rule matching the identify's channel
 * and tranID chooses the project PackageConverter, created once per rule.
 */
public class MessageConverterImpl implements MessageConverter {

	private List<Object[]> rules;

	public CompositeData unpack(byte[] message, Identify identify) {
		CompositeData data = new CompositeData();
		converter(identify).unpack(new InputPacket(message), data, new IOConfig());
		return data;
	}

	public byte[] pack(CompositeData data, Identify identify) {
		OutputPacket out = new OutputPacket();
		converter(identify).pack(out, data, new IOConfig());
		byte[] buff = out.getBuff();
		int n = out.getOffset();
		return buff != null && n > 0 && n < buff.length ? Arrays.copyOf(buff, n) : buff;
	}

	public byte[] errpack(CompositeData data, Identify identify) {
		return pack(data, identify);
	}

	private synchronized PackageConverter converter(Identify identify) {
		if (rules == null) {
			List<Object[]> list = new ArrayList<Object[]>();
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
			for (Element e : LoadHelper.children(root, "convert")) {
				try {
					Object pc = Class.forName(LoadHelper.value(e, "class"), true, cl).newInstance();
					for (Map.Entry<String, String> p : LoadHelper.pairs(e, "property").entrySet()) {
						ComponentManager.setProperty(pc, p.getKey(), p.getValue());
					}
					list.add(new Object[] { LoadHelper.value(e, "channel"), LoadHelper.value(e, "tranID"), pc });
				} catch (Exception ex) {
					throw new IllegalStateException("bad convert rule " + LoadHelper.value(e, "class"), ex);
				}
			}
			rules = list;
		}
		for (Object[] rule : rules) {
			if (matches((String) rule[0], identify.getChannel()) && matches((String) rule[1], identify.getTranID())) {
				return (PackageConverter) rule[2];
			}
		}
		throw new IllegalStateException("no converter for channel [" + identify.getChannel() + "] tranID ["
				+ identify.getTranID() + "]");
	}

	private static boolean matches(String pattern, String value) {
		return pattern == null || "*".equals(pattern) || pattern.equals(value);
	}
}
