/*
 * Wraps one TCP socket as a Connection that reads a request, writes a reply and closes the socket.
 * recieveData reads the timeout, buffer capacity and read-loop count from the ConnectorConfig
 * attribute map, sets the socket read timeout and hands the read to CommunicationHelper.
 * responseData sends with the buffsize field, so a capacity set during recieveData carries over to
 * the reply; if recieveData has not run, the 1 KB default applies. getRequest builds a
 * ProtocolRequest from the socket's addresses and input stream. Failures surface as ExEsbException
 * in code group "20".
 */
package com.renribex.bobjesb.connector.impl;

import com.bob.esb.beis.helper.communication.CommunicationHelper;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BEISTCPConnection implements Connection{
	
	private static Log log = LogFactory.getLog(com.renribex.bobjesb.connector.impl.BEISTCPConnection.class); 
	
	/**
	 * Keys looked up in the config attribute map; the timeout value is given in seconds.
	 */
	private static final String TIMEOUT = "timeout";
	private static final String BUFFSIZE = "buffercapacity";
	private static final String SocketCircleReaderTimes ="socketCircleReaderTimes";
	
	//默认通讯缓冲区（默认为1KB）
	private int buffsize = 1*1024;
	/**
	 * When null, recieveData and responseData throw E203 and destroy does nothing.
	 */
	private Socket conn = null;
	private byte[] requestCache; 
	private byte[] responseCache;
	private ConnectorConfig config;
	
	/**
	 * Replaces the config whose attributes are read again on every receive and response call.
	 */
	public void setMap(ConnectorConfig config){
		this.config=config;
	}
	
	public BEISTCPConnection(Socket conn, ConnectorConfig config){
		this.conn=conn;
		this.config=config;
	}
	
	public byte[] recieveData(){
		if(null != conn){	
			if(log.isInfoEnabled()){
				log.info("BEIS报文通讯,开始接收报文数据...");
			}
			try{
				HashMap map = config.getAttributes();
				if(null == map){//通讯接入配置项属性参数为空
					if(log.isErrorEnabled()){
						log.error("BEIS报文通讯,通讯接入配置的属性参数为空，抛出通讯接入异常！");
					}
					throw new ExEsbException("20","E201",
							"BEIS报文通讯,读取请求数据时捕获[CONNECTOR_CONFIG_ERROR]异常!",null);
				}else {
					//获取超时时间的配置参数值
					int timeout = getTimeOut(map);
					// Assigned to the field, not a local, so a later responseData sends with the
					// same capacity.
					buffsize = getBuffsize(map);
					int socketCircleReaderTimes = getSocketCircleReaderTimes(map);
					//设置超时时间（单位为毫秒）
					conn.setSoTimeout(timeout);
					requestCache = CommunicationHelper.receiveMessage(conn,timeout,buffsize,socketCircleReaderTimes);
					if(log.isInfoEnabled()){
						log.info("BEIS报文通讯,数据接收完成，最终接收数据长度为["+requestCache.length+"].");
					}
				}
			}catch(IOException e){
				if(log.isErrorEnabled()){
					log.error("BEIS报文通讯,从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！",e);
				}
				throw new ExEsbException("20", "E203",
						"BEIS报文通讯,读取请求数据时捕获[CONNECTOR_RECEIVE_IO_ERROR]异常!",null,e);
			}catch(ExEsbException e){
				throw e;
			}catch(Exception e){
				if(log.isErrorEnabled()){
					log.error("BEIS报文通讯,从输入流中接收请求数据时捕获异常，抛出通讯接入异常！",e);
				}
				throw new ExEsbException("20", "E203",
						"BEIS报文通讯,读取请求数据时捕获[CONNECTOR_COMM_ERROR]异常!",null,e);
			}
	        return this.requestCache;
		}else{//连接未建立
			if(log.isErrorEnabled()){
				log.error("BEIS报文通讯,链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20","E203",
					"BEIS报文通讯,读取请求数据时捕获[CONNECTOR_BREAKDOWN]异常!",null);
		}
	}
	
	/**
	 * 直接获取通讯接入配置项中通讯接入的buffercapacity参数
	 * @param map
	 * @return
	 */
	private int getBuffsize(HashMap map) {
		int buffsize = 1*1024;
		String to = (String)map.get(BUFFSIZE);
		if(null != to && !"".equals(to)){
			// A non-numeric value throws NumberFormatException, which recieveData's generic catch
			// turns into E203.
			buffsize = Integer.parseInt(to);
		}
		if(log.isDebugEnabled()){
			log.debug("BEIS报文通讯,设置的通讯缓冲区大小为："+"["+buffsize+"]！");
		}
		return buffsize;
	}
	

	/**
	 * 直接获取通讯接入配置项中通讯接入的socketCircleReaderTimes参数
	 * @param map
	 * @return
	 */
	private int getSocketCircleReaderTimes(HashMap map) {
		// Used when the key is absent or empty; the value is passed unchanged to
		// CommunicationHelper.receiveMessage.
		int socketCircleReaderTimes = 5000;
		String to = (String)map.get(SocketCircleReaderTimes);
		if(null != to && !"".equals(to)){
			socketCircleReaderTimes = Integer.parseInt(to);
		}
		if(log.isDebugEnabled()){
			log.debug("BEIS报文通讯,设置的通讯报文读取次数大小为："+"["+socketCircleReaderTimes+"]！");
		}
		return socketCircleReaderTimes;
	}
	/**
	 * <b>function:</b>
	 * 直接获取通讯接入配置项中通讯接入的timeout参数
	 * @param map
	 * @return
	 */
	private int getTimeOut(HashMap map) {
		int timeout = 0;
		String to = (String)map.get(BEISTCPConnection.TIMEOUT);
		if(null == to || "".equals(to)){
			//默认超时时间30秒
			timeout = 30*1000;
		}else {
			// Converts seconds to milliseconds, e.g. "15" gives 15000; "0" gives 0, which
			// Socket.setSoTimeout treats as an infinite timeout.
			timeout = Integer.parseInt(to)*1000;
		}
		if(log.isDebugEnabled()){
			log.debug("BEIS报文通讯,设置的超时时间为："+"["+timeout+"]毫秒！");
		}
		return timeout;
	}
	
	public void responseData(byte[] backmsg){
		if(null != conn){	
			try{
				// Stored before the config check, so responseCache holds the reply even when the
				// map is missing.
				this.responseCache=backmsg;
				HashMap map = config.getAttributes();
				if(null == map){//通讯接入配置项属性参数为空
					if(log.isErrorEnabled()){
						log.error("BEIS报文通讯,通讯接入配置的属性参数为空，抛出通讯接入异常！");
					}
					throw new ExEsbException("20","E201",
							"BEIS报文通讯,发送响应数据时捕获[CONNECTOR_CONFIG_ERROR]异常!",null);
				}else {
					// The map is only checked for null here; buffsize comes from the last
					// recieveData or the 1024 default.
					CommunicationHelper.sendMessage(this.responseCache, this.conn,buffsize);
				}
			}catch(IOException e){
				if(log.isErrorEnabled()){
					log.error("BEIS报文通讯,向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！",e);
				}
				throw new ExEsbException("20", "E203",
						"BEIS报文通讯,向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！",null,e);
			}
		}else{//连接未建立
			if(log.isErrorEnabled()){
				log.error("BEIS报文通讯,链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20","E203",
					"BEIS报文通讯,链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！",null);
		}
	}
	
	
	/**
	 * A close failure is only logged, so destroy does not throw on IO errors.
	 */
	public void destroy(){
		if(null != conn){
			try{
				conn.close();
			}catch(IOException e){
				if(log.isErrorEnabled()){
					log.error("BEIS报文通讯,关闭链接时捕获IO错误，抛出通讯接入异常！",e);
				}
			}
		}
	}
	
	/**
	 * An IOException while reading the socket's streams or addresses is logged and rethrown as
	 * E203.
	 */
	public ProtocolRequest getRequest(){
		ProtocolRequest request = new ProtocolRequestImpl();
		try{
			request.setChannelName(this.config.getChannel());
			request.setInputStream(conn.getInputStream());//输入流通道
        	// The same InetAddress fills both the remote address and the remote host.
        	request.setRemoteAddr(conn.getInetAddress());//请求来源地址
        	request.setRemoteHost(conn.getInetAddress());
        	request.setServerName(conn.getLocalAddress());//服务名称
        	request.setServerPort(conn.getLocalPort());	//服务器端口
			return request;
		}catch(IOException e){
			if(log.isErrorEnabled()){
				log.error("CBOD报文通讯,获取链接输入流时捕获IO错误，抛出通讯接入异常！",e);
			}
			throw new ExEsbException("20", "E203",
					"BEIS报文通讯,获取链接输入流时捕获IO错误，抛出通讯接入异常！",null,e);
		}
	}
	
}
