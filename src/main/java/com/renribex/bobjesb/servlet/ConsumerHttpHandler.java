/*
 * Handles each consumer HTTP request. If the first path segment is "services", the request goes to
 * the web-service handler. Any other path must end in /action.do, and the text between the leading
 * slash and that suffix is the channel id. The channel's ConnectorConfig supplies a Connection
 * class built by reflection, an optional plugin config and the name of the dispatch component.
 * Request bytes pass from the connection through the receive hooks into the dispatcher, and the
 * reply passes through the before-response hook back out through the connection. A Throwable
 * thrown inside the processing is logged and answered with 500 while the response is uncommitted.
 */
package com.renribex.bobjesb.servlet;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.renribex.bobjesb.connector.HttpConnectorConfigList;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.util.ConnectExecutePlugin;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.bobjesb.webservice.WebServiceHandlerFactory;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.config.PluginConfig;
import com.renribex.integrator.channel.platform.adapter.impl.ProtocolRequestImpl;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.plugin.PluginBean;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerHttpHandler implements HttpHandler {

	private static Log log = LogFactory.getLog(ConsumerHttpHandler.class);

	/**
	 * Suffix every non-web-service path must end with. It is also the cut point for extracting the
	 * channel id.
	 */
	private static final String URLEndStr = "/action.do";
	
	/**
	 * First path segment that routes a request to the web-service handler.
	 */
	private static final String WSURI = "services";

	public void exec(HttpServletRequest request, HttpServletResponse response) {
		
		if (log.isInfoEnabled()) {
			log.info("[HTTP 适配器接入]执行开始...");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("HTTP请求接入[getContextPath]参数为:["
					+ request.getContextPath() + "]");
			log.debug("HTTP请求接入[getMethod]参数为:["
					+ request.getMethod() + "]");
			log.debug("HTTP请求接入[getPathInfo]参数为:["
					+ request.getPathInfo() + "]");
			log.debug("HTTP请求接入[getPathTranslated]参数为:["
					+ request.getPathTranslated() + "]");
			log.debug("HTTP请求接入[getQueryString]参数为:["
					+ request.getQueryString() + "]");
			log.debug("HTTP请求接入[getRequestURI]参数为:["
					+ request.getRequestURI() + "]");
			log.debug("HTTP请求接入[getServletPath]参数为:["
					+ request.getServletPath() + "]");
			log.debug("HTTP请求接入[getRequestURL]参数为:["
					+ request.getRequestURL() + "]");
			log.debug("HTTP请求接入[getProtocol]参数为:["
					+ request.getProtocol() + "]");
			Enumeration<String> e = request.getHeaderNames();
			while (e.hasMoreElements()) {
				String name = e.nextElement();
				String headValue = request.getHeader(name);
				log
						.debug("[HTTP 适配器接入]请求接入请求头参数["
								+ name + "]值为:[" + headValue + "]");
			}
		}
		try {
			// If the servlet mapping yields no path info, pathInfo is null and split throws
			// NullPointerException, which the catch below turns into a 500.
			String pathInfo = request.getPathInfo();
			boolean urlCheckFlag = true;
			Connection conn = null;
			// The -1 limit keeps trailing empty segments. For example, "/services/Foo" gives ["",
			// "services", "Foo"] and "/services/" gives ["", "services", ""], so both reach the
			// web-service handler. "/services" gives only two elements, falls through and fails
			// the suffix check with 400.
			String[] pathInfoArr = pathInfo.split("/",-1);
			if(pathInfoArr.length >=3 && pathInfoArr[1].equals(WSURI)){
				WebServiceHandlerFactory.getHttpHandler().exec(request, response);
			}
			else{
				if (!pathInfo.endsWith(URLEndStr)) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST,
							"bad url!");
					if (log.isErrorEnabled()) {
						log.error("[HTTP 适配器接入]请求URL校验失败!");
					}
					// This return skips the JMSThreadLocal cleanup at the end of exec.
					return;
				}
				// For "/abc/action.do", lastIndexOf returns 4 and the channel is "abc". For
				// "/a/b/action.do" it is "a/b". For a bare "/action.do" the index is 0, so
				// substring(1, 0) throws and the request ends with 500.
				int endURLIndex = pathInfo.lastIndexOf(URLEndStr);
				String channel = pathInfo.substring(1, endURLIndex);
				if (log.isInfoEnabled()) {
					log.info("[HTTP 适配器接入]渠道标识为:[" + channel + "]");
				}
				
				ConnectorConfig cc = HttpConnectorConfigList.getInstance()
						.getConnectorConfig(channel);
				//如果渠道标识非法，则直接返回失败
				if (cc == null) {
					if (log.isErrorEnabled()) {
						log.error("[HTTP 适配器接入]非法渠道标识:[" + channel + "]");
					}
					response.sendError(HttpServletResponse.SC_BAD_REQUEST,
							"bad url!");
				}
				else{
					// A null here means ConnectorImpl was missing or blank, or the reflective
					// construction failed.
					conn = getConnection(request, response, cc);
					if (conn == null) {
						if (log.isErrorEnabled()) {
							log.error("[HTTP 适配器接入]获取Connection失败!");
						}
						response
								.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					} else {
						// pb carries the message between hooks, first the request and later the
						// reply. pr is handed only to the before-receive hook.
						PluginBean pb = new PluginBean();
						ProtocolRequest pr = new ProtocolRequestImpl();
						
						// When the channel has no plugin config, all four hooks are skipped and
						// the bytes pass through unchanged.
						PluginConfig pc = getPluginConfig(cc);
						if(null != pc){
							if (log.isDebugEnabled()) {
								log.debug("[HTTP 适配器接入]接收前插件执行开始");
							}
							ConnectExecutePlugin.executeBeforeRecieve(pc,pr);
							if (log.isDebugEnabled()) {
								log.debug("[HTTP 适配器接入]接收前插件执行完成");
							}
						}
						
						//接收报文数据
						byte[] requestData = conn.recieveData();
						byte[] responseData = null;// 响应报文
						if (log.isDebugEnabled())
							log.debug("[HTTP 适配器接入]报文数据接收完成！");
						
						//set报文数据到pluginBean
						pb.setByteArray(requestData);
						
						//如果插件不为空，则执行报文接收后置
						if(null != pc){
							if (log.isDebugEnabled()) {
								log.debug("[HTTP 适配器接入]接收后插件执行开始！");
							}
							ConnectExecutePlugin.executeAfterRecieve(pc,pb);
							if (log.isDebugEnabled()) {
								log.debug("[HTTP 适配器接入]接收后插件执行完成！");
							}
						}
						
						
						
						if (log.isDebugEnabled()) {
							log.debug("[HTTP 适配器接入]调度执行开始！");
						}
						
						
						// Dispatch gets the request as the after-receive hook left it in pb.
						responseData = doService(pb.getByteArray(), channel,cc);
						
						
						if (log.isDebugEnabled()) {
							log.debug("[HTTP 适配器接入]调度执行完成！");
						}
						
						
						
						//set报文数据到pluginBean
						pb.setByteArray(responseData);
						
						//如果插件不为空，则执行响应数据组装前
						if(null != pc){
							if (log.isDebugEnabled()) {
								log.debug("[HTTP 适配器接入]响应前插件执行开始！");
							}
							ConnectExecutePlugin.executeBeforeResponse(pc,pb);
							if (log.isDebugEnabled()) {
								log.debug("[HTTP 适配器接入]响应前插件执行完成！");
							}
						}
						
						// The reply is written as the before-response hook left it in pb.
						conn.responseData(pb.getByteArray());
						
						if(null != pc){
							if (log.isDebugEnabled()) {
								log.debug("[HTTP 适配器接入]响应后插件执行开始！");
							}
							// This hook receives the dispatcher's original output, not any bytes
							// the before-response hook put into pb.
							ConnectExecutePlugin.executeAfterResponse(pc,responseData);
							if (log.isDebugEnabled()) {
								log.debug("[HTTP 适配器接入]响应后插件执行完成！");
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error("[HTTP 适配器接入]处理接入请求异常",t);
			}
			// sendError on an already committed response throws IllegalStateException. If the
			// failure happens after data was written, only the log records it.
			if (!response.isCommitted()) {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("[HTTP 适配器接入返回异常状态捕获[IOException]", e);
					}
				}
			}
		}
		// Clear the thread's JMS properties so the pooled thread's next request starts from a
		// fresh set.
		JMSThreadLocal.remove();
		if (log.isInfoEnabled()) {
			log.info("[HTTP 适配器接入]执行结束...");
		}
	}
	
	/**
	 * 业务调度执行
	 * @param msg
	 * @param channel
	 * @param cc
	 * @return
	 */
	private byte[] doService(byte[] msg, String channel,
			ConnectorConfig cc) {
		byte[] backmsg = null;

		// 根据conf配置文件中的信息获得相应的处理类进行处理
		ApplicationDispatch dispatch = getDispatch(cc);

		if (dispatch instanceof IChannelSupport) {
			backmsg = ((IChannelSupport) dispatch).doDispatch(channel, msg, cc.getAttributes());
		} else
			backmsg = dispatch.doDispatch(channel, msg);
		
		if (log.isDebugEnabled()) {
			log.debug("[HTTP 适配器接入]调度组件执行完成，业务逻辑全部处理结束，准备返回响应数据！");
		}
		return backmsg;
	}
	
	/**
	 * 根据协议配置的信息获得相关联的dispatch处理类
	 * 
	 * @param connConfig
	 * @return
	 */
	private ApplicationDispatch getDispatch(ConnectorConfig connConfig) {
		ApplicationDispatch dispatch = null;
		String dispatchName = (String) connConfig.getAttributes().get(
				"dispatch");
		ComponentManager componentManager = ComponentManagerGetter
				.getManager();
		
		dispatch = (ApplicationDispatch) componentManager
				.getComponent(dispatchName);
		return dispatch;
	}
	
	/**
	 * 获取服务连接对象配置插件
	 * 
	 * @param config
	 * @return
	 */
	private PluginConfig getPluginConfig(ConnectorConfig config) {
		PluginConfig pc = config.getPluginConfig();
		if(null == pc && log.isDebugEnabled()){
			log.debug("[HTTP 适配器接入]没有匹配的通讯接入插件配置！");
		}
		return pc;
	}

	/**
	 * "ConnectorImpl" names a class that is loaded and initialized through the thread's context
	 * class loader. It must declare a (HttpServletRequest, HttpServletResponse, ConnectorConfig)
	 * constructor. The listed reflective exceptions are logged and yield null. Other runtime
	 * errors, such as ClassCastException when the class is not a Connection, reach exec's catch
	 * instead.
	 */
	private Connection getConnection(HttpServletRequest request,
			HttpServletResponse response, ConnectorConfig config) {
		Connection conn = null;
		String connImpl = (String) config.getAttributes().get(
				"ConnectorImpl");
		if (connImpl != null && !connImpl.trim().equals("")) {
			try {
				conn = (Connection) Class.forName(
						connImpl,
						true,
						Thread
								.currentThread()
								.getContextClassLoader())
						.getDeclaredConstructor(
								HttpServletRequest.class,
								HttpServletResponse.class,
								ConnectorConfig.class).newInstance(request,
								response, config);
			} catch (IllegalArgumentException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]获取Connection异常!", e);
				}
			} catch (SecurityException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]获取Connection异常!", e);
				}
			} catch (InstantiationException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]获取Connection异常!", e);
				}
			} catch (IllegalAccessException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]获取Connection异常!", e);
				}
			} catch (InvocationTargetException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]获取Connection异常!", e);
				}
			} catch (NoSuchMethodException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]获取Connection异常!", e);
				}
			} catch (ClassNotFoundException e) {
				if (log.isErrorEnabled()) {
					log.error("[HTTP 适配器接入]获取Connection异常!", e);
				}
			}
		}
		return conn;
	}
}
