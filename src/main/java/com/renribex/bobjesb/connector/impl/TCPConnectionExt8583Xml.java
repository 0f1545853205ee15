/*
 * Reads one length-framed request from an accepted socket and writes a framed reply back on the
 * same socket. recieveData reads a 10-byte ASCII length header, decrypts the header and body
 * unless the "encrypt" attribute is "n" or "N", and returns the body bytes. It also stores the
 * encoding and the encrypt flag in fields, and responseData reuses both to encode and frame the
 * reply. So recieveData must run before responseData for the reply to match the request's
 * settings; otherwise UTF-8 and no encryption apply. destroy closes every stream opened by the two
 * methods, then the socket.
 */
package com.renribex.bobjesb.connector.impl;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.AdapterUtils;
import com.renribex.bobjesb.util.ConnTools;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.EncryTool;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPConnectionExt8583Xml implements Connection {
	/**
	 * 日志
	 */
	private static Log log = LogFactory.getLog(TCPConnectionExt8583Xml.class);

	private Socket conn = null;

	private InputStream instream = null;

	private OutputStream outstream = null;
	
	private BufferedInputStream bis = null;
	
	private BufferedOutputStream bos = null;

	private ConnectorConfig config;

	/**
	 * Body bytes returned by recieveData, after decryption when encryption is on.
	 */
	private byte[] requestCache;

	/**
	 * Framed reply bytes built by the most recent responseData call.
	 */
	private byte[] responseCache;
	
	/**
	 * Set on every recieveData call; stays false until the first one, so responseData then uses
	 * the plain header.
	 */
	private boolean encrypt;//是否需要加解密，true表示需要，false表示不需要
	
	private String encoding = "UTF-8";
	
	/**
	 * 
	 * @param conn
	 *            Socket的实例
	 * @param config
	 *            TCP通道配置的信息
	 */
	public TCPConnectionExt8583Xml(Socket conn, ConnectorConfig config) {
		this.conn = conn;
		this.config = config;
	}

	/**
	 * Closes the buffered wrappers, then the raw streams, then the socket; each close failure is
	 * only logged, so later resources are still closed. The null checks cover streams that
	 * recieveData or responseData never opened.
	 */
	public void destroy() {

		if (null != this.bis) {
			try {
				this.bis.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
		if (null != this.instream) {
			try {
				this.instream.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
		
		if (null != this.bos) {
			try {
				this.bos.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
		if (null != this.outstream)
			try {
				this.outstream.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		if (null != this.conn) {
			try {
				this.conn.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭链接时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
	}

	/**
	 * Exposes the socket's raw input stream and addresses to the platform. Both remote address and
	 * remote host get the peer InetAddress. An IOException becomes ExEsbException E203.
	 */
	public ProtocolRequest getRequest() {
		ProtocolRequest request = new ProtocolRequestImpl();
		try {
			request.setChannelName(this.config.getChannel());
			request.setInputStream(conn.getInputStream());
			request.setRemoteAddr(this.conn.getInetAddress());
			request.setRemoteHost(this.conn.getInetAddress());
			request.setServerName(this.conn.getLocalAddress());
			request.setServerPort(this.conn.getLocalPort());
			return request;
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("获取链接输入流时捕获IO错误，抛出通讯接入异常！", e);
			}
			throw new ExEsbException("20", "E203",
					"获取链接输入流时捕获IO错误，抛出通讯接入异常！", null, e);
		}
	}

	/*
	 * @return byte[] 直接返回请求报文数据
	 */
	public byte[] recieveData() {
		if (this.conn == null) {
			if (log.isErrorEnabled()) {
				log.error("链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20", "E203",
					"行内XML通讯,链接未建立，从输入流中读取请求数据时异常！", null);
		}
		if (log.isInfoEnabled()) {
			log.info("[TCPConnectionExt8583Xml][recieveData]开始接收数据");
		}
		try {
			// 获取通讯接入配置的属性参数 配置信息包括:timeout 超时时间,buffercapacity 缓冲区大小
			// encoding:网络传输字节流是按照指定的字符集生成字节流的
			HashMap map = this.config.getAttributes();
			if (null == map) {
				if (log.isDebugEnabled()) {
					log.debug("通讯接入配置的属性参数为空，抛出通讯接入异常！");
				}
				throw new ExEsbException("20", "E203",
						"行内XML通讯,通讯接入配置的属性参数为空，抛出通讯接入异常！", null);
			}

			// 设置接收到的数据的文件码格式 默认采用UTF-8格式
			this.encoding = getEncoding(map);
			if (log.isDebugEnabled()) {
				log.debug("设置的编码格式encoding为: [" + this.encoding + "]");
			}
			
			// 获取超时时间 并且对获取到的超时时间进行处理
			final int timeout = getTimeOut(map);
			this.conn.setSoTimeout(timeout);
			
			this.instream = this.conn.getInputStream();
			bis = new BufferedInputStream(instream);  //将字节输入流包装成 BufferedInputStream
			// 获取缓冲区大小
			final int bufferCapacity = getBufferCapacity(map);
	
			
			// 定义存放长度的10字节数组
			byte[] lengthByte = new byte[10];
			// 获取行内请求报文头实际读取的报文头	长度
			int len = getBuffData(bis, bufferCapacity, lengthByte, 10);
			
			if (10 != len) { // 实际读取长度与应读长度不符时，抛出异常
				throw new ExEsbException("20", "E203",
						"XML8583报文适配器读报文头实际读取长度与应读长度不符！", null);
			}
			
			
			// Encryption is on unless the attribute is exactly "n" or "N", so a missing attribute
			// or a value such as "no" means encrypted; then the header itself is decrypted before
			// parsing.
			if (map.get("encrypt")!= null 
					&& ( map.get("encrypt").equals("n") || map.get("encrypt").equals("N")) ) {
				this.encrypt = false;
			} else {
				this.encrypt = true;
				lengthByte = EncryTool.decrypt(lengthByte);
			}
			
			// 获取行内报文长度值。
			final int revLength = Integer.parseInt(new String(lengthByte));
			if (log.isDebugEnabled()) {
				log.debug("需要接受到得长度值为[" + revLength + "]");
			}
			if (revLength < 0) { // 长度值为负数时抛出异常
				throw new ExEsbException("20", "E203",
						"XML8583报文长度值非法！", null);
			}
			// Caps the body at 50,000,000 bytes before the array is allocated.
			if (revLength > 50000000) { // len>50M 抛出异常
				throw new ExEsbException("20", "E203",
						"XML8583报文长度超过允许最大长度！", null);
			}
		
			
			//初始化存储请求报文的数组(请求报文的长度值在报文头中)
			this.requestCache = new byte[revLength];
			
			// 读取请求报文内容，获取实际读取长度
			len = getBuffData(bis, bufferCapacity, this.requestCache, revLength);

			
			if (revLength != len) { 
				// 实际读取长度与应读长度不符时，抛出异常
				throw new ExEsbException("20", "E203",
						"XML8583报文适配器读报文内容实际读取长度与应读长度不符！", null);
			}
		
			// Decryption runs only after the full ciphertext is read, so the returned length can
			// differ from revLength, as the log line reports.
			if (this.encrypt) {
				this.requestCache = EncryTool
						.decrypt(this.requestCache);
			}		
			if (log.isInfoEnabled()) {
				log.info("数据接收完成，最终接收数据长度为["+requestCache.length+"].");
			}
			
		} catch (ExEsbException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ExEsbException("20", "E203",
					"行内XML通讯适配器接收请求报文数据异常！", null, e);
		}
		return requestCache;
	}

	/*
	 * 按接收时的编码和加密方式加上报文头后，向输出流写入返回数据
	 */
	public void responseData(byte[] backmsg) {
		if (this.conn == null) {
			if (log.isDebugEnabled()) {
				log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20", "E203",
					"行内XML通讯,向输出流中写入返回数据时捕获IO异常！", null);
		}

		try {
			// Decodes with the platform default charset, then re-encodes with the charset recorded
			// by recieveData.
			backmsg = new String(backmsg).getBytes(this.encoding);
			// The encrypt flag from the last recieveData chooses the header helper, so the reply
			// is framed the same way as the request.
			if (this.encrypt) {
				this.responseCache = DataTools.addHead(backmsg);
			} else {
				this.responseCache = ConnTools.addHead(backmsg);
			}
			// Stored in fields so that destroy can close them.
			outstream = conn.getOutputStream();
			bos = new BufferedOutputStream(outstream);
			boolean isTimeOut = false;
			// A successful write flushes both streams and returns. A SocketTimeoutException leaves
			// the loop, and the method returns without throwing; other IOExceptions reach the
			// catch below.
			while (true) {
				try {
					bos.write(responseCache);
					bos.flush();
					outstream.flush();
					return;
				} catch (SocketTimeoutException ex) {
					// 写入超时时直接结束
					isTimeOut = true;
					if (isTimeOut) {
						break;
					}
				}
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", e);
			}
			throw new ExEsbException("20", "E203",
					"行内XML通讯,向输出流中写入返回数据时捕获IO异常！", null, e);
		}
	}
	
	/**
	 * 获取超时时间，并且通过乘数获取以毫秒为单位的超时时间
	 * 
	 * @return int 超时时间（毫秒），未配置时为30000
	 */
	private int getTimeOut(HashMap map) {
		// Converts seconds to milliseconds, e.g. "30" gives 30000; a missing or empty value also
		// gives 30000. Non-numeric text throws NumberFormatException.
		int timeout = 0;
		// 获取以秒为单位配置的超时时间
		String to = (String) map.get("timeout");
		if (null != to && !"".equals(to)) {
			timeout = Integer.parseInt((String) map.get("timeout")) * 1000;
		}else{
			timeout = 30000;
		}
		if (log.isDebugEnabled()) {
			log.debug("设置的超时时间为：[" + timeout + "]毫秒！");
		}
		return timeout;
	}

	/**
	 * 获取缓冲区的大小
	 * 
	 * @return int
	 *            缓冲区大小（字节），未配置时为1024
	 */
	private int getBufferCapacity(HashMap map) {
		// Missing or empty gives 1024; non-numeric text throws NumberFormatException.
		int bufferCapacity = 0;
		// 获取缓冲区大小
		String bc = (String) map.get("buffercapacity");
		if (null != bc && !"".equals(bc)) {
			bufferCapacity = Integer.parseInt(bc);
		} else {
			bufferCapacity = 1024;
		}
		if (log.isDebugEnabled()) {
			log.debug("设置的缓冲区大小为：[" + bufferCapacity + "]字节！");
		}
		return bufferCapacity;
	}


	private String getEncoding(HashMap map) {
		String code = (String) map.get("encoding");
		if (code == null) {
			return "UTF-8";
		}
		return code;
	}

	// 从输入流读取len个字节到inbuf，返回实际读取长度
	private int getBuffData(InputStream in, int bufferCapacity,
			byte[] inbuf, int len) throws Exception {
		// Delegates to AdapterUtils.readSocket; the callers compare the returned count with len to
		// detect short reads.
		int recLen = AdapterUtils.readSocket(in, inbuf, len);
		
		
		return recLen;
	}

}
