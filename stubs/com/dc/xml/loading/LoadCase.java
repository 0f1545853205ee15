package com.dc.xml.loading;

import java.util.Collections;
import java.util.List;

/** Stand-in for the platform's load of one configuration file, named by its urn. */
public class LoadCase implements Load {

	private final String name;

	public LoadCase(String name) {
		this.name = name;
	}

	public List<String> caseNames() {
		return Collections.singletonList(name);
	}
}
