package com.dc.xml.loading;

import java.util.List;

/**
 * Stand-in for the platform's unit of configuration loading: a case (one configuration file,
 * named by its urn) or a suite of loads. The loader walks it through {@link #caseNames()}.
 */
public interface Load {

	/** The urns of the cases under this load, in the order they were added. */
	List<String> caseNames();
}
