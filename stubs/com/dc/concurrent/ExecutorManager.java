package com.dc.concurrent;

import com.dc.eai.load.support.LoadHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Stand-in for the platform's executor registry. Each {@code <executor name class>} entry of
 * urn-conf.xml is created once, on first request, as {@code new class(ExecutorConfig)} with the
 * entry's {@code <attr>}s. An unknown name, or a failed creation, gives null (callers then run
 * each task on a thread of its own).
 */
public class ExecutorManager {

	private static final Log log = LogFactory.getLog(ExecutorManager.class);

	private static final Map<String, Executor> executors = new ConcurrentHashMap<String, Executor>();

	public static synchronized Executor getExecutor(String name) {
		Executor executor = executors.get(name);
		if (executor != null) {
			return executor;
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		for (Element e : LoadHelper.children(LoadHelper.load(cl.getResource("urn-conf.xml"), cl).root, "executor")) {
			if (name.equals(e.getAttribute("name"))) {
				try {
					executor = (Executor) Class.forName(LoadHelper.value(e, "class"), true, cl)
							.getConstructor(ExecutorConfig.class)
							.newInstance(new ExecutorConfig(name, LoadHelper.pairs(e, "attr")));
					executors.put(name, executor);
				} catch (Exception ex) {
					log.error("cannot create executor [" + name + "]", ex);
				}
			}
		}
		return executor;
	}
}
