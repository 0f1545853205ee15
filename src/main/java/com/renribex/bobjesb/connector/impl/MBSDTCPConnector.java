/*
 * Wraps one TCP socket as a Connection. The constructor checks the connector attributes and keeps
 * the map returned by MBSDAdapterUtils.cloneConfigMap. recieveData reads one request through
 * MBSDAdapterUtils.readMessage, responseData writes the reply through
 * MBSDAdapterUtils.writerMessage, and destroy closes the socket. Both transfer methods pass that
 * same stored map to the utility class, so the message format on the wire is decided there from
 * configuration. Read, write and input-stream failures, and missing attributes, are rethrown as
 * ExEsbException with code E203.
 */
package com.renribex.bobjesb.connector.impl;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.MBSDAdapterUtils;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MBSDTCPConnector implements Connection{
	private Log log = LogFactory.getLog(MBSDTCPConnector.class);

	private Socket conn = null;

	private ConnectorConfig config;
	private byte[] requestCache;
	@SuppressWarnings("unused")
	private byte[] responseCache;
	
	@SuppressWarnings("unused")
	private int headLength;
	
	/**
	 * Attribute map handed to readMessage and writerMessage; set once in the constructor.
	 */
	private HashMap map = null;
	
	public MBSDTCPConnector(Socket conn,ConnectorConfig config){
		this.conn = conn;
		this.config = config;
		this.map = config.getAttributes();
		// Missing attributes abort construction, so no connector is built without configuration.
		if(null == this.map){
			if(log.isDebugEnabled()){
				log.debug("通讯接入配置的属性参数为空，抛出通讯接入异常！");
			}
			throw new ExEsbException("20", "E203", "通讯接入配置的属性参数为空，抛出通讯接入异常！", null);
		}
		// The map used from here on is whatever cloneConfigMap returns for the config attributes.
		this.map = MBSDAdapterUtils.cloneConfigMap(this.map);
	}
	

	@Override
	public byte[] recieveData() {
		if(null != this.conn){
			if(log.isInfoEnabled()){
				log.info("[MBSDTCPConnector][recieveData]开始接收报文数据.");
			}
			
			try {
				
				// The result is stored in requestCache and returned; any exception here, runtime
				// ones included, is wrapped into ExEsbException below with the cause kept.
				this.requestCache = MBSDAdapterUtils.readMessage(this.conn,this.map);
				if(log.isInfoEnabled()){
					// The body is logged by decoding the bytes with the platform default charset.
					log.info("数据接收完成，接收数据长度为["+this.requestCache.length+"]，数据内容为：["+new String(this.requestCache)+"]");
				}				
			}catch(Exception e){
				if(log.isErrorEnabled()){
					log.error("从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", e);
				}
				throw new ExEsbException("20", "E203", "从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", null, e);
			}
			return this.requestCache;
		}else{
			if(log.isDebugEnabled()){
				log.debug("链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20", "E203", "链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！", null);
		}
		
		
	}

	@Override
	public void responseData(byte[] backmsg) {
		if(null != this.conn){
			try{
				
				// The same attribute map used for reading is passed, so replies follow the same
				// configured format as requests.
				MBSDAdapterUtils.writerMessage(this.conn, backmsg, this.map);
				
			}catch(Exception e){
				if(log.isErrorEnabled()){
					log.error("响应报文异常！", e);
				}
				throw new ExEsbException("20", "E203", "向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", null, e);
			}
		}else{
			if(log.isDebugEnabled()){
				log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20", "E203", "链接未建立，向输出流中写入返回数据时异常！", null);
		}
	}

	@Override
	public void destroy() {
		// The isClosed check lets destroy be called more than once; a close failure is only
		// logged, so callers get no exception from here.
		if((null != this.conn) && (!this.conn.isClosed())){
			try {
				this.conn.close();
			}catch (IOException e) {
				if(log.isErrorEnabled()){
					log.error("关闭链接时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
	}

	@Override
	public ProtocolRequest getRequest() {
		ProtocolRequest request = new ProtocolRequestImpl();
		try {
		    request.setChannelName(this.config.getChannel());
			// getInputStream is the only call here that throws IOException; the remote address is
			// set as both remote address and remote host.
			request.setInputStream(this.conn.getInputStream());
			request.setRemoteAddr(this.conn.getInetAddress());
			request.setRemoteHost(conn.getInetAddress());
			request.setServerName(conn.getLocalAddress());
			request.setServerPort(conn.getLocalPort());
			return request;
		} catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error("获取链接输入流时捕获IO错误，抛出通讯接入异常！", e);
			}
			throw new ExEsbException("20", "E203", "获取链接输入流时捕获IO错误，抛出通讯接入异常！", null, e);
		}
		
	}

}
