package com.dc.xml.loading;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Stand-in for the platform's load result: the urn products of one configuration file, and the
 * file's root element for the host's own sections.
 */
public class LoadResult {

	public HashMap products = new HashMap();

	public Element root;
}
