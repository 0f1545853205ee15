package com.dc.eai.component;

/** Stand-in for the platform's access point to the one component container. */
public class ComponentManagerGetter {

	private static final ComponentManager manager = new ComponentManager();

	public static ComponentManager getManager() {
		return manager;
	}
}
