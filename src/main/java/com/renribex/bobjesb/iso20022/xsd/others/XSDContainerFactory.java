/*
 * Lazily builds one shared ConfigContainerImpl on the first call and returns that same instance on
 * every later call, under the class lock.
 */
package com.renribex.bobjesb.iso20022.xsd.others;

import com.renribex.integrator.channel.platform.config.ConfigContainer;
import com.renribex.integrator.channel.platform.config.impl.ConfigContainerImpl;

/**
 * 用于xsd映射使用的副本容器工厂
 * */
public class XSDContainerFactory {
	private static ConfigContainer cc;

	/**
	 * 如果为空，新建一个。
	 * */
	public static synchronized ConfigContainer getContainer() {
		if (cc == null) {
			cc = new ConfigContainerImpl();
		} 
		return cc;
	}
}
