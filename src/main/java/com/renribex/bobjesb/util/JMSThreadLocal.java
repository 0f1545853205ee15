/*
 * Gives each thread its own Properties of JMS header values; get returns null until set is called
 * on that thread, and remove clears it.
 */
package com.renribex.bobjesb.util;

import java.util.Properties;

/**
 * 
 * 把JMS报文头属性用ThreadLocal做线程内共享
 *
 */
public class JMSThreadLocal {

	private static ThreadLocal<Properties> threadLocal = new ThreadLocal<Properties>();

	public static void set(Properties prop) {
		threadLocal.set(prop);
	}

	public static Properties get() {
		Properties prop = (Properties) threadLocal.get();
		return prop;
	}

	public static void remove() {
		threadLocal.remove();
	}
}
