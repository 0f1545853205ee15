package com.dc.esb.util;

/**
 * Stand-in for the bus SCA runtime's per-thread deploy information: the container sets the deploy
 * Properties of the service it runs (DEPLOYINFO_DISPATCHER, DEPLOYINFO_SERVICE,
 * DEPLOYINFO_SERVICESYSTEM) before the call and removes them after.
 */
public class ThreadLocalHelper {

	private static final ThreadLocal<Object> local = new ThreadLocal<Object>();

	public static Object get() {
		return local.get();
	}

	public static void set(Object value) {
		local.set(value);
	}

	public static void remove() {
		local.remove();
	}
}
