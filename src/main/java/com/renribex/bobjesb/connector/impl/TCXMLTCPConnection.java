/*
 * Handles one accepted socket for frames made of a 6-byte header followed by a body. Bytes 2 to 5
 * of the header hold the body length. recieveData sets the read timeout from config and reads the
 * header, then the full body. It strips the body down to the XML between the first '<' and the
 * last '>' and returns it as GBK bytes. responseData writes a reply on the same socket. destroy
 * closes the buffered wrappers, then the raw streams, then the socket. The streams are opened
 * lazily by the read and write calls, so destroy only closes the ones that were actually created.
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
 * Socket通道的实现，报文首为6字节的统一通讯头，其后为XML报文体
 */
public class TCXMLTCPConnection implements Connection {

	/**
	 * 日志组件
	 */
	private Log log = LogFactory.getLog(TCXMLTCPConnection.class);
	
	/**
	 * 链接的Socket
	 */
	private Socket conn = null;
	
	/**
	 * 输入流
	 */
	private InputStream inputstream = null;
	
	/**
	 * 输出流
	 */
	private OutputStream outputstream = null;	
	
	/**
	 * BufferdInputStream型转换后的输入流
	 */
	private BufferedInputStream bis = null;
	
	/**
	 * BufferedOutputStream类型的输出流
	 */
	private BufferedOutputStream bos = null;
	
	/**
	 * 通道配置信息
	 */
	private ConnectorConfig conf = null;
	
	/**
	 * 请求获取相应的数据包byte[]数组
	 */
	private byte[] reqdata = null;
	
	/**
	 * 需要发送的返回数据包byte[]数组
	 */
	private byte[] resdata = null;
	
	/**
	 * 构造函数 
	 * @param conn 链接的Socket
	 * @param conf 通道配置信息
	 */
	public TCXMLTCPConnection(Socket conn, ConnectorConfig conf) {
		// Only stores the socket and config; no stream is opened here.
		this.conn = conn;
		this.conf = conf;
	}
	
	/**
	 * 关闭Socket链接，并做一些清理工作.
	 */
	public void destroy() {
		
		// Each close has its own try, so a failure is only logged and the remaining streams and
		// the socket are still closed.
		if (null != bis) {
			try {
				bis.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("关闭输入流时捕获IO错误，抛出通讯接入异常！", e);
				}
			}
		}
		
		if (null != inputstream) {
			try {
				inputstream.close();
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
		
		if (null != outputstream) {
			try {
				outputstream.close();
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
	
	/**
	 * 获取输入流
	 * @return ProtocolRequest 返回包含Socket输入流及地址信息的请求对象
	 */
	public ProtocolRequest getRequest() {
		
		ProtocolRequest request = new ProtocolRequestImpl();
		
		try {
			request.setChannelName(conf.getChannel());
			// Hands out the socket's raw input stream; recieveData later opens its own buffered
			// stream on the same socket.
			request.setInputStream(conn.getInputStream());
			request.setRemoteAddr(conn.getInetAddress());
			// The remote IP address is used for both the address and the host fields.
			request.setRemoteHost(conn.getInetAddress());
			request.setServerName(conn.getLocalAddress());
			request.setServerPort(conn.getLocalPort());
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("获取链接输入流时捕获IO错误，抛出通讯接入异常！", e);
			}
			throw new ExEsbException("20","E203","获取链接输入流时捕获IO错误，抛出通讯接入异常！",null,e);
		}
		return request;
	}
	
	/**
	 * 从Socket通道的输入流中获取发送的请求数据包byte[]数组
	 * @return 返回请求数据包byte[]数组
	 */
	public byte[] recieveData() {
		
		// With no socket nothing is read, and reqdata, which only this branch sets, is returned as
		// null.
		if (null != conn) {
			if (log.isInfoEnabled()) {
				log.info("[TCXMLConnection]通讯接入开始.");
			}
			int EachRead = 0;
			
			try {
				
				HashMap map = conf.getAttributes();
				
				if (null == map) {
					
					if (log.isDebugEnabled()) {
						log.debug("通讯接入未获取属性参数配置，抛出通讯接入异常.");
					}
					throw new ExEsbException("20","E203","通讯接入配置的属性参数为空，抛出通讯接入异常！",null);
				}
				
				int timeout = getTimeout(map);
				// The setting is in milliseconds, so a "timeout" attribute of "15" makes reads on
				// this socket fail after 15000 ms without data.
				conn.setSoTimeout(timeout);
				inputstream = conn.getInputStream();										
				bis = new BufferedInputStream(inputstream);

				byte[] headBytes = new byte[6];
				
				byte[] lenthBytes = new byte[4];
				
				int len = getMessageLen(bis, headBytes,6);
				
				// readSocket returns the byte count it read, so a short header, for example from a
				// client closing early, is rejected before the length is decoded.
				if (6 != len) {
					throw new ExEsbException("70","E706","接收数据包报文头长度错误，抛出通讯接出异常:",null);
				}
				
				if (log.isDebugEnabled()) {
					log.debug("接收到的报文头域值为:["
							+ new String(headBytes)
							+ "].");
				}
				
				int bodyLen = 0;	
				int rcvLen = 0;
				
				try {
					// Bytes 0 and 1 of the header are skipped; only bytes 2 to 5 carry the body
					// length.
					System.arraycopy(headBytes, 2, lenthBytes,
							0, 4);
					bodyLen = bytetolen(lenthBytes);
					rcvLen = 6 + bodyLen;
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("接收数据报文体长度域错误，现值为["
								+ bodyLen
								+ "]",e);
					}
					// ExEsbException is unchecked, so this and the other E706 errors are caught
					// again by the outer catch and rethrown as E203, with the earlier exception as
					// the cause.
					throw new ExEsbException("70","E706","接收数据报长度错误，抛出通讯接出异常:" + e.getMessage(),null,e);
				}

				if (log.isDebugEnabled()) {
					log.debug("需要接收的数据报文体长度值为["
							+ bodyLen
							+ "]...");
				}
				
				// Reads in chunks of at most 8192 bytes; a 20000-byte body arrives as 8192, 8192
				// and 3616 bytes. A zero length skips the loop entirely.
				int chunkSize = Math.min(bodyLen, 8192);
				ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream(chunkSize);
				byte[] chunk = new byte[chunkSize];
				EachRead = 0;
				while (EachRead < bodyLen) {
					int want = Math.min(chunk.length, bodyLen - EachRead);
					int got = getMessageLen(bis, chunk, want);
					if (got <= 0) {
						break;
					}
					bodyBuffer.write(chunk, 0, got);
					EachRead += got;
					// A short read is taken as the end of available data, so the loop stops and
					// the length check below reports the shortfall.
					if (got < want) {
						break;
					}
				}
				reqdata = bodyBuffer.toByteArray();
				
				if (log.isDebugEnabled()) {
					log.debug("从输入流中接收的数据报文体长度值为["
							+ EachRead
							+ "]...");
				}
				
				if (EachRead != bodyLen) {
					
					if (log.isErrorEnabled()) {
						log
								.error("返回数据读取到报文体的长度与需要接收报文体的长度不符！");
					}
					throw new ExEsbException("70","E706","返回数据读取到的报文体长度与需要接收的报文体长度不符！",null);
				}
				
				if (log.isDebugEnabled()) {
					log.debug("接收数据接收完毕，接收的返回报文体数据长度为：["
							+ reqdata.length + "]...");
					
					log.debug("接收的报文体中报文内容的长度值为["
							+ (bodyLen - 5) + "]...");
				}
				
				String bodyStr = TrimXmlStr(reqdata);
				// The body is decoded and re-encoded as GBK, so callers always receive GBK bytes
				// with the trailing bytes and anything outside the outer tags removed.
				reqdata = bodyStr.getBytes("GBK");
				
				if (log.isDebugEnabled()) {
					log.debug("接收到的报文体中XML报文返回结果为：["
							+ new String(reqdata) + "]...");
				}

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", e);
				}
				throw new ExEsbException("20","E203","从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！",null,e);	
			}
		}
		return reqdata;
	}

	/**
	 * 去除接收返回数据中包含的非XML报文有效内容
	 * @param xmlbyte 通讯接出接收的返回报文内容
	 * @return 返回String类型的XML报文
	 */
	private String TrimXmlStr(byte[] xmlbyte) {
		
		// Decodes as GBK, the charset recieveData re-encodes the result in, leaving out the 2-byte
		// CRC at the end, which may hold a '>' byte.
		String xmlStr = new String(xmlbyte, 0, xmlbyte.length - 2, java.nio.charset.Charset.forName("GBK"));
		// Keeps the text from the first '<' through the last '>', dropping any leading or trailing
		// non-XML bytes.
		xmlStr = xmlStr.substring(xmlStr.indexOf('<'), xmlStr
				.lastIndexOf('>') + 1);
		return xmlStr;
	}
	
	/**
	 * 将byte[4]长度数组转换为Int类型的数据长度值
	 * @param bt byte[]类型的长度值
	 * @return Int类型的长度值
	 */
	private int bytetolen(byte[] bt) {
		
		// Any array not exactly 4 bytes long decodes to a length of 0.
		if (bt.length != 4) {
			return 0;
		}
		
		String[] sBt = new String[4];
		StringBuffer sb = new StringBuffer("");
		int len = 0;
		for (int i = 0; i < 4; i++) {
			int n = bt[i];
			// Java bytes are signed, so -1 becomes 255 and is then printed as "ff".
			if(n<0){
				n=256+n;
			}

			sBt[i] = RepairZero(Integer
					.toHexString(n), 2);

			sb.append(sBt[i]);
		}
		// The four bytes are joined as big-endian hex: 00 00 01 2C gives "0000012C", which is 300.
		// A value above Integer.MAX_VALUE, such as "ffffffff", throws NumberFormatException.
		len = Integer.parseInt(sb.toString(), 16);
		return len;
	}

	/**
	 * 不足2位的十六进制码加0补齐2位
	 * @param str 十六进制字符串
	 * @param len 补位后的长度
	 * @return 补齐后的十六进制字符串
	 */
	private static String RepairZero(String str, int len) {
		
		str = str.trim();
		// Left-pads with '0', so "c" becomes "0c" and every byte adds exactly two hex digits.
		while (str.length() < len)
			str = "0" + str;
		
		return str;
	}
	
	/**
	 * 从BufferInputStream的输入流中读取返回的报文内容
	 * @param bis 从Socket中获取的原输入流
	 * @param inbuff byte[]数组接收的报文内容
	 * @param len 读取报文内容的数据长度
	 * @return 返回实际读取到的字节数
	 */
	private int getMessageLen(BufferedInputStream bis, byte[] inbuff, int len) throws Exception {
		
		// Returns the number of bytes actually read, which recieveData compares against the count
		// it asked for.
		int lenth = AdapterUtils.readSocket(bis, inbuff, len);
		return lenth;
	}
	
	/**
	 * 获取超时时间设置
	 * @param map 配置信息Map
	 * @return 返回超时时间
	 */
	private int getTimeout(HashMap map) {
		
		int timeout = 0;
		String time = (String) map.get("timeout");
		
		if (null == time || "".equals(time)) {
			// An absent or empty "timeout" attribute means 30000 ms. Otherwise the value is in
			// seconds and must be a decimal number, or parseInt throws.
			timeout = 30000;
		} else {
			timeout = Integer.parseInt(time) * 1000;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("配置的超时时间为:[" + timeout + "]毫秒.");
		}
		
		return timeout;
	}
	
	/**
	 * 返回报文到Socket的输出流outputstream中
	 * @param backmsg 响应报文的byte[]数组
	 */
	public void responseData(byte[] backmsg) {
		
		if (null != conn) {
			
			try {
				if (log.isDebugEnabled()) {
					log.debug("响应报文接收开始...");
				}
				resdata = backmsg;
				
				outputstream = conn.getOutputStream();
				bos = new BufferedOutputStream(outputstream);
				boolean isTimeOut = false;
				while (true) {					
					try {
						// Writes the whole reply, then flushes both the buffered wrapper and the
						// raw stream.
						bos.write(resdata);
						bos.flush();
						outputstream.flush();
						break;
					} catch (SocketTimeoutException e) {						
						isTimeOut = true;
						if (isTimeOut) {
							break;
						}
					}
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！", e);
				}
				throw new ExEsbException("20","E203","向输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！",null,e);
			}
			return;
		} 
		
		if (log.isDebugEnabled()) {
			log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
		}
		// A connection built without a socket cannot reply, so this fails with E203 instead of
		// silently dropping the reply.
		throw new ExEsbException("20","E203", "链接未建立，向输出流中写入返回数据时异常！",
				null);		
	}
	
}
