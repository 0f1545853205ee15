/*
 * Adapts one HTTP servlet exchange to the bus: recieveData turns the request parameters into a
 * flat UTF-8 (or configured encoding) XML message, and responseData writes the reply bytes back to
 * the servlet response. Both calls require a non-null ConnectorConfig and throw ExEsbException
 * otherwise. The config attributes supply "encoding", "buffercapacity" and "timeout" values.
 * readMessage builds the XML with escaped values and skips empty or badly named parameters.
 * writeMessage streams the reply in buffer-sized chunks through AdapterUtils.cycleWriteMessage and
 * closes the streams itself.
 */
package com.renribex.bobjesb.connector.impl;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.AdapterUtils;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;
import com.renribex.integrator.channel.platform.exception.app.ConnectorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhoneBankHTTPConnection implements Connection {
	private Log log = LogFactory.getLog(PhoneBankHTTPConnection.class);
	/**
	 * XML文档的首部常量
	 */
	private static final String XMLHEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * 根节点名称
	 */
	private static final String ROOTLabel = "root";
	/**
	 * XML标记的开始
	 */
	private static final String tagBegin = "<";
	/**
	 * XML标记的结束
	 */
	private static final String tagEnd = ">";
	/**
	 * XML结束标记的开始标记
	 */
	private static final String tagEndFlag = "/";
	// 通讯层接入配置
	private ConnectorConfig config;
	private InputStream instream = null;
	private OutputStream outstream = null;
	private BufferedInputStream bis = null;
	private BufferedOutputStream bos = null;
	/**
	 * Holds the bytes built by the last recieveData call, which are also its return value.
	 */
	private byte[] requestCache;
	private byte[] responseCache;
	private HttpServletRequest request;
	private HttpServletResponse response;

	public PhoneBankHTTPConnection(HttpServletRequest request,
			HttpServletResponse response, ConnectorConfig config) {
		this.request = request;
		this.response = response;
		// 通讯层接入配置
		this.config = config;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.renribex.integrator.channel.platform.adapter.Connection#recieveData()
	 */
	public byte[] recieveData() {
		if (null != this.config) {
			if (log.isInfoEnabled()) {
				log.info("[PhoneBankHTTPConnection][recieveData]开始接收报文数据.");
			}
			try {
				// The null-attributes exception thrown below is caught by the catch at the end of
				// this try and rewrapped as E203 with itself as the cause.
				HashMap map = this.config.getAttributes();
				if (null == map) {
					if (log.isDebugEnabled()) {
						log.debug("通讯接入配置的属性参数为空，抛出通讯接入异常！");
					}
					throw new ExEsbException("20", "E203",
							"通讯接入配置的属性参数为空，抛出通讯接入异常！", null);
				}
				// 读取数据长度
				int bufferCapacity = getBufferCapacity(map);

				requestCache = readMessage(this.config, request, bufferCapacity);

				// readMessage logs and swallows its own exceptions and returns null, so this check
				// is what turns such a failure into an exception.
				if (requestCache == null) {
					throw new ExEsbException("20", "E203", "报文适配器读报文内容结果为空",
							null);
				}
				if (log.isInfoEnabled()) {
					log
							.info("数据接收完成，最终接收数据长度为["
									+ requestCache.length + "].");
				}
			} catch (Exception e) {
				// Every failure inside the try ends up here, including a NumberFormatException
				// from a non-numeric "buffercapacity" value.
				throw new ExEsbException("20", "E203",
						"从输入流中接收请求数据时捕获IO错误，抛出通讯接入异常！", null, e);
			}

			return requestCache;
		} else {
			if (log.isDebugEnabled()) {
				log
						.debug("链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！");
			}

			throw new ExEsbException("20", "E203",
					"链接未建立，从输入流中读取请求数据时错误，抛出通讯接入异常！", null);
		}

	}

	/**
	 * 
	 * <p>
	 * 功能描述:读取交易超时时间
	 * </p>
	 * 
	 * @param map
	 *            配置文件配置的参数
	 */
	private int getTimeOut(HashMap map) {

		// Converts configured seconds to milliseconds, e.g. "30" gives 30000. A missing or empty
		// value gives 300000. A non-numeric value throws NumberFormatException.
		int timeout = 0;
		String to = (String) map.get("timeout");
		if (null != to && !"".equals(to)) {
			timeout = (Integer.parseInt((String) map.get("timeout"))) * 1000;
		} else {
			timeout = 300000;
		}
		if (log.isDebugEnabled()) {
			log.debug("设置的超时时间为：[" + timeout + "]毫秒！");
		}

		return timeout;
	}

	private String getEncoding(HashMap map) {

		// A missing or whitespace-only value keeps UTF-8. Any other value is used untrimmed, so "
		// GBK" keeps its leading space.
		String encoding = "UTF-8";
		Object obj = map.get("encoding");
		if (obj != null) {
			String tmpStr = (String) obj;
			if (!tmpStr.trim().equals("")) {
				encoding = tmpStr;
			}
		}

		return encoding;
	}

	/**
	 * 
	 * <p>
	 * 功能描述: 读取缓冲区大小
	 * </p>
	 * 
	 * @param map
	 *            配置文件配置属性值
	 */
	private int getBufferCapacity(HashMap map) {

		// "2048" gives 2048, and a missing or empty value gives 1024. Blank text such as " " is
		// not caught by the check and fails in parseInt.
		int bufferCapacity = 0;
		String bc = (String) map.get("buffercapacity");
		if (null != bc && !"".equals(bc)) {
			bufferCapacity = (Integer.parseInt((String) map
					.get("buffercapacity")));
		} else {
			bufferCapacity = 1024;
		}
		if (log.isDebugEnabled()) {
			log.debug("设置的缓冲区大小为：[" + bufferCapacity + "]字节！");
		}
		return bufferCapacity;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.renribex.integrator.channel.platform.adapter.Connection#responseData(
	 * byte[])
	 */
	public void responseData(byte[] backmsg) {
		if (null != this.config) {
			// Uses the same "buffercapacity" attribute as recieveData, so reads and writes share
			// one chunk size.
			int buffersize = getBufferCapacity((HashMap) this.config
					.getAttributes());
			writeMessage(response, backmsg, this.config, buffersize);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("链接未建立，向输出流中写入返回数据时错误，抛出通讯接入异常！");
			}

			throw new ExEsbException("20", "E203",
					"链接未建立，向输出流中写入返回数据时异常！", null);
		}

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.renribex.integrator.channel.platform.adapter.Connection#destroy()
	 */
	public void destroy() {
		// Each stream is closed in its own try, so a failing close is only logged and does not
		// stop the others from closing.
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
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.renribex.integrator.channel.platform.adapter.Connection#getRequest()
	 */
	public ProtocolRequest getRequest() {
		// This local shadows the servlet request field. The method needs a non-null config.
		ProtocolRequest request = new ProtocolRequestImpl();
		request.setChannelName(this.config.getChannel());
		return request;
	}

	/**
	 * Builds one flat XML document from the request parameters. For example, a=1 and b=<x> give
	 * <?xml ...?><root><a>1</a><b>&lt;x&gt;</b></root>. Any exception is logged and null is
	 * returned.
	 */
	private byte[] readMessage(ConnectorConfig cc, HttpServletRequest request,
			int buffersize) {
		byte[] requestBytes = null;
		StringBuffer sb = new StringBuffer();
		String requestStr = null;
		String encoding = "UTF-8";
		try {
			// The literal UTF-8 in the header is replaced, e.g. encoding GBK gives encoding="GBK",
			// so the declaration matches the bytes produced below.
			encoding = getEncoding(cc.getAttributes());
			sb.append(XMLHEAD.replace("UTF-8", encoding)).append(tagBegin).append(ROOTLabel).append(
					tagEnd);
			// Element order follows whatever order the servlet container enumerates the parameter
			// names.
			Enumeration<String> e = request.getParameterNames();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				// For a multi-valued parameter, getParameter yields only its first value.
				String paraValue = request.getParameter(name);
				if (paraValue == null || paraValue.equals("")) {
					continue;
				}
				// For example "2fa" or "a b" are dropped here rather than being written as broken
				// tags.
				if (!isXmlName(name)) {
					if (log.isDebugEnabled()) {
						log.debug("[HTTP 适配器接入]参数名不是合法的XML元素名，忽略该参数");
					}
					continue;
				}
				sb.append(tagBegin).append(name).append(tagEnd).append(
						escapeXml(paraValue)).append(tagBegin).append(tagEndFlag).append(
						name).append(tagEnd);
			}
			sb.append(tagBegin).append(tagEndFlag).append(ROOTLabel).append(
					tagEnd);

			requestStr = sb.toString();

			if (log.isDebugEnabled()) {

				log.debug("[HTTP 适配器接入]收到手机银行请求报文为:[" + requestStr + "]");
			}
			// The declaration names the configured encoding, and the bytes use the same encoding.
			requestBytes = requestStr.getBytes(encoding);
			if (log.isDebugEnabled()) {

				// new String without a charset decodes with the platform default, so this log line
				// can differ from the first when the encoding is not the default.
				log.debug("[HTTP 适配器接入]收到手机银行请求报文为:[" + new String(requestBytes)
						+ "]");
			}
		} catch (Exception e) {
			// An unknown encoding name raises UnsupportedEncodingException here, leaving
			// requestBytes null.
			if (log.isErrorEnabled()) {
				log.error("[HTTP 适配器接入]请求处理异常", e);
			}
		}
		return requestBytes;
	}

	/**
	 * 判断参数名是否可作为XML元素名
	 */
	private static boolean isXmlName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		char first = name.charAt(0);
		// Character.isLetter also accepts non-ASCII letters, so a name in Chinese characters
		// passes. "user.id" passes and "-x" fails.
		if (!(Character.isLetter(first) || first == '_' || first == ':')) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-'
					|| c == '.' || c == ':')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 转义XML特殊字符，防止参数值破坏报文结构
	 */
	private static String escapeXml(String value) {
		// All five predefined entities are replaced, quotes included, e.g. a"b<c becomes
		// a&quot;b&lt;c.
		StringBuilder escaped = new StringBuilder(value.length());
		// Each character is mapped once, so an existing "&amp;" becomes "&amp;amp;" rather than
		// being kept.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private void writeMessage(HttpServletResponse response, byte[] buff,
			ConnectorConfig connConfig, int buffersize) {
		// 通过OutputStream将需要回复的数据写入响应
		OutputStream os = null;
		// This local shadows the bos field, so destroy never sees the stream opened here.
		BufferedOutputStream bos = null;
		try {
			try {
				os = response.getOutputStream();
				bos = new BufferedOutputStream(os);

				// 写输出流
				AdapterUtils.cycleWriteMessage(bos, buff, // 将数据内容写入输出流。
						buffersize);
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]"
							+ "从输出流中写入返回数据时捕获IO错误，抛出通讯接入异常！");
				}
				// Only the code "2116" is passed on; the IOException itself is logged without its
				// stack trace and then dropped.
				throw new ConnectorException("2116");
			}
		} finally {
			try {
				// bos is closed first so its buffered bytes are flushed to os before os closes.
				// BufferedOutputStream.close also closes os, so the second close acts on an
				// already closed stream.
				if (null != bos) {
					bos.close();
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]关闭[BufferedOutputStream]时捕获IO错误，抛出通讯接入异常！");
				}
				// An exception thrown in this finally block replaces any "2116" exception already
				// on its way out.
				throw new ConnectorException("2119");
			}
			try {
				if (null != os) {
					os.close();
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]关闭[OutputStream]流时捕获IO错误，抛出通讯接入异常！");
				}

				throw new ConnectorException("2119");
			}
		}
	}
}
