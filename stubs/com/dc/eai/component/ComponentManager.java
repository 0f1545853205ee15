package com.dc.eai.component;

import com.dc.eai.config.AdapterConfig;
import com.dc.eai.load.support.LoadHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Stand-in for the platform's named-component container. Each {@code <component name>} of
 * urn-conf.xml is created on first request, once: by its {@code loader} (a Loader class, reading
 * {@code conf}, the urn-conf.xml of its own deployment unit, when given), or as
 * an instance of {@code class} given an AdapterConfig of its {@code <attr>}s through setConfig
 * and its {@code <property>}s through bean setters. Creation is serialised and re-entrant: a
 * component that asks for itself while being created gets the half-built instance. An unknown
 * name, or a failed creation, gives null.
 */
public class ComponentManager {

	private static final Log log = LogFactory.getLog(ComponentManager.class);

	private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();

	private final Map<String, Object> creating = new HashMap<String, Object>();

	private Map<String, Element> definitions;

	public Object getComponent(String name) {
		if (name == null) {
			return null;
		}
		Object component = components.get(name);
		if (component != null) {
			return component;
		}
		synchronized (this) {
			component = components.get(name);
			if (component != null || creating.containsKey(name)) {
				return component != null ? component : creating.get(name);
			}
			Element def = definitions().get(name);
			if (def == null) {
				log.warn("no component named [" + name + "]");
				return null;
			}
			creating.put(name, null);
			try {
				component = create(name, def);
				if (component != null) {
					components.put(name, component);
				}
			} catch (Exception e) {
				log.error("cannot create component [" + name + "]", e);
			} finally {
				creating.remove(name);
			}
			return component;
		}
	}

	/** Names of the components marked {@code startup="true"}, in document order. */
	public synchronized java.util.List<String> getStartupNames() {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (Map.Entry<String, Element> e : definitions().entrySet()) {
			if ("true".equals(e.getValue().getAttribute("startup"))) {
				names.add(e.getKey());
			}
		}
		return names;
	}

	private Map<String, Element> definitions() {
		if (definitions == null) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Element root = LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root;
			Map<String, Element> map = new java.util.LinkedHashMap<String, Element>();
			for (Element e : LoadHelper.children(root, "component")) {
				map.put(e.getAttribute("name"), e);
			}
			definitions = map;
		}
		return definitions;
	}

	private Object create(String name, Element def) throws Exception {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		String loader = LoadHelper.value(def, "loader");
		if (loader != null) {
			// conf= names the urn-conf.xml of the component's own deployment unit: the Loader runs
			// under a class loader that finds that resource under the name urn-conf.xml.
			final String conf = LoadHelper.value(def, "conf");
			Thread.currentThread().setContextClassLoader(conf == null ? cl : new ClassLoader(cl) {
				public java.net.URL getResource(String res) {
					return super.getResource("urn-conf.xml".equals(res) ? conf : res);
				}
			});
			try {
				return ((Loader) Class.forName(loader, true, cl).newInstance()).load();
			} finally {
				Thread.currentThread().setContextClassLoader(cl);
			}
		}
		Object component = Class.forName(LoadHelper.value(def, "class"), true, cl).newInstance();
		creating.put(name, component);
		for (Map.Entry<String, String> p : LoadHelper.pairs(def, "property").entrySet()) {
			setProperty(component, p.getKey(), p.getValue());
		}
		if (!LoadHelper.children(def, "attr").isEmpty()) {
			AdapterConfig config = LoadHelper.adapterConfig(def);
			component.getClass().getMethod("setConfig", AdapterConfig.class).invoke(component, config);
		}
		return component;
	}

	/** Calls the bean setter of the property with the value converted to its parameter type. */
	public static void setProperty(Object bean, String property, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				Class<?> t = m.getParameterTypes()[0];
				Object arg = value;
				if (t == int.class || t == Integer.class) {
					arg = Integer.valueOf(value.trim());
				} else if (t == long.class || t == Long.class) {
					arg = Long.valueOf(value.trim());
				} else if (t == boolean.class || t == Boolean.class) {
					arg = Boolean.valueOf(value.trim());
				} else if (t != String.class && t != Object.class) {
					continue;
				}
				m.invoke(bean, arg);
				return;
			}
		}
		throw new NoSuchMethodException(bean.getClass().getName() + "." + setter);
	}
}
