package com.dc.eai.load.support;

import com.dc.eai.config.AdapterConfig;
import com.dc.xml.loading.Load;
import com.dc.xml.loading.LoadResult;
import com.renribex.bobjesb.util.EsbLoadUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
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
	 * Appends to the root the sections of the configuration files its
	 * {@code <load uri url [mode]>} entries name, as EsbLoadUtil lists them: mode "map" (the
	 * default, mapItrLoad) each folder of the url matching the regex after the uri's last ':' and
	 * allowed by loadlimmits.properties, each .xml file in it (case "a:b:folder:file"); mode "dir"
	 * (dirItrLoad) each .xml file of the url whose name holds a key set to true there; mode
	 * "pattern" (patternItrLoad) each .xml file whose name holds the uri's third part less its
	 * first three characters. A "dir" or "pattern" case "a:b:name" stands for the files named
	 * name.xml or name-*.xml. Each file adds the children of its root element.
	 */
	private static void loadChannelFolders(Element root) throws Exception {
		for (Element e : children(root, "load")) {
			String uri = value(e, "uri");
			String url = value(e, "url");
			String mode = value(e, "mode");
			File dir = new File(new URL(url).getFile());
			Load load = "dir".equals(mode) ? EsbLoadUtil.dirItrLoad(uri, url)
					: "pattern".equals(mode) ? EsbLoadUtil.patternItrLoad(uri, url) : EsbLoadUtil.mapItrLoad(uri, url);
			for (String name : new LinkedHashSet<String>(load.caseNames())) {
				String[] parts = name.split(":");
				String last = parts[parts.length - 1];
				List<File> files = new ArrayList<File>();
				if (mode == null || "map".equals(mode)) {
					files.add(new File(dir, parts[parts.length - 2] + "/" + last + ".xml"));
				} else {
					File[] all = dir.listFiles();
					Arrays.sort(all);
					for (File f : all) {
						String n = f.getName();
						if (n.equals(last + ".xml") || n.endsWith(".xml") && n.lastIndexOf('-') == last.length() && n.startsWith(last)) {
							files.add(f);
						}
					}
				}
				for (File file : files) {
					Element unit = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
					for (Node n = unit.getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n instanceof Element) {
							root.appendChild(root.getOwnerDocument().importNode(n, true));
						}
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
