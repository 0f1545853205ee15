/*
 * Builds the dispatch component registered under "urn:obj:ext-dispatcher". Each call to load reads
 * urn-conf.xml through the thread's context class loader with LoadHelper and takes the
 * DispatchConfig stored under that key. It then creates an instance of the class named by that
 * config through reflection and passes the same config to the new instance.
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
 * 扩展的调度组件装载器
 */
public class ApplicationDispatchLoader implements Loader {
	private static final Log log = LogFactory.getLog(ApplicationDispatchLoader.class);
	/**
	 * 加载调度组建.
	 * 1、加载urn配置文件
	 * 2、获取urn:obj:ext-dispatcher配置内容的对象实例(dispatchConfig).
	 * 3、通过dispatchConfig获取具体调度器class name。
	 * 4、通过Class.forName(dispatchConfig.getClassName())获取class.
	 * 5、通过Class返回实例instance。
	 * 6、返回instance
	 */
	public Object load() {
		if(log.isInfoEnabled())
			log.info("加载调度组件开始");
		
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		LoadResult res = LoadHelper.load(cl.getResource("urn-conf.xml"),cl);
		//urn-conf.xml.urn:obj:ext-dispatcher
		HashMap products = res.products;

		// The key must be defined in urn-conf.xml; if it is not, dispatchConfig is null and the
		// first getClassName call throws NullPointerException.
		DispatchConfig dispatchConfig = (DispatchConfig) products.get("urn:obj:ext-dispatcher");

		if (log.isDebugEnabled())
			log.debug("加载的调动组件为[" + dispatchConfig.getClassName() + "]");

		ApplicationDispatch dispatch = null;
		try {
			// Class.forName resolves the name through this class's own loader rather than cl, and
			// newInstance requires an accessible no-argument constructor.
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
		
		// Null if any of the three caught exceptions occurred, so callers must check before use.
		return dispatch;
	}
}
