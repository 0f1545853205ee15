package com.dc.eai.load.support;

import com.dc.eai.config.AdapterConfig;
import com.dc.xml.loading.LoadResult;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the platform's configuration loader. It reads urn-conf.xml once per URL: each
 * {@code <dispatch urn>} becomes a DispatchConfig and each {@code <adapter urn>} an AdapterConfig
 * in {@code products}, keyed by urn. Attribute values may hold {@code ${name}} settings.
 */
public class LoadHelper {

	private static final Map<String, LoadResult> cache = new ConcurrentHashMap<String, LoadResult>();

	public static LoadResult load(URL url, ClassLoader cl) {
		try {
			if (url == null) {
				url = new File(ESBConfig.getConfig().getInstallRoot(), "conf/urn-conf.xml").toURI().toURL();
			}
			LoadResult result = cache.get(url.toString());
			if (result == null) {
				result = parse(url);
				cache.put(url.toString(), result);
			}
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("cannot load " + url, e);
		}
	}

	private static LoadResult parse(URL url) throws Exception {
		LoadResult result = new LoadResult();
		try (InputStream in = url.openStream()) {
			result.root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		loadChannelFolders(result.root);
		for (Element e : children(result.root, "dispatch")) {
			DispatchConfig dc = new DispatchConfig();
			dc.setClassName(value(e, "class"));
			dc.setServiceIdentifyName(value(e, "identify"));
			dc.setConverterName(value(e, "converter"));
			dc.setMappingHandlerName(value(e, "mapping"));
			dc.setServiceExecutorName(value(e, "executor"));
			dc.setSessionManagerName(value(e, "session"));
			dc.setExceptionHandlerName(value(e, "exceptionHandler"));
			dc.setParameters(pairs(e, "param"));
			result.products.put(value(e, "urn"), dc);
		}
		for (Element e : children(result.root, "adapter")) {
			result.products.put(value(e, "urn"), adapterConfig(e));
		}
		return result;
	}

	/**
	 * Appends to the root the sections of the per-channel configuration folders its
	 * {@code <load uri="a:b:regex" url="file:dir">} entries name: each folder of dir matching the
	 * regex and allowed by loadlimmits.properties (EsbLoadUtil.mapItrLoad), each .xml file in it
	 * (case "a:b:folder:file") adding the children of its root element.
	 */
	private static void loadChannelFolders(Element root) throws Exception {
		for (Element e : children(root, "load")) {
			String url = value(e, "url");
			for (String name : com.renribex.bobjesb.util.EsbLoadUtil.mapItrLoad(value(e, "uri"), url).caseNames()) {
				String[] parts = name.split(":");
				File file = new File(new URL(url).getFile(), parts[parts.length - 2] + "/" + parts[parts.length - 1] + ".xml");
				Element unit = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
				for (Node n = unit.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						root.appendChild(root.getOwnerDocument().importNode(n, true));
					}
				}
			}
		}
	}

	/** An AdapterConfig of the element's class and its {@code <attr>} children. */
	public static AdapterConfig adapterConfig(Element e) {
		AdapterConfig ac = new AdapterConfig();
		ac.setImplClassName(value(e, "class"));
		ac.getAttributes().putAll(pairs(e, "attr"));
		return ac;
	}

	/** The element children of the given tag name, in document order. */
	public static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The element's attribute with its settings resolved, or null when absent. */
	public static String value(Element e, String name) {
		return e.hasAttribute(name) ? ESBConfig.getConfig().resolve(e.getAttribute(name)) : null;
	}

	/** name/value pairs of the children of the given tag, in document order. */
	public static HashMap<String, String> pairs(Element parent, String tag) {
		HashMap<String, String> map = new java.util.LinkedHashMap<String, String>();
		for (Element e : children(parent, tag)) {
			map.put(e.getAttribute("name"), value(e, "value"));
		}
		return map;
	}
}
