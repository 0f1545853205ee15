/*
 * Creates the dispatch component whose DispatchConfig sits under "urn:obj:BOB-dispatcher" in
 * urn-conf.xml. The file is loaded through the context class loader on each call. The named class
 * is instantiated reflectively and then receives the config it came from.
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
 * BOB调度组件装载器
 */
public class BOBDispatchLoader implements Loader {
	private static final Log log = LogFactory.getLog(StandardDispatchLoader.class);
	/**
	 * 加载调度组件.
	 * 1、加载urn配置文件;
	 * 2、获得urn:obj:BOB-dispatcher配置内容的对象实例(dispatchConfig).
	 * @return dispatch 组件
	 */
	public Object load() {
		if(log.isInfoEnabled())
			log.info("加载调度组件开始");
		
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		LoadResult res = LoadHelper.load(cl.getResource("urn-conf.xml"), cl);
		
		HashMap products = res.products;

		// A missing entry yields null here, and the debug line or Class.forName call then throws
		// NullPointerException.
		DispatchConfig dispatchConfig = (DispatchConfig) products.get("urn:obj:BOB-dispatcher");

		if (log.isDebugEnabled()) {
			log.debug("加载的调动组件为[" + dispatchConfig.getClassName() + "]");
		}
		
		
		ApplicationDispatch dispatch = null;
		try {
			// The named class needs a public no-argument constructor and must implement
			// ApplicationDispatch, or the cast throws ClassCastException, which is not caught.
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
		
		// For example, if the entry names a class absent from the classpath,
		// ClassNotFoundException is logged, setConfig is skipped and null is returned.
		return dispatch;
	}

}
