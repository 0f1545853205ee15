package com.dc.eai.component;

/** Stand-in for the platform's component factory: the host calls load() once per component. */
public interface Loader {

	Object load();
}
