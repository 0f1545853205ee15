/*
 * Produces the front standard dispatcher from the "urn:obj:frontStandard-dispatcher" entry of
 * urn-conf.xml. That file is read through the context class loader every time load runs. The
 * DispatchConfig's class name is instantiated by reflection, and the instance receives that config
 * before it is returned. Start and end of each attempt are logged at info level.
 */
package com.renribex.bobjesb.dispatch.loader;

import com.dc.eai.component.Loader;
import com.dc.eai.load.support.LoadHelper;
import com.dc.xml.loading.LoadResult;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 前置标准调度组件装载器
 */
public class FrontStandardDispatchLoader implements Loader {
	private static final Log log = LogFactory
			.getLog(FrontStandardDispatchLoader.class);

	/**
	 * 加载前置标准调度组件 1、加载urn配置文件 2、获得urn:obj:frontStandard-dispatcher
	 *             配置内容的对象实例(dispatchConfig).
	 * 
	 * @return dispatch 组件
	 */
	public Object load() {
		if (log.isInfoEnabled())
			log.info("[应用调度组件]加载开始...");

		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		LoadResult res = LoadHelper.load(cl.getResource("urn-conf.xml"), cl);

		HashMap products = res.products;

		// If the entry is absent, this is null and getClassName throws NullPointerException.
		DispatchConfig dispatchConfig = (DispatchConfig) products
				.get("urn:obj:frontStandard-dispatcher");

		if (log.isDebugEnabled()) {
			log.debug("[应用调度组件]加载的组件为:[" + dispatchConfig.getClassName()
					+ "]");
		}

		ApplicationDispatch dispatch = null;
		try {
			// Requires a public no-argument constructor; a class that is not an
			// ApplicationDispatch causes an uncaught ClassCastException.
			dispatch = (ApplicationDispatch) Class.forName(
					dispatchConfig.getClassName()).newInstance();
		} catch (InstantiationException e) {
			if (log.isErrorEnabled())
				log.error("[应用调度组件]加载未找到实现类", e);
		} catch (IllegalAccessException e) {
			if (log.isErrorEnabled())
				log.error("[应用调度组件]加载实例化实现类异常", e);
		} catch (ClassNotFoundException e) {
			if (log.isErrorEnabled())
				log.error("[应用调度组件]加载无法访问实现类异常", e);
		}

		if (dispatch != null) {
			dispatch.setConfig(dispatchConfig);
		}

		// The closing message is written whether or not an instance was created.
		if (log.isInfoEnabled())
			log.info("[应用调度组件]加载结束...");

		return dispatch;
	}

}
