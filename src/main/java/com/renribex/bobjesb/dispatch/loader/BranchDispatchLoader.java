/*
 * Loads the dispatcher registered under "urn:obj:branch-dispatcher". Each load call parses
 * urn-conf.xml via the context class loader, reflectively instantiates the class named in that
 * entry's DispatchConfig and injects the config into the result.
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

public class BranchDispatchLoader implements Loader {

	private static final Log log = LogFactory.getLog(StandardDispatchLoader.class);

	public Object load() {

		if (log.isInfoEnabled()) {
			log.info("加载调度组件开始");
		}

		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		LoadResult res = LoadHelper.load(cl.getResource("urn-conf.xml"), cl);

		HashMap products = res.products;

		// The entry must exist; a null config makes the getClassName calls below throw
		// NullPointerException.
		DispatchConfig dispatchConfig = (DispatchConfig)products.get("urn:obj:branch-dispatcher");

		if (log.isDebugEnabled()) {
			log.debug("加载的调动组件为[" + dispatchConfig.getClassName() + "]");
		}

		ApplicationDispatch dispatch = null;
		try {
			// Class.forName uses this class's defining loader, not the context loader used to read
			// the file.
			dispatch = (ApplicationDispatch)Class.forName(dispatchConfig.getClassName()).newInstance();
		} catch (InstantiationException e) {
			if (log.isErrorEnabled()) {
				log.error("加载应用调度组件, 未找到实现类", e);
			}
		} catch (IllegalAccessException e) {
			if (log.isErrorEnabled()) {
				log.error("加载应用调度组件, 实例化处理类异常", e);
			}
		} catch (ClassNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error("加载应用调度组件, 无法访问处理类异常", e);
			}
		}

		// setConfig is skipped when instantiation failed, so null is returned as the failure
		// signal.
		if (dispatch != null) {
			dispatch.setConfig(dispatchConfig);
		}
		return dispatch;
	}
}
