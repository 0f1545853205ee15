package com.dc.xml.loading;

import java.util.List;

/**
 * Stand-in for the platform's load wrapper that stops the loading when its load fails. The
 * stand-in loader throws on the first file it cannot read, so the wrapper hands its load on.
 */
public class HaltableLoad implements Load {

	private final Load load;

	public HaltableLoad(Load load) {
		this.load = load;
	}

	public List<String> caseNames() {
		return load.caseNames();
	}
}
