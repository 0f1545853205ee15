/*
 * Holds one static IBridge and relays each request to it; while no bridge is registered, dispatch
 * returns null.
 */
package com.renribex.bobjesb.bridge;

/**
 * 程序中转器
 */
public class BridgeManager {

	public static IBridge bridge;

	/**
	 * 服务进行转发
	 * 
	 * @param req
	 * @param serviceCode
	 * @return
	 */
	public Object dispatch(Object req, String serviceCode) {
		System.out.println("桥接器接收到IN容器请求");
		Object res = null;
		if (bridge != null) {
			res = bridge.dispatch(req, serviceCode);
		}
		System.out.println("桥接器返回IN容器请求");
		return res;
	}
}
