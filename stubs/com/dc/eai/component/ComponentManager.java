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
		setProperties(component, LoadHelper.pairs(def, "property"));
		if (!LoadHelper.children(def, "attr").isEmpty()) {
			AdapterConfig config = LoadHelper.adapterConfig(def);
			component.getClass().getMethod("setConfig", AdapterConfig.class).invoke(component, config);
		}
		return component;
	}

	/**
	 * Sets the bean properties: the setter is "set" + the key as written, else "set" + the key
	 * capitalised, else any setter of that name ignoring case, among the setters taking a String,
	 * Object, int, long, boolean or char; the String value is converted to the parameter type.
	 */
	public static void setProperties(Object bean, Map<String, String> props) throws Exception {
		for (Map.Entry<String, String> p : props.entrySet()) {
			String key = p.getKey();
			Method m = setter(bean, "set" + key, false);
			if (m == null) {
				m = setter(bean, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1), false);
			}
			if (m == null) {
				m = setter(bean, "set" + key, true);
			}
			if (m == null) {
				throw new NoSuchMethodException(bean.getClass().getName() + ".set" + key);
			}
			Class<?> t = m.getParameterTypes()[0];
			String v = p.getValue();
			Object arg = v;
			if (t == int.class || t == Integer.class) {
				arg = Integer.valueOf(v.trim());
			} else if (t == long.class || t == Long.class) {
				arg = Long.valueOf(v.trim());
			} else if (t == boolean.class || t == Boolean.class) {
				arg = Boolean.valueOf(v.trim());
			} else if (t == char.class || t == Character.class) {
				arg = Character.valueOf(v.length() == 0 ? ' ' : v.charAt(0));
			}
			m.invoke(bean, arg);
		}
	}

	private static Method setter(Object bean, String name, boolean ignoreCase) {
		for (Method m : bean.getClass().getMethods()) {
			if ((ignoreCase ? m.getName().equalsIgnoreCase(name) : m.getName().equals(name))
					&& m.getParameterTypes().length == 1 && CONVERTIBLE.contains(m.getParameterTypes()[0])) {
				return m;
			}
		}
		return null;
	}

	private static final java.util.List<Class<?>> CONVERTIBLE = java.util.Arrays.<Class<?>>asList(String.class,
			Object.class, int.class, Integer.class, long.class, Long.class, boolean.class, Boolean.class,
			char.class, Character.class);
}
