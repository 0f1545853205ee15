/*
 * Wraps one accepted TCP socket as a Connection that reads a raw request, writes a raw response
 * and then releases the socket. recieveData reads the config attributes, sets the socket read
 * timeout and collects the incoming bytes into requestCache through AdapterUtils.cycleReadMessage.
 * responseData sends the given bytes through a buffered stream over the socket output. The conn,
 * config and stream fields are shared, and destroy closes every stream the two I/O methods opened,
 * so the usual order is receive, respond, then destroy. getRequest describes the same socket as a
 * ProtocolRequest.
 */
package com.renribex.bobjesb.connector.impl;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.AdapterUtils;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPConnectionBuff implements Connection {

	private static Log log = LogFactory.getLog(TCPConnectionBuff.class);

	private static final String TIMEOUT = "timeout";

	private Socket conn = null;

	private InputStream instream = null;

	private OutputStream outstream = null;

	private BufferedInputStream bis = null;

	private BufferedOutputStream bos = null;

	private String connSysName = null;

	/**
	 * Holds the bytes from the latest recieveData call and is replaced on each call.
	 */
	private byte[] requestCache;

	/**
	 * Holds the array last passed to responseData, which is the array written.
	 */
	private byte[] responseCache;

	private ConnectorConfig config;

	public String getConnSysName() {
		return connSysName;
	}

	// 设置配置
	public void setMap(ConnectorConfig config) {
		this.config = config;
	}

	/**
	 * A null conn is kept as given; recieveData and responseData then throw E203 instead of
	 * touching the socket.
	 */
	public TCPConnectionBuff(Socket conn, ConnectorConfig config) {
		super();
		this.conn = conn;
		this.config = config;
	}

	// 接收数据
	public byte[] recieveData() {

		if (null != conn) {

			if (log.isInfoEnabled()) {
				log.info("TCP Buffer报文通讯,开始接收报文数据...");
			}

			try {
				// 1.获取所有配置属性
				HashMap map = this.config.getAttributes();

				// A missing attribute map fails with E201 before any timeout is set or byte is
				// read.
				if (null == map) {
					// 1.1抛出异常
					if (log.isErrorEnabled()) {
						log.error("TCP Buffer报文通讯,通讯接入配置的属性参数为空，抛出通讯接入异常！");
					}
					throw new ExEsbException(
							"20",
							"E201",
							"TCP Buffer报文通讯,读取请求数据时捕获[CONNECTOR_CONFIG_ERROR]异常!", null);
				}
				// Read from the "buffercapacity" attribute and passed unchanged to
				// cycleReadMessage.
				int bufferCapacity = getBufferCapacity(map);
				// 2.获取超时设置
				int timeout = getTimeOut(map);
				// 如果没有设置超时时间，socket会无限阻塞
				conn.setSoTimeout(timeout);
				// 3.从socket中获取输入流对象
				this.instream = conn.getInputStream();
				// 4.获取缓冲输入对象
				bis = new BufferedInputStream(instream);
				// 5.数组输出流对象
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// 6.接收循环接收报文
				AdapterUtils.cycleReadMessage(bis, baos, bufferCapacity);
				requestCache = baos.toByteArray();

				if (log.isInfoEnabled()) {
					log.info("TCP Buffer报文通讯,数据接收完成，最终接收数据长度为["
							+ requestCache.length + "].");
				}
			}

			catch (ExEsbException e) {
				// Rethrown as is, so the generic catch below does not wrap it a second time.
				throw e;
			}
			catch (java.io.IOException e) {
				if (log.isErrorEnabled()) {
					log.error("TCP Buffer报文通讯,从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", e);
				}
				throw new ExEsbException("20",
						"E203",
						"TCP Buffer报文通讯,读取请求数据时捕获[CONNECTOR_RECEIVE_IO_ERROR]异常!", null, e);
			}catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("TCP Buffer报文通讯,从输入流中接收请求数据时捕获异常，抛出通讯接入异常！", e);
				}
				throw new ExEsbException("20",
						"E203",
						"TCP Buffer报文通讯,读取请求数据时捕获[CONNECTOR_COMM_ERROR]异常!", null, e);
			}
		} else {
			if (log.isErrorEnabled()) {
				log.error("TCP Buffer报文通讯,链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20",
					"E203",
					"TCP Buffer报文通讯,读取请求数据时捕获[CONNECTOR_BREAKDOWN]异常!", null);
		}

		return requestCache;
	}
	
	/**
	 * 取超时设置
	 */
	private int getTimeOut(HashMap map) {
		// Converts the "timeout" attribute from seconds to milliseconds: "5" yields 5000, "-1"
		// yields -1000, and null or "" yields 30000.
		int timeout = 0;
		String to = (String) map.get(TIMEOUT);
		if (null != to && !"".equals(to)) {
			// 设置了超时
			timeout = Integer.parseInt((String) map
					.get(TIMEOUT)) * 1000;
		} else {
			// 如果没有设置超时时间，socket会无限阻塞
			timeout = 30000;
		}
		if (log.isDebugEnabled()) {
			log.debug("TCP Buffer报文通讯,设置的超时时间为："
					+ "[" + timeout + "]毫秒！");
		}
		return timeout;
	}
	
	/**
	 * 通过config获取缓冲区大小
	 */
	private int getBufferCapacity(HashMap map){
		// "4096" yields 4096 bytes; null or "" yields 1024. The text is parsed as given, so "0" or
		// a negative number also passes through.
		int bufferCapacity = 0;
		String bc = (String) map.get("buffercapacity");
		if (null != bc && !"".equals(bc)) {
			bufferCapacity = Integer.parseInt(bc);
		} else { // 默认1024个字节
			bufferCapacity = 1024;
		}
		if(log.isDebugEnabled()){
			log.debug("设置的缓冲区大小为：" + "[" + bufferCapacity + "]字节！");
		}
		return bufferCapacity;
	}

	// 向输出流中写入返回数据
	public void responseData(byte[] backmsg) {
		if (null != conn) {
			try {
				this.responseCache = backmsg;

				// 从socket中获取输出流对象
				this.outstream = conn.getOutputStream();
				// 获取缓冲输出对象
				this.bos = new BufferedOutputStream(outstream);

				// 1.获取所有配置属性
				HashMap map = this.config.getAttributes();

				if (null == map) {
					// 1.1抛出异常
					if (log.isErrorEnabled()) {
						log.error("TCP Buffer报文通讯,通讯接入配置的属性参数为空，抛出通讯接入异常！");
					}
					throw new ExEsbException(
							"20",
							"E201",
							"TCP Buffer报文通讯,发送响应数据时捕获[CONNECTOR_CONFIG_ERROR]异常!", null);

				}

				boolean isTimeOut = false;
				// The body runs once: a complete write and flush break out, and a
				// SocketTimeoutException also breaks out, ending the method without any exception.
				// Any other IOException goes to the outer catch and becomes E203.
				while (true) {
					try {

						bos.write(responseCache);
						// 将缓冲区的数据写出到输出流
						bos.flush();
						outstream.flush();
						break;
					} catch (SocketTimeoutException e) {
						isTimeOut = true;
						if (isTimeOut){
							break;
						}
					}
				}

			} catch (java.io.IOException e) {
				if (log.isErrorEnabled()) {
					log.error("TCP Buffer报文通讯,向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", e);
				}
				throw new ExEsbException("20",
						"E203",
						"TCP Buffer报文通讯,向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", null, e);
			}
		} else {
			if (log.isErrorEnabled()) {
				log.error("TCP Buffer报文通讯,链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20",
					"E203",
					"TCP Buffer报文通讯,链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！", null);
		}
	}

	/**
	 * Closes the buffered input, raw input, buffered output, raw output and then the socket. Each
	 * close failure is only logged, so the later closes still run. The fields are not cleared, so
	 * a second call closes them again.
	 */
	public void destroy() {

		if (null != bis) {
			try {
				bis.close();
			} catch (java.io.IOException e) {
				if (log.isErrorEnabled()) {
					log.error("TCP Buffer报文通讯,关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}

		if (null != instream) {
			try {
				instream.close();
			} catch (java.io.IOException e) {
				if (log.isErrorEnabled()) {
					log.error("TCP Buffer报文通讯,关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}

		if (null != bos) {
			try {
				// 关闭缓冲输出对象
				bos.close();
			} catch (java.io.IOException e) {
				if (log.isErrorEnabled()) {
					log.error("TCP Buffer报文通讯,关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}

		if (null != outstream) {
			try {
				// 关闭socket输出流
				outstream.close();
			} catch (java.io.IOException e) {
				if (log.isErrorEnabled()) {
					log.error("TCP Buffer报文通讯,关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}

		if (null != conn) {
			try {
				// 关闭socket链接
				conn.close();
			} catch (java.io.IOException e) {
				if (log.isErrorEnabled()) {
					log.error("TCP Buffer报文通讯,关闭链接时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
	}

	/**
	 * Uses conn without a null check, so this needs a live socket. Both the remote address and the
	 * remote host are set from getInetAddress.
	 */
	public ProtocolRequest getRequest() {

		ProtocolRequest request = new ProtocolRequestImpl();
		try {

			// The channel name comes from config, so a later setMap changes it.
			request.setChannelName(this.config.getChannel());

			request.setInputStream(conn.getInputStream());

			request.setRemoteAddr(conn.getInetAddress());

			request.setRemoteHost(conn.getInetAddress());

			request.setServerName(conn.getLocalAddress());
			request.setServerPort(conn.getLocalPort());

		} catch (java.io.IOException e) {
			if (log.isErrorEnabled()) {
				log.error("TCP Buffer报文通讯,获取链接输入流时捕获IO错误，抛出通讯接入异常！", e);
			}
			throw new ExEsbException("20",
					"E203",
					"TCP Buffer报文通讯,获取链接输入流时捕获IO错误，抛出通讯接入异常！", null, e);

		}
		return request;
	}

}
