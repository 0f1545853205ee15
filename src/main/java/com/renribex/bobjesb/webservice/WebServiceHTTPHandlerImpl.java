/*
 * Serves SOAP web-service calls over HTTP. The channel name comes from the path segment before a
 * "WebService" or "Service" suffix, and it selects a ConnectorConfig that supplies the Connection
 * class, plugin hooks, text encoding and dispatch component. A query string of wsdl returns the
 * channel's WSDL. Any other request is read, passed through the receive plugins, unwrapped from
 * the SOAP body by doService, sent to the dispatch component, then wrapped in a response envelope
 * and written back between the response plugins. The operation name is kept in a per-thread map
 * for getWSMethod and is cleared, with the JMS thread-local, when each request ends.
 */
package com.renribex.bobjesb.webservice;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.renribex.bobjesb.connector.config.WebServiceConnectorConfigList;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.util.ConnectExecutePlugin;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.bobjesb.webservice.wsdl.ESBWSDL;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.config.PluginConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.plugin.PluginBean;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebServiceHTTPHandlerImpl implements WebServiceHandler {
	private static Log log = LogFactory.getLog(WebServiceHTTPHandlerImpl.class);
	/**
	 * Channel suffixes: the segments "ABCWebService" and "ABCService" both yield channel "ABC".
	 * "WebService" is searched first because it also ends in "Service", which would otherwise give
	 * "ABCWeb".
	 */
	private static final String WSURLEndStr = "Service";
	private static final String WSOldURLEndStr = "WebService";
	private static final String WSDefaultNamespace = WebServiceConnectorConfigList.DefaultTargetNamespace;
	private static final String WSDefaultContentType = " text/xml;charset=UTF-8"; 
	/**
	 * Envelope namespaces that tell SOAP 1.2 from 1.1; any root namespace other than the 1.2 one
	 * is answered as 1.1.
	 */
	private static String SOAP11NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	private static String SOAP12NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";
	/**
	 * Key under which doService stores the operation name in WSParams.
	 */
	private static String WSMETHOD = "WSMETHOD";
	/**
	 * Each thread gets its own map, so concurrent requests on the single shared handler do not see
	 * each other's operation name.
	 */
	private static ThreadLocal<Map<String, String>> WSParams  = new ThreadLocal<Map<String, String>>() {
        protected Map<String,String> initialValue() {
        	return new HashMap<String,String>();
        }
    };
	@Override
	public void exec(HttpServletRequest request, HttpServletResponse response) {
		try {
			Connection conn = null;
			String pathInfo = request.getPathInfo();
			// Limit -1 keeps empty segments, so "/ws/ABCService.wsdl" gives ["", "ws",
			// "ABCService.wsdl"] and index 2 holds "ABCService.wsdl". The dot split then leaves
			// "ABCService". A path with fewer than two slashes, or no path info, throws and ends
			// in the 500 handler.
			String pathInfoArr[] = pathInfo.split("/",-1);
			String contextStr = pathInfoArr[2];
			String contextArr[] = contextStr.split("\\.",-1);
			String channelStr = contextArr[0];
			int channelIndex = channelStr.indexOf(WSOldURLEndStr);// 为了兼容,保留原的接口地址接入
			// Only the shorter suffix can still match here: the URL is logged at error level, then
			// looked up again with "Service".
			if(channelIndex==-1){
				if ( log.isErrorEnabled() ) {
					log.error("[WebService 适配器接入]非法URL:["+pathInfo+"]");
				}
				channelIndex = channelStr.indexOf(WSURLEndStr);
			}
			if(channelIndex == -1){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "bad url!");
				return;
			}
			// Everything before the suffix is the channel; a suffix at the very start gives an
			// empty channel name for the config lookup.
			String channel = channelStr.substring(0, channelIndex);
			if ( log.isInfoEnabled() ) {
				log.info("[WebService 适配器接入]渠道标识为:["+channel+"]");
			}
			ConnectorConfig cc = WebServiceConnectorConfigList.getInstance().getConnectorConfig(channel);
			// Unknown channel: 400 is sent and nothing else runs, because the rest of the work
			// sits in the else branch.
			if (cc == null){
				if ( log.isErrorEnabled() ) {
					log.error("[WebService 适配器接入]非法渠道标识:["+channel+"]");
				}
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "bad url!");
			}
			else{
				String queryString = request.getQueryString();
				// A WSDL request is the query "wsdl" in any case, or "wsdl/"; every other request
				// is treated as a SOAP call.
				if(queryString!=null && (queryString.equalsIgnoreCase("wsdl") || queryString.equalsIgnoreCase("wsdl/"))){
					if ( log.isInfoEnabled() ) {
						log.info("[WebService 适配器接入]渠道:["+channel+"]获取WSDL定义...");
					}
					String serverurl = "http://"+request.getServerName()+":"+request.getServerPort()+request.getContextPath();
					ESBWSDL esbwsdl = WebServiceConnectorConfigList.getInstance().getESBWSDL(channel,serverurl);
					if(esbwsdl==null){
						if ( log.isErrorEnabled() ) {
							log.error("[WebService 适配器接入]渠道:["+channel+"]WSDL定义未找到");
						}
						response.sendError(HttpServletResponse.SC_NOT_FOUND, "WebService Server cannot found system:["+channel+"]'s WSDL define!");
					}
					else{
						byte[] wsdlBytes = esbwsdl.getWsdl();
						// The WSDL bytes are written through the configured Connection, so a
						// missing or failing ConnectorImpl gives 404 even when the WSDL exists.
						conn = getConnection(request,response,cc);
						if (conn == null) {
							if ( log.isErrorEnabled() ) {
								log.error("[WebService 适配器接入]获取Connection失败!");
							}
							response.sendError(HttpServletResponse.SC_NOT_FOUND);
						}
						else{
							if ( log.isDebugEnabled() ) {
								log.debug("[WebService 适配器接入]返回渠道:["+channel+"]WSDL定义内容为:["+new String(wsdlBytes)+"]");
							}
							conn.responseData(wsdlBytes);
						}
					}
				}
				else{
					conn = getConnection(request,response,cc);
					if (conn == null) {
						if ( log.isErrorEnabled() ) {
							log.error("[WebService 适配器接入]获取Connection失败!");
						}
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
					}
					else {
						// pb carries the message bytes to the plugins; pr is a fresh request
						// object handed only to the before-receive hook.
						PluginBean pb = new PluginBean();
						ProtocolRequest pr = new ProtocolRequestImpl();
						PluginConfig pc = getPluginConfig(cc);
						if ( null != pc ) {
							if ( log.isDebugEnabled() ) {
								log.debug("[WebService 适配器接入]接收前插件执行开始");
							}
							// Hooks run only when the config has a PluginConfig, in this order:
							// before receive, after receive, before response, after response.
							ConnectExecutePlugin.executeBeforeRecieve(pc, pr);	
							if ( log.isDebugEnabled() ) {
								log.debug("[WebService 适配器接入]接收前插件执行完成");
							}
						}
						
						byte[] requestData = conn.recieveData();
						byte[] responseData = null;
						if ( log.isDebugEnabled() ) {
							log.debug("[WebService 适配器接入]报文数据接收完成！");
						}
						pb.setByteArray(requestData);
						
						if ( null != pc ) {
							if ( log.isDebugEnabled() ) {
								log.debug("[WebService 适配器接入]接收后插件执行开始！");
							}
							ConnectExecutePlugin.executeAfterRecieve(pc, pb);
							if ( log.isDebugEnabled() ) {
								log.debug("[WebService 适配器接入]接收后插件执行完成！");
							}
						}
						
						if ( log.isDebugEnabled() ) {
							log.debug("[WebService 适配器接入]调度执行开始！");
						}
						
						// Returns either a SOAP response wrapping the dispatch output or a fault
						// envelope whose HTTP status doService has already set.
						responseData = doService(requestData,channel,cc,response);
						
						if ( log.isDebugEnabled() ) {
							log.debug("[WebService 适配器接入]调度执行完成！");
						}
						pb.setByteArray(responseData);
						
						if ( null != pc ) {
							if ( log.isDebugEnabled() ) {
								log.debug("[WebService 适配器接入]响应前插件执行开始！");
							}
							ConnectExecutePlugin.executeBeforeResponse(pc, pb);
							if ( log.isDebugEnabled() ) {
								log.debug("[WebService 适配器接入]响应前插件执行完成！");
							}
						}
						// The bytes are written before the after-response hook runs, and that hook
						// gets the same array.
						conn.responseData(responseData);
						if ( null != pc ) {
							if ( log.isDebugEnabled() ) {
								log.debug("[WebService 适配器接入]响应后插件执行开始！");
							}
							ConnectExecutePlugin.executeAfterResponse(pc, responseData);
							if ( log.isDebugEnabled() ) {
								log.debug("[WebService 适配器接入]响应后插件执行完成！");
							}
						}
						
					}
				}
			}
		} catch (Throwable t) {
			// Any failure in parsing, dispatch, plugins or I/O ends here and is answered with 500.
			if ( log.isErrorEnabled() ) {
				log.error("[WebService 适配器接入]处理接入请求异常", t);
			}
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (IOException e) {
				if ( log.isErrorEnabled() ) {
					log.error("[WebService 适配器接入返回异常状态捕获[IOException]", e);
				}
			}
		}
		finally{
			// Runs on every exit path, early returns included, so this thread's operation-name map
			// is dropped.
			WSParams.remove();
			// The pooled thread's next request starts without this request's JMS properties.
			JMSThreadLocal.remove();
		}
		if ( log.isInfoEnabled() ) {
			log.info("[WebService 适配器接入]执行结束...");
		}
	}
	//处理服务
	private byte[] doService(byte[] msg,String channel,ConnectorConfig cc,HttpServletResponse response)
					throws UnsupportedEncodingException,DocumentException {
		// Result is UTF-8 bytes of either a response envelope or a fault envelope.
		byte[] backmsg = null;
		//获取解析参数
		String encoding = getEncoding(cc.getAttributes());
		String reqMsg = new String(msg,encoding);
		Document doc = parseXml(reqMsg);
		Element elementRoot = doc.getRootElement();
		// First child named Body under the envelope root; a request without one fails with a null
		// pointer, which exec answers with 500.
		Element bodyelement = (Element)elementRoot.element("Body");
		String soapNamespace = elementRoot.getNamespaceURI();
		String name = null;String ns = null;
		Element node = null;
		// The loop keeps the last child element of Body as the operation; an empty Body leaves
		// node null.
		Iterator it = bodyelement.elementIterator();
		while(it.hasNext()) {
			node = (Element)it.next();	
		}
		// The content type follows the request's SOAP version and is set before the fault checks,
		// so faults carry it too.
		if(SOAP12NAMESPACE.equals(soapNamespace)){
			response.setContentType("application/soap+xml;charset=UTF-8");
		}
		else{
			response.setContentType("text/xml;charset=UTF-8");
		}
		if(node == null){
			if ( log.isErrorEnabled() ) {
				log.error("[WebService 适配器接入]处理接入请求方法错误");
			}
			return buildFault(response, soapNamespace, "Missing operation element");
		}
		name = node.getName();
		ns = node.getNamespaceURI();
		if ( log.isDebugEnabled() ) {
			log.debug("[WebService 适配器接入]请求方法名称为:[" + name+"],命名空间为:["+ns+"]");
		}
		// Recorded so that getWSMethod can report the operation to code that runs later on this
		// thread.
		WSParams.get().put(WSMETHOD,name);   //将方法转存,方便后台动态处理
		Element paramnode = null;
		// As with the operation, the last child element of the operation is the parameter, and
		// only its text is used.
		Iterator paramit = node.elementIterator();
		while(paramit.hasNext()) {
			paramnode = (Element)paramit.next();	
		}
		if(paramnode == null){
			return buildFault(response, soapNamespace, "Missing parameter element");
		}
		paramnode.getName();
		String paramvalue = paramnode.getText();
		// filterToXML undoes one more level of escaping left in the parameter text after parsing,
		// before the text is encoded with the channel encoding.
		paramvalue = filterToXML(paramvalue);
		byte[] reqmsg = paramvalue.getBytes(encoding);
		ApplicationDispatch dispatch = getDispatch(cc);// 获取调度组件
		// Dispatchers that implement IChannelSupport also receive the connector attributes; others
		// get only the channel and the message.
		if (dispatch instanceof IChannelSupport) {
			backmsg = ((IChannelSupport) dispatch).doDispatch(channel,reqmsg, cc.getAttributes());
		} else {
			backmsg = dispatch.doDispatch(channel,reqmsg);
		}
		// The dispatch output is decoded with the channel encoding, then escaped by filterFromXML
		// so it sits as text inside the result element.
		String backStr = new String(backmsg,encoding);
		backStr = filterFromXML(backStr);
		StringBuffer ressb = new StringBuffer();
		// Example: operation "query" in namespace "urn:a" with result tag "out" gives
		// <ns:queryResponse xmlns:ns="urn:a"><out>...</out></ns:queryResponse>. With no result tag
		// the response element is empty and the dispatch output is left out.
		String resTagName = WebServiceConnectorConfigList.getResTagName(cc,name);
		ressb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if(SOAP12NAMESPACE.equals(soapNamespace)){
			ressb.append("<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">");
		}
		else{
			ressb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		}
		ressb.append("<soapenv:Body>")
			 .append("<ns:").append(name).append("Response xmlns:ns=\"").append(ns).append("\">");
		if(resTagName!=null){
			ressb.append("<").append(resTagName).append(">")
				 .append(backStr)
				 .append("</").append(resTagName).append(">");
		}
		ressb.append("</ns:").append(name).append("Response>")
		     .append("</soapenv:Body>")
		     .append("</soapenv:Envelope>");
		String resStr = ressb.toString();
		// Always UTF-8, matching the declaration written above, whatever the request encoding was.
		byte[] resmsg = resStr.getBytes("UTF-8");
		if ( log.isDebugEnabled() ) {
			log.debug("[WebService 适配器接入]调度组件执行完成，业务逻辑全部处理结束，准备返回响应数据！");
		}
		return resmsg;
	}
	/**
	 * 获取调度组件
	 *
	 * @return ApplicationDispatch
	 */
	private ApplicationDispatch getDispatch(ConnectorConfig connConfig) {
		ApplicationDispatch dispatch = null;
		// The "dispatch" connector attribute names the component fetched from the
		// ComponentManager, which is cast to ApplicationDispatch.
		String dispatchName = (String)connConfig.getAttributes().get("dispatch");
		ComponentManager componentManager = ComponentManagerGetter.getManager();
		dispatch = (ApplicationDispatch)componentManager.getComponent(dispatchName);
		return dispatch;
	}

	/**
	 * 通过配置，获取当前通讯接入的插件配置
	 */
	private PluginConfig getPluginConfig(ConnectorConfig config) {
		// Null means no plugins, and exec then skips every hook.
		PluginConfig pc = config.getPluginConfig();
		if (null == pc && log.isDebugEnabled()){
			log.debug("[WebService 适配器接入]没有匹配的通讯接入插件配置！");
		}
		return pc;
	}
	private Connection getConnection(HttpServletRequest request,HttpServletResponse response,ConnectorConfig config) {
		Connection conn = null;
		// ConnectorImpl names a Connection class with a (HttpServletRequest, HttpServletResponse,
		// ConnectorConfig) constructor; a missing or blank value gives null.
		String connImpl = (String) config.getAttributes().get("ConnectorImpl");
		if (connImpl != null && !connImpl.trim().equals("")) {
			try {
				// The class is loaded and initialised through the thread's context class loader.
				// Each listed reflection failure is logged and yields null, which exec answers
				// with 404.
				conn = (Connection) Class
					.forName(connImpl, true,Thread.currentThread().getContextClassLoader())
					.getDeclaredConstructor(new Class[] { 
							javax.servlet.http.HttpServletRequest.class,
							javax.servlet.http.HttpServletResponse.class,
							ConnectorConfig.class })
					.newInstance(new Object[] { request, response, config });
			} 
			catch (IllegalArgumentException e) {
				if (log.isErrorEnabled()) {
					log.error("[WebService 适配器接入]获取Connection异常!", e);
				}
			} 
			catch (SecurityException e) {
				if (log.isErrorEnabled()) {
					log.error("[WebService 适配器接入]获取Connection异常!", e);
				}
			} 
			catch (InstantiationException e) {
				if (log.isErrorEnabled()) {
					log.error("[WebService 适配器接入]获取Connection异常!", e);
				}
			} 
			catch (IllegalAccessException e) {
				if (log.isErrorEnabled()) {
					log.error("[WebService 适配器接入]获取Connection异常!", e);
				}
			} 
			catch (InvocationTargetException e) {
				if (log.isErrorEnabled()) {
					log.error("[WebService 适配器接入]获取Connection异常!", e);
				}
			} 
			catch (NoSuchMethodException e) {
				if (log.isErrorEnabled()) {
					log.error("[WebService 适配器接入]获取Connection异常!", e);
				}
			} 
			catch (ClassNotFoundException e) {
				if (log.isErrorEnabled()) {
					log.error("[WebService 适配器接入]获取Connection异常!", e);
				}
			}
		}
		return conn;
	}
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		// External general and parameter entities and external DTD loading are switched off before
		// reading. A parser that rejects any of these features makes parsing fail with
		// DocumentException.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new InputSource(new StringReader(text)));
	}
	/**
	 * Returns the "encoding" attribute when it is present and not blank, otherwise UTF-8; a
	 * non-String value throws ClassCastException.
	 */
	private String getEncoding(HashMap map){
		String encoding = "UTF-8";
		Object obj = map.get("encoding");
		if(obj!=null){
			String tmpStr = (String)obj;
			if(! tmpStr.trim().equals("")) {
				encoding = tmpStr;
			}
		}
		return encoding;
	}

	private byte[] buildFault(HttpServletResponse response, String soapNamespace, String reason)
					throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// SOAP 1.2 faults use status 400 with Code Sender and a Reason text; all others use status
		// 500 with faultcode Client and faultstring.
		if(SOAP12NAMESPACE.equals(soapNamespace)){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			sb.append("<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\"><soapenv:Body><soapenv:Fault>")
			  .append("<soapenv:Code><soapenv:Value>soapenv:Sender</soapenv:Value></soapenv:Code>")
			  .append("<soapenv:Reason><soapenv:Text xml:lang=\"en\">").append(reason).append("</soapenv:Text></soapenv:Reason>");
		}
		else{
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>")
			  .append("<faultcode>soapenv:Client</faultcode><faultstring>").append(reason).append("</faultstring>");
		}
		sb.append("</soapenv:Fault></soapenv:Body></soapenv:Envelope>");
		// doService returns these bytes as the response body, so exec still runs the response
		// plugins and writes them.
		return sb.toString().getBytes("UTF-8");
	}

	public static String filterFromXML(String input) {
		if (input == null){
			return null;
		}
		if (input.length() == 0){
			return input;
		}
		// & is replaced first so the ampersands of the entities added next are not escaped again:
		// "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		input = input.replaceAll("&", "&amp;");
		input = input.replaceAll("<", "&lt;");
		input = input.replaceAll(">", "&gt;");
		input = input.replaceAll("\"", "&quot;");
		return input;
	}
	public static String filterToXML(String input) {
		if (input == null){
			return null;
		}
		if (input.length() == 0){
			return input;
		}
		// &amp; is decoded last so an escaped entity drops only one level: "&amp;lt;" becomes
		// "&lt;", not "<".
		input = input.replaceAll("&lt;", "<");
		input = input.replaceAll("&gt;", ">");
		input = input.replaceAll("&quot;", "\"");
		input = input.replaceAll("&amp;", "&");
		return input;
	}
	/**
	 * Operation name of the current thread's request, or null when none has been recorded since
	 * the thread's map was last cleared.
	 */
	public static String getWSMethod(){
		return WSParams.get().get(WSMETHOD);
	}
}
