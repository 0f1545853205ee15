/*
 * Produces the dispatcher configured under "urn:obj:asyncfile-dispatcher". Every load call
 * re-reads urn-conf.xml via the context class loader, looks up the DispatchConfig under that key,
 * instantiates the class it names and attaches the config to that instance.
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

public class AsyncFileDispatchLoader implements Loader {
	private static final Log log = LogFactory.getLog(AsyncFileDispatchLoader.class);

	public Object load() {
		if(log.isInfoEnabled())
			log.info("加载调度组件开始");
		
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		LoadResult res = LoadHelper.load(cl.getResource("urn-conf.xml"),
				cl);
		HashMap products = res.products;

		// If the key is missing, this is null and the following getClassName call throws
		// NullPointerException.
		DispatchConfig dispatchConfig = (DispatchConfig) products
				.get("urn:obj:asyncfile-dispatcher");

		if (log.isDebugEnabled())
			log.debug("加载的调动组件为[" + dispatchConfig.getClassName() + "]");

		ApplicationDispatch dispatch = null;
		try {
			// A configured class that does not implement ApplicationDispatch fails here with
			// ClassCastException, which none of the catch clauses below handle.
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

		// setConfig runs only on a created instance; after a caught failure, null is returned
		// without it.
		if (dispatch != null) {
			dispatch.setConfig(dispatchConfig);
		}
		
		return dispatch;
	}
}
