package com.dc.xml.loading;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's named suite of loads, run in the order they were added. */
public class LoadSuite implements Load {

	private String name;

	private final List<Load> loads = new ArrayList<Load>();

	public void setName(String name) {
		this.name = name;
	}

	public void addLoad(Load load) {
		loads.add(load);
	}

	public List<String> caseNames() {
		List<String> names = new ArrayList<String>();
		for (Load load : loads) {
			names.addAll(load.caseNames());
		}
		return names;
	}

	public String toString() {
		return name + loads;
	}
}
