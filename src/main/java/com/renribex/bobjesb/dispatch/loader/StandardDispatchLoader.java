/*
 * Builds the standard dispatcher from the "urn:obj:standard-dispatcher" entry of urn-conf.xml. The
 * file is read through the thread's context class loader on every load call. The class named in
 * the DispatchConfig is created by reflection and then given that same config.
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
 * 标准调度组件装载器
 */
public class StandardDispatchLoader implements Loader {
	
	private static final Log log = LogFactory.getLog(StandardDispatchLoader.class);
	/**
	 * 加载调度组建.
	 * 1、加载urn配置文件;
	 * 2、获得urn:obj:standard-dispatcher配置内容的对象实例(dispatchConfig).
	 * @return dispatch组件
	 */
	public Object load() {
		if(log.isInfoEnabled())
			log.info("加载调度组件开始");
		
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		LoadResult res = LoadHelper.load(cl.getResource("urn-conf.xml"), cl);
		
		HashMap products = res.products;

		// The key must be present; otherwise this is null and the debug line or Class.forName call
		// throws NullPointerException.
		DispatchConfig dispatchConfig = (DispatchConfig) products.get("urn:obj:standard-dispatcher");

		if (log.isDebugEnabled()) {
			log.debug("加载的调动组件为[" + dispatchConfig.getClassName() + "]");
		}
		
		
		ApplicationDispatch dispatch = null;
		try {
			// Class.forName resolves through this class's own loader and newInstance needs an
			// accessible no-argument constructor; a non-ApplicationDispatch class causes an
			// uncaught ClassCastException.
			dispatch = (ApplicationDispatch) Class.forName(
					dispatchConfig.getClassName()).newInstance();
		} catch (InstantiationException e) {
			if (log.isErrorEnabled())
				log.error("加载应用调度组件, 未找到实现类", e);
		} catch (IllegalAccessException e) {
			if (log.isErrorEnabled())
				log.error("加载应用调度组件, 实例化处理类异常", e);
		} catch (ClassNotFoundException e) {
			if (log.isErrorEnabled())
				log.error("加载应用调度组件, 无法访问处理类异常", e);
		}

		if (dispatch != null) {
			dispatch.setConfig(dispatchConfig);
		}
		
		// For example, an entry naming a class missing from the classpath logs a
		// ClassNotFoundException and returns null without setConfig.
		return dispatch;
	}

}
