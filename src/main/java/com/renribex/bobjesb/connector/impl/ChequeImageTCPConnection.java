/*
 * Implements a length-prefixed TCP exchange over one accepted socket: recieveData reads a binary
 * length field and then that many body bytes, and responseData writes a reply framed the same way.
 * The header size read in recieveData is kept in headLength and reused by responseData, so a reply
 * only gets a header after a request has been received. Timeout, chunk size and header size come
 * from the connector config attributes, with defaults when absent. destroy closes the streams and
 * then the socket.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 实现Connection接口
 */
public class ChequeImageTCPConnection implements Connection {

	//	 定义log对象
	private Log log = LogFactory.getLog(ChequeImageTCPConnection.class);

	//  存放Socket对象的变量
	private Socket conn = null;

	// 存放输入流的变量
	private InputStream instream = null;

	// 存放输出流的变量
	private OutputStream outstream = null;

	// 声明缓冲输入流对象
	private BufferedInputStream bis = null;
	// 声明缓冲输出流对象
	private BufferedOutputStream bos = null;

	// 存放配置信息的变量
	private ConnectorConfig config;

	//  接收到的数据缓存
	private byte[] requestCache;

	//  发送的数据缓存
	private byte[] responseCache;
	
	/**
	 * Set by recieveData and read by addHead in responseData; it stays 0 until a request is
	 * received, and addHead then writes the reply with no header at all.
	 */
	private int headLength;
	
	// 构造器
	public ChequeImageTCPConnection(Socket conn, ConnectorConfig config) {
		// Only the socket and config are stored; streams are opened later by the methods that use
		// them.
		this.conn = conn;
		this.config = config;
	}

	// 实现recieveData方法，从输入流中读取报文数据
	public byte[] recieveData() {
		// Every failure path below ends in ExEsbException with code E203, including the ones
		// thrown inside the try, which the catch block wraps again.
		if (null != conn) {
			if (log.isInfoEnabled()) {
				log.info("[TCPConnection][recieveData]开始接收报文数据.");
			}

			try {
				// 获取通讯接入配置的属性参数信息
				HashMap map = config.getAttributes();
				// 判断是否配置属性参数信息
				if (null == map) {
					if (log.isDebugEnabled()) {
						log.debug("通讯接入配置的属性参数为空，抛出通讯接入异常！");
					}
					throw new ExEsbException("20", "E203", "通讯接入配置的属性参数为空，抛出通讯接入异常！", null);
				}
				
				// 设置超时时间
				conn.setSoTimeout(getTimeOut(map));
				
				// A non-numeric timeout, buffer or header attribute throws NumberFormatException
				// here or just below, and the outer catch turns it into E203.
				instream = conn.getInputStream();
				// 获取缓冲输入流对象
				bis = new BufferedInputStream(instream);
				
				// 获取缓冲区大小
				int bufferCapacity = getBufferCapacity(map);
				// 获取并设置报文长度域大小
				headLength = getHeadLength(map);

				byte[] lengthByte = new byte[headLength];
				// 读取指定字节个数的数据到输入缓冲区
				int len = getBuffData(bis, bufferCapacity, lengthByte, headLength);
				// A short header read means the peer closed or timed out before the full length
				// field arrived.
				if (headLength != len) {
					throw new ExEsbException("20", "E203","报文适配器读报文头实际读取长度与应读长度不符！" , null);
				}
				
				// Only the first four header bytes form the big-endian length, e.g. {0,0,1,44}
				// gives 300.
				int revLength = bytes2int(lengthByte);
				// A header whose top byte is 0x80 or above decodes as negative and is rejected
				// before any body is read.
				if (revLength < 0) {
					throw new ExEsbException("20", "E203","报文适配器读报文内容实际读取长度与应读长度不符！" , null);
				}
				// readBody can return fewer bytes than requested, so the length is checked again
				// afterwards.
				requestCache = readBody(bis, bufferCapacity, revLength);
				len = requestCache.length;
				if (revLength != len) {
					throw new ExEsbException("20", "E203","报文适配器读报文内容实际读取长度与应读长度不符！" , null);
				}
				
				if (log.isInfoEnabled()) {
					log.info("数据接收完成，最终接收数据长度为[" + requestCache.length
							+ "].");
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", e);
				}
				throw new ExEsbException("20", "E203",
						"从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", null, e);
			}
			return requestCache;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20", "E203", "链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！", null);
		}
	}

	/**
	 * 获取缓冲区大小
	 * @param map
	 * @return
	 */
	private int getBufferCapacity(HashMap map) {
		int bufferCapacity = 0;
		// A missing or empty attribute falls back to 1024 bytes.
		String bc = (String) map.get("buffercapacity");
		
		if (null != bc && !"".equals(bc)) {
			bufferCapacity = Integer.parseInt(bc);
		} else {
			bufferCapacity = 1024;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("设置的缓冲区大小为：[" + bufferCapacity + "]字节！") ;
		}

		return bufferCapacity;
	}
	
	/**
	 * 获取超时时间
	 * @param map
	 * @return
	 */
	private int getTimeOut(HashMap map) {
		int timeout = 0;
		String to = (String) map.get("timeout");
		
		if (null != to && !"".equals(to)) {
			// The attribute is in seconds, e.g. "30" becomes 30000 ms for setSoTimeout.
			timeout = Integer.parseInt((String) map.get("timeout")) * 1000;
		} else {
			// The default is 300000 ms, five minutes.
			timeout = 5 * 60 * 1000;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("设置的超时时间为：[" + timeout + "]毫秒！");
		}
		
		return timeout;
	}
	
	/**
	 * 获取报文长度域大小
	 * @param map
	 * @return
	 */
	private int getHeadLength(HashMap map) {
		int headLength = 0;
		String lengthStr = (String) map.get("headlength");
		
		if (null != lengthStr && !"".equals(lengthStr)) {
			headLength = Integer.parseInt(lengthStr);
		} else {
			// The length field is the 4-byte binary int of bytes2int/int2bytes.
			headLength = 4;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("设置的报文长度域大小为：[" + headLength + "]！");
		}
		return headLength;
	}

	/**
	 * 实现responseData方法
	 * 
	 * @param backmsg
	 */
	public void responseData(byte[] backmsg) {
		if (null != conn) {
			try {
				// addHead uses the header size from the last recieveData call, so replies match
				// the request framing.
				responseCache = addHead(backmsg, headLength);
				// 获取输出流对象
				outstream = conn.getOutputStream();
					
				// 获取缓冲输出流对象
				bos = new BufferedOutputStream(outstream);

				boolean isTimeOut = false;

				// Each pass ends the loop, by break after a flush or by the timeout flag, so the
				// write is tried once and a write timeout passes without an exception.
				do {
					try {
						log.debug("接出至账务影像报文为[" + new String(responseCache, "utf-8")+ "]");
						bos.write(responseCache);
						bos.flush();
						outstream.flush();
						break;
					} catch (SocketTimeoutException e) {
						isTimeOut = true;
					}
				} while (!isTimeOut);
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", e);
				}
				throw new ExEsbException("20", "E203",
						"向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", null, e);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
			}
			throw new ExEsbException("20", "E203",
					"链接未建立，向输出流中写入返回数据时异常！", null);
		}
	}

	// 实现destroy方法，关闭流和链接。
	public void destroy() {
		// Each close has its own try so a failure on one stream still lets the others and the
		// socket be closed; buffered wrappers are closed before the streams they wrap.
		if (null != bis) {
			try {
				bis.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}

		if (null != instream) {
			try {
				instream.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}

		if (null != bos) {
			try {
				bos.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}

		if (null != outstream) {
			try {
				outstream.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}

		if (null != conn) {
			try {
				conn.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭链接时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
	}

	// 实现getRequest方法,获取一个ProtocolRequest实例
	public ProtocolRequest getRequest() {
		ProtocolRequest request = new ProtocolRequestImpl();
		try {
			// 设置ProtocolRequest对象的属性信息
			request.setChannelName(config.getChannel());
			// The request gets the raw socket input stream, not the buffered stream recieveData
			// reads through.
			request.setInputStream(conn.getInputStream());
			request.setRemoteAddr(conn.getInetAddress());
			request.setRemoteHost(conn.getInetAddress());
			request.setServerName(conn.getLocalAddress());
			request.setServerPort(conn.getLocalPort());
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("获取链接输入流时捕获IO错误，抛出通讯接入异常！", e);
			}
			throw new ExEsbException("20", "E203", "获取链接输入流时捕获IO错误，抛出通讯接入异常！", null, e);
		}
		return request;
	}

	/**
	 * 从输入缓冲区读取指定字节个数的数据到指定的字节缓冲区中
	 * 
	 * @param in
	 * @param bufferCapacity
	 * @param inbuf
	 * @param len
	 * @throws Exception
	 */
	private int getBuffData(InputStream in, int bufferCapacity, byte[] inbuf, int len) throws Exception {
		// Callers compare the returned count against len to detect a short read.
		int recLen= AdapterUtils.readSocket(in, inbuf, len);
		return recLen;
	}

	/**
	 * 按缓冲区大小分段读取报文内容，缓存随实际收到的数据增长
	 * 
	 * @param in
	 * @param bufferCapacity
	 * @param len
	 * @throws Exception
	 */
	private byte[] readBody(InputStream in, int bufferCapacity, int len) throws Exception {
		// The chunk never exceeds the body length, and a non-positive capacity is treated as 1024;
		// a body length of 0 gives an empty array without reading.
		int chunkSize = Math.min(len, bufferCapacity > 0 ? bufferCapacity : 1024);
		ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int total = 0;
		// For len 2500 and capacity 1024 the reads ask for 1024, 1024 and 452 bytes.
		while (total < len) {
			int want = Math.min(chunk.length, len - total);
			int n = getBuffData(in, bufferCapacity, chunk, want);
			// An empty or short read stops the loop, and recieveData then reports the length
			// mismatch.
			if (n <= 0) {
				break;
			}
			received.write(chunk, 0, n);
			total += n;
			if (n < want) {
				break;
			}
		}
		// The buffer grows only with bytes actually received, not to the announced length up
		// front.
		return received.toByteArray();
	}
	
	/**
	 * 将整型值转换成字节数组
	 * @param num
	 * @return
	 */
	public static byte[] int2bytes(int num) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Writes the most significant byte first, so 300 becomes {0,0,1,44}.
			b[i] = (byte) (num >>> (24 - i * 8));
		}
		return b;
	}

	/**
	 * 将字节数组转换为整型值
	 * @param b
	 * @return
	 */
	public static int bytes2int(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			// Masking with 0xff keeps bytes of 0x80 and above from sign-extending into the higher
			// bits.
			temp = b[i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * 向请求报文中加报文头
	 * @param data
	 * @param headLength 报文头长度
	 * @return
	 */
	public static byte[] addHead(byte[] data, int headLength) {
		byte[] reqData = data;

		// 请求报文数据的长度
		int count = reqData.length;

		// 将报文数据的长度转换为字符串
		String head = fillStr(count + "", headLength);

		// 将报文数据长度字符串转化为4字节的字节数组
		byte[] headByte = null;
		// Padding and parsing give back the same count, e.g. 300 with headLength 4 gives "0300"
		// and then 300.
		headByte = int2bytes(Integer.parseInt(head));

		// The body is placed after the full headLength bytes, even when the header field is longer
		// than four bytes.
		byte[] newBuffer = new byte[count + headLength];

		// This copies at most the four header bytes in front of the data; any further bytes of a
		// longer length field stay zero.
		System.arraycopy(headByte, 0, newBuffer, 0, Math.min(headByte.length, headLength));
		System.arraycopy(reqData, 0, newBuffer, headLength, count);
		return newBuffer;
	}

	/**
	 * 拼报文头
	 * @param value
	 * @param length 报文头长度
	 * @return
	 */
	public static String fillStr(String value, int length) {
		// Strings already at or above the target length are returned unchanged.
		while (value.length() < length) {
			value = "0" + value;
		}
		return value;
	}
}
