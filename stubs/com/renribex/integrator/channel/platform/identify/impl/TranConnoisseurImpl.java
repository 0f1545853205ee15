package com.renribex.integrator.channel.platform.identify.impl;

import com.dc.eai.data.CompositeData;
import com.dc.eai.load.support.LoadHelper;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.identify.config.TranConfig;
import com.renribex.integrator.channel.platform.identify.others.Condition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Stand-in for the channel platform's transaction identifier. The rules are the
 * {@code <identify channel tranID serviceID mappingID encoding [class]>} entries of urn-conf.xml,
 * each with its {@code <condition position length value/>}s; the rule class defaults to the
 * project's TranConfigIdentifyImpl. The first rule of the channel that matches gives the result;
 * none gives null.
 */
public class TranConnoisseurImpl implements TranConnoisseur {

	private static final String DEFAULT_RULE = "com.renribex.bobjesb.identify.impl.TranConfigIdentifyImpl";

	private Map<String, List<TranConfig>> rules;

	public Identify identify(String channel, CompositeData data) {
		for (TranConfig rule : rules(channel)) {
			if (rule.match(data)) {
				Identify identify = result(channel, rule);
				identify.setData(data);
				return identify;
			}
		}
		return null;
	}

	public Identify identify(String channel, byte[] message) {
		for (TranConfig rule : rules(channel)) {
			if (rule.match(message)) {
				Identify identify = result(channel, rule);
				identify.setMessage(message);
				return identify;
			}
		}
		return null;
	}

	private Identify result(String channel, TranConfig rule) {
		Identify identify = IdentifyFactory.getInstance();
		identify.setChannel(channel);
		identify.setTranID(rule.getTranID());
		identify.setServiceID(rule.getServiceID());
		identify.setMappingID(rule.getMappingID());
		return identify;
	}

	private synchronized List<TranConfig> rules(String channel) {
		if (rules == null) {
			Map<String, List<TranConfig>> map = new LinkedHashMap<String, List<TranConfig>>();
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
			for (Element e : LoadHelper.children(root, "identify")) {
				String cls = LoadHelper.value(e, "class");
				TranConfig rule;
				try {
					rule = (TranConfig) Class.forName(cls == null ? DEFAULT_RULE : cls, true, cl).newInstance();
				} catch (Exception ex) {
					throw new IllegalStateException("bad identify rule class " + cls, ex);
				}
				rule.setTranID(LoadHelper.value(e, "tranID"));
				rule.setServiceID(LoadHelper.value(e, "serviceID"));
				rule.setMappingID(LoadHelper.value(e, "mappingID"));
				rule.setEncoding(LoadHelper.value(e, "encoding"));
				for (Element c : LoadHelper.children(e, "condition")) {
					Condition condition = new Condition();
					condition.setPosition(LoadHelper.value(c, "position"));
					condition.setLength(LoadHelper.value(c, "length"));
					condition.setValue(LoadHelper.value(c, "value"));
					rule.setCondition(condition);
				}
				String ch = LoadHelper.value(e, "channel");
				if (!map.containsKey(ch)) {
					map.put(ch, new ArrayList<TranConfig>());
				}
				map.get(ch).add(rule);
			}
			rules = map;
		}
		List<TranConfig> list = rules.get(channel);
		return list == null ? new ArrayList<TranConfig>() : list;
	}
}
