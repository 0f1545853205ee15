package com.renribex.integrator.channel.platform.convert.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.FieldType;
import com.dc.eai.load.support.LoadHelper;
import com.dc.expr.Exp;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.convert.others.PackUnpackContainerFactory;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.plugin.PluginBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the channel platform's message converter. The rules are the
 * {@code <convert channel tranID class>} entries of urn-conf.xml ({@code *} matches any), each
 * with the converter's bean {@code <property>}s and, for converters that walk one, its IOConfig
 * layout as nested children: {@code <field name type length scale storeMode required option/>},
 * {@code <struct name>...</struct>}, {@code <array name size condition vertical>element</array>}
 * (the element is the array's one child: a struct, field or array). A rule naming the identify's
 * channel and tranID both, else the first rule matching them, chooses the project
 * PackageConverter, created once per rule.
 * errpack uses the same rule as pack. After unpack, and before and after pack, the plugins of the
 * identify's tranID run (PackUnpackContainerFactory).
 */
public class MessageConverterImpl implements MessageConverter {

	private List<Object[]> rules;

	public CompositeData unpack(byte[] message, Identify identify) {
		CompositeData data = new CompositeData();
		Object[] rule = rule(identify);
		((PackageConverter) rule[2]).unpack(new InputPacket(message), data, (IOConfig) rule[3]);
		PackUnpackContainerFactory.execute(identify.getTranID(), "after_unpack", data);
		return data;
	}

	public byte[] pack(CompositeData data, Identify identify) {
		PackUnpackContainerFactory.execute(identify.getTranID(), "before_pack", data);
		OutputPacket out = new OutputPacket();
		Object[] rule = rule(identify);
		((PackageConverter) rule[2]).pack(out, data, (IOConfig) rule[3]);
		byte[] buff = out.getBuff();
		int n = out.getOffset();
		PluginBean packed = new PluginBean();
		packed.setByteArray(buff != null && n > 0 && n < buff.length ? Arrays.copyOf(buff, n) : buff);
		PackUnpackContainerFactory.execute(identify.getTranID(), "after_pack", packed);
		return packed.getByteArray();
	}

	public byte[] errpack(CompositeData data, Identify identify) {
		return pack(data, identify);
	}

	private synchronized Object[] rule(Identify identify) {
		if (rules == null) {
			List<Object[]> list = new ArrayList<Object[]>();
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
			for (Element e : LoadHelper.children(root, "convert")) {
				try {
					Object pc = Class.forName(LoadHelper.value(e, "class"), true, cl).newInstance();
					ComponentManager.setProperties(pc, LoadHelper.pairs(e, "property"));
					IOConfig io = new IOConfig();
					for (Object item : layout(e)) {
						io.add(item);
					}
					list.add(new Object[] { LoadHelper.value(e, "channel"), LoadHelper.value(e, "tranID"), pc, io });
				} catch (Exception ex) {
					throw new IllegalStateException("bad convert rule " + LoadHelper.value(e, "class"), ex);
				}
			}
			rules = list;
		}
		for (Object[] rule : rules) {
			if (identify.getChannel() != null && identify.getChannel().equals(rule[0]) && identify.getTranID() != null
					&& identify.getTranID().equals(rule[1])) {
				return rule;
			}
		}
		for (Object[] rule : rules) {
			if (matches((String) rule[0], identify.getChannel()) && matches((String) rule[1], identify.getTranID())) {
				return rule;
			}
		}
		throw new IllegalStateException("no converter for channel [" + identify.getChannel() + "] tranID ["
				+ identify.getTranID() + "]");
	}

	private static boolean matches(String pattern, String value) {
		return pattern == null || "*".equals(pattern) || pattern.equals(value);
	}

	/** The layout items (FieldIOConfig, StructIOConfig, ArrayIOConfig) among the element's children. */
	private static List<Object> layout(Element parent) {
		List<Object> items = new ArrayList<Object>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String name = LoadHelper.value(e, "name");
			if ("field".equals(e.getTagName())) {
				String type = LoadHelper.value(e, "type");
				FieldType ft = FieldType.getEnum(type == null ? "string" : type);
				if (ft == null) {
					throw new IllegalArgumentException("unknown field type " + type);
				}
				FieldIOConfig f = new FieldIOConfig(name, ft, number(e, "length"), number(e, "scale"),
						LoadHelper.value(e, "storeMode"), "true".equals(LoadHelper.value(e, "required")));
				if (e.hasAttribute("option")) {
					f.setOption(new Exp(LoadHelper.value(e, "option")));
				}
				items.add(f);
			} else if ("struct".equals(e.getTagName())) {
				StructIOConfig s = new StructIOConfig(name);
				for (Object item : layout(e)) {
					s.add(item);
				}
				items.add(s);
			} else if ("array".equals(e.getTagName())) {
				List<Object> elem = layout(e);
				ArrayIOConfig a = new ArrayIOConfig(name, elem.isEmpty() ? null : elem.get(0));
				if (e.hasAttribute("size")) {
					a.setSize(new Exp(LoadHelper.value(e, "size")));
				}
				if (e.hasAttribute("condition")) {
					a.setCondition(new Exp(LoadHelper.value(e, "condition")));
				}
				a.setVertical("true".equals(LoadHelper.value(e, "vertical")));
				items.add(a);
			}
		}
		return items;
	}

	private static int number(Element e, String attr) {
		String v = LoadHelper.value(e, attr);
		return v == null || v.trim().length() == 0 ? 0 : Integer.parseInt(v.trim());
	}
}
