package com.renribex.integrator.channel.platform.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Stand-in for the channel platform's plugin runner factory: the runner calls, in list order,
 * each plugin's one-argument execute method that accepts the data.
 */
public class PluginExecutorFactory {

	public static PluginExecutor getInstance(List plugins) {
		if (plugins == null || plugins.isEmpty()) {
			return null;
		}
		return new PluginExecutor() {
			public void execute(List list, Object data) {
				for (Object plugin : list) {
					invoke(plugin, data);
				}
			}
		};
	}

	private static void invoke(Object plugin, Object data) {
		for (Method m : plugin.getClass().getMethods()) {
			if (m.getName().equals("execute") && m.getParameterTypes().length == 1
					&& (data == null || m.getParameterTypes()[0].isInstance(data))) {
				try {
					m.invoke(plugin, data);
					return;
				} catch (InvocationTargetException e) {
					Throwable t = e.getCause();
					throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException("plugin " + plugin + " takes no " + data);
	}
}
