/*
 * Hands out one lazily created WebServiceHTTPHandlerImpl to all callers; synchronized so
 * concurrent first calls create only one.
 */
package com.renribex.bobjesb.webservice;

//handler工厂，返回单例的HTTP处理器
public class WebServiceHandlerFactory {
	private static WebServiceHandler webservicehandle = null;

	public synchronized static WebServiceHandler getHttpHandler() {
		if (null == webservicehandle) {
			webservicehandle = new WebServiceHTTPHandlerImpl();
		}
		return webservicehandle;
	}
}
