/*
 * Listens on a configured port bound to the loopback address and wraps each accepted socket in a
 * TCPConnectionExt8583. start stores the config and creates the server socket, and must run before
 * getConnection, which blocks on accept. refreash closes the current socket and runs start again
 * with the stored config. A missing attribute map, a missing port, a failed bind or a failed
 * accept raise ConnectorException 2105, 2106, 2107 or 2108.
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
 * 在行内通讯总线中通过TCP通道接入的8583报文格式的外部请求。
 */

public class TCPProtocolExt8583 implements Protocol {
	/**
	 * 日志
	 */
	private static Log log = LogFactory.getLog(TCPProtocolExt8583.class);

	/**
	 * 与外界进行通讯的服务端套接字
	 */
	private ServerSocket server;

	/**
	 * TCP通道配置的信息
	 */
	private ConnectorConfig config;
	
	/**
	 * Attribute key holding the listening port.
	 */
	private final static String port_name = "port";
	/**
	 * 失败恢复机制，当服务套接字不存在或已关闭时，
	 * 重新创建服务器套接字，确保得到的服务套接字是存在的。
	 */
	private void failOver() {
		HashMap map = getAttributeMap(config);
		int port = getPort(map,port_name );
		while( null==server||server.isClosed()){
			try {
				server=new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				if(log.isErrorEnabled()){
					log.error("在端口["+port+"]创建TCP监听时出现IOException，继续重试！");
				}
			}
		}
	}
	

	/**
	 * 初始化配置工作，ConnectorConfig为TCP协议配置文件的信息转换而成的一个配置对象。
	 * 该方法的主要工作是，在配置的端口上得到相应的TCP服务套接字。
	 */
	public void start(ConnectorConfig config){		
		this.config=config;
		HashMap map = getAttributeMap(config);
		int port = getPort(map,port_name );		
		try {
			// Backlog of 50 pending connections; binding to loopback means only clients on this
			// host can connect.
			server=new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error("创建监听时捕获IO错误，抛出通讯接入异常！");
			}
			throw new ConnectorException("2107");
		}
	}
	
	/**
	 * 刷新监听：关闭旧的服务套接字（关闭失败时只记录日志），
	 * 再按当前配置调用start重新创建服务套接字。
	 */
	public void refreash() {
		try {
			server.close();
		} catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error("在关闭TCP监听进行监听刷新时出现IOException，不予处理，继续执行！");
			}
			
		}
		// If start throws here, the old socket is already closed and server keeps pointing to it.
		start(config);
	}

	/**
	 * 通过调用服务套接字的accept()方法来获取从客户端发过来的连接请求，
	 * 并将得到的Socket包装为TCPConnectionExt8583实例返回。
	 */
	public Connection getConnection() {
		Connection conn=null;
		Socket client;
		try {
			// Blocks until a client connects; the success log below is written only when a socket
			// was returned.
			client=server.accept();
			if(null!=client){
				conn=new TCPConnectionExt8583(client,config);
				if(log.isInfoEnabled()){
					log.info("与客户端建立连接成功");
				}
			}
		} catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error("创建链接时捕获IO错误，抛出通讯接入异常！");
			}
			throw new ConnectorException("2108");
		}
		return conn;
	}
	
	/**
	 * 从ConnectorConfig配置类中取出包含TCP协议配置文件内容的相关属性集合
	 * 
	 * @param config
	 *            异化通道接入TCP的配置信息
	 * @return HashMap TCP通道的属性集合
	 */
	private HashMap getAttributeMap(ConnectorConfig config) {
		HashMap map = config.getAttributes();
		if (null!=map) {
			return map;
		}
		if(log.isDebugEnabled()){
			log.debug("没有获取到通讯接入配置的属性集合，抛出通讯接入异常！");
		}
		throw new ConnectorException("2105");
	}
	
	/**
	 * 从TCP协议的属性集合中取出端口配置属性的值
	 * @param map TCP通道的属性集合
	 * @param attrname 端口属性名
	 * @return 端口号
	 */
	private int getPort( HashMap map, String attrname) {
		String connport=(String) map.get(attrname);
		if(null!=connport){
			// Parses the port as decimal, e.g. "9001" gives 9001; non-numeric text throws an
			// uncaught NumberFormatException.
			return Integer.parseInt(connport);
		}
		if(log.isDebugEnabled()){
			log.debug("未获取到通讯接入的端口，抛出通讯接入异常！");
		}
		throw new ConnectorException("2106");	
	}
	
}
