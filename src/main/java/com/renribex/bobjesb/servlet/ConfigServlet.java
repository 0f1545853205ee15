/*
 * Sets up the ESB configuration once, when the servlet starts. The ConfigRoot init parameter goes
 * to ESBConfig as its root and is also published as the com.dc.install_path system property. After
 * that, GlobalConfig is made to load its global map, and the map is logged.
 */
package com.renribex.bobjesb.servlet;

import com.renribex.bobjesb.util.GlobalConfig;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(ConfigServlet.class);

	/**
	 * Both settings come from the same ConfigRoot value and are made before GlobalConfig is first
	 * read. If the parameter is missing, System.setProperty throws NullPointerException on the
	 * null value, and the servlet fails to start.
	 */
	public void init(ServletConfig config) throws ServletException {

		// 设置组件系统配置信息
		ESBConfig.setRoot(config.getInitParameter("ConfigRoot"));

		// 设置交易管理配置文件路径
		System.setProperty("com.dc.install_path", config.getInitParameter("ConfigRoot"));

		if (log.isInfoEnabled()) {
			log.info("Application Set ConfigRoot["
					+ ESBConfig.getConfig().getInstallRoot() + "]");
		}

		// 获取ESB系统的全局配置信息
		HashMap globalConfigMap = GlobalConfig.getInstance().getGlobalConfigMap();

		if (log.isInfoEnabled()) {
			log.info("ESB系统全局配置加载完成，内容包括为：["+globalConfigMap+"]");
		}

	}
}
