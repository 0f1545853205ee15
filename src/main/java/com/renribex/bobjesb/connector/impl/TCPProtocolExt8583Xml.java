/*
 * Listens for TCP clients on one local port and turns each accepted socket into a
 * TCPConnectionExt8583Xml connection. start must run first: it stores the connector config, reads
 * the "port" attribute and binds the ServerSocket that getConnection blocks on. refreash closes
 * the listener and calls start again with the stored config.
 */
package com.renribex.bobjesb.connector.impl;

import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.Protocol;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.exception.app.ConnectorException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TCP通讯接入协议接口的实现.
 * 每个实例只监听一个TCPServerSocket.
 */
public class TCPProtocolExt8583Xml implements Protocol {
		
	/**
	 * 日志组件
	 */
	private static Log log = LogFactory.getLog(TCPProtocolExt8583Xml.class);

	/**
	 * Socket服务端
	 */
	private ServerSocket server;
	
	/**
	 * 通讯接入信息
	 */
	private ConnectorConfig config;
	
	/**
	 * 端口名
	 */
	private static final String port_name = "port";

	/**
	 * 若服务端断链则进行重连服务端
	 */
	private void failOver() {

		// The port is looked up again from the stored config, so start must have run before this
		// is called.
		HashMap map = getAttributeMap(config);
		int port = getPort(map, port_name);
		// Retries right after each IOException, with no delay or attempt limit, until an open
		// ServerSocket exists.
		while (null == server || server.isClosed()) {
			try {
				// Backlog of 50 pending connections, bound only to the loopback address, so only
				// connections through the local loopback interface are accepted.
				server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error(new StringBuffer("在端口[").append(port).append(
							"]创建TCP监听时出现IOException，继续重试！"));
				}
			}
		}
	}

	/**
	 * 获取客户端的Socket通道实列
	 * @return 返回客户端Socket的Connection接口实现
	 */
	public Connection getConnection() {
		Connection conn = null;
		try {
			// Blocks until a client connects; an IOException here, including one from a listener
			// closed by refreash, becomes ConnectorException "2108".
			Socket client = server.accept();
			if (null != client) {
				conn = new TCPConnectionExt8583Xml(client, config);
				if (log.isInfoEnabled()) {
					log.info("与客户端建立连接成功");
				}
			}
			return conn;
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("创建链接时捕获IO错误，抛出通讯接入异常！");
			}
			throw new ConnectorException("2108");
		}
	}

	/**
	 * 断开Socket连接，重新连接
	 */
	public void refreash() {
		try {
			server.close();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(new StringBuffer(
						"在关闭TCP监听进行监听刷新时出现IOException，不予处理，继续执行！"));
			}
		}
		// Re-binds with the config stored by the earlier start; if binding fails, start throws
		// ConnectorException "2107".
		start(config);
	}

	/**
	 * 获取Socket配置信息，创建服务端监听
	 * @param config 通讯接入配置信息
	 */
	public void start(ConnectorConfig config) {

		// Stored before binding so that refreash, failOver and getConnection can reuse the same
		// config later.
		this.config = config;
		HashMap map = getAttributeMap(config);
		int port = getPort(map, port_name);
		try {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("创建监听时捕获IO错误，抛出通讯接入异常！");
			}
			throw new ConnectorException("2107");
		}

	}

	/**
	 * 获取通道配置属性参数conAttrMap
	 * @param config 通讯接入配置信息
	 * @return 返回配置属性Map
	 */
	private HashMap getAttributeMap(ConnectorConfig config) {

		HashMap map = config.getAttributes();
		if (null != map) {
			return map;
		}

		if (log.isDebugEnabled()) {
			log.debug("没有获取到通讯接入配置的属性集合，抛出通讯接入异常！");
		}
		// A config without an attribute map cannot supply a port, so this fails with "2105".
		throw new ConnectorException("2105");

	}

	/**
	 * 获取Socket链接的端口号
	 * @param map 获取通道配置属性参数
	 * @param attrname 配置文件中属性名项key值
	 * @return 返回端口号
	 */
	private int getPort(HashMap map, String attrname) {

		String connport = (String) map.get(attrname);
		if (null != connport) {
			// Parsed as a decimal number, so "8583" gives port 8583; a non-numeric value throws
			// NumberFormatException rather than ConnectorException.
			return Integer.parseInt(connport);
		}

		if (log.isDebugEnabled()) {
			log.debug("未获取到通讯接入的端口，抛出通讯接入异常！");
		}
		throw new ConnectorException("2106");
	}

}
