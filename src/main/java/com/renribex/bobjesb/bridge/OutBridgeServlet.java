/*
 * At servlet initialisation, registers a new OutBridge as BridgeManager's static bridge, so later
 * BridgeManager.dispatch calls reach OutBridge.
 */
package com.renribex.bobjesb.bridge;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * 加载OUT桥接器的Servlet
 */
public class OutBridgeServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * 初始化时注册OUT桥接器
	 * 
	 * @param config
	 * @throws ServletException
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		System.out.println("微核心加载IN-OUT桥接器成功...");
		BridgeManager.bridge = new OutBridge();
	}

}
