package com.renribex.integrator.channel.platform.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the channel platform's table of error codes by key. The platform's own numbering is
 * not known; beside the dispatch codes its callers give (2006 unpack gave nothing, 2007 bad
 * service status, 2008 no service id), the one key the project asks for, "unknown", is given 2005.
 */
public class ExceptionConstant {

	private static final Map<String, String> codes = new HashMap<String, String>();

	static {
		codes.put("unknown", "2005");
	}

	public static String getExceptionCode(String key) {
		return codes.get(key);
	}
}
