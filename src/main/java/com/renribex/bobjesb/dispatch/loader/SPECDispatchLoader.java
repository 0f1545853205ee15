/*
 * Produces the dispatcher configured under "urn:obj:SPEC-dispatcher". Each call parses
 * urn-conf.xml through the context class loader and reads the DispatchConfig for that key. It then
 * instantiates the named class reflectively and attaches the config to the returned instance.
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

public class SPECDispatchLoader implements Loader {

	private static final Log log = LogFactory.getLog(SPECDispatchLoader.class);

	public Object load() {
		if (log.isInfoEnabled()){
			log.info("加载调度组件开始");
		}

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		LoadResult res = LoadHelper.load(cl.getResource("urn-conf.xml"), cl);

		HashMap products = res.products;

		// If urn-conf.xml lacks this key, the value is null and getClassName throws
		// NullPointerException.
		DispatchConfig dispatchConfig = (DispatchConfig) products.get("urn:obj:SPEC-dispatcher");

		if (log.isDebugEnabled()){
			// The message is only assembled when debug logging is enabled.
			log.debug(new StringBuilder().append("加载的调动组件为[").append(dispatchConfig.getClassName()).append("]").toString());
		}

		ApplicationDispatch dispatch = null;
		try  {
			// Uses this class's defining loader. A class that is not an ApplicationDispatch throws
			// an uncaught ClassCastException.
			dispatch = (ApplicationDispatch)Class.forName(dispatchConfig.getClassName()).newInstance();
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

		// Null after any caught exception, with setConfig never called.
		return dispatch;
	}
}
