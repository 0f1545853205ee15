/*
 * Runs one request through a dispatch component that is looked up by name, and turns any failure
 * into an error reply. For a NormalizedMessage it reads the header properties and the first body
 * content; for a bare CompositeData it pulls the properties out through DataTools. It writes the
 * configured service code into SYS_HEAD and puts the properties into JMSThreadLocal for the
 * dispatch call. The finally block clears the thread-local, then writes the properties and the
 * reply back into the message, or into the reply data.
 */
package com.renribex.bobjesb.business.service;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.esb.nm.NormalizedMessage;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osoa.sca.annotations.Property;

/**
 * <p>Description: 自定义业务服务组件</p>
 */
public class BusinessServiceHelper {
	
	private static Log log = LogFactory.getLog(BusinessServiceHelper.class);
	/**
	 * Name of the dispatch component fetched from ComponentManager on each call; setDispatcher can
	 * change it.
	 */
	private String dispatcher = "ApplicationDispatchImpl";
	/**
	 * Service code written into SYS_HEAD.SERVICE_CODE of each request and used in log and error
	 * text.
	 */
	private String service = "service";
	/**
	 * System name passed as the first argument to dispatch, and passed to ExEsbException when an
	 * error is wrapped.
	 */
	private String servicesystem = "Proxy";
	
	/**
	 *@description 设置服务调度组件
	 */
	@Property(name = "dispatcher")
	public void setDispatcher(String dispatcher){
		this.dispatcher=dispatcher;
	}
	/**
	 *@description 设置处理的服务代码
	 */
	@Property(name = "service")
	public void setService(String service){
		this.service=service;
	}
	/**
	 *@description 设置服务系统名
	 */
	@Property(name = "servicesystem")
	public void setServicesystem(String servicesystem){
		this.servicesystem=servicesystem;
	}
	
	/**
	 * Returns the updated NormalizedMessage when given one, and otherwise the reply CompositeData.
	 * Exceptions raised in the try block do not propagate; they become an error reply.
	 */
	public Object invoke(Object obj){
		if(log.isInfoEnabled()){
			log.info("业务服务["+service+"]执行开始");
		}
			
		//定义业务服务系统名变量
		String serviceSystem=servicesystem;
		//定义消息Header中的Properties属性
		Properties prop = null;
		//定义请求Data对象
		CompositeData reqCD=null;
		//定义返回Data对象
		CompositeData resCD=null;
		//定义Receive环节返回的消息对象
		Object resObj = null;
		try{
			// Both branches fill reqCD and prop, but prop may still be null here; that case is
			// handled after the service code is set.
			if(obj instanceof NormalizedMessage){
				//获取消息对象
				NormalizedMessage nm=(NormalizedMessage)obj;
				//获取NormalizedMessage中的Properties属性集合
				prop=nm.getHeader().getParameters();
				//获取NormalizedMessage中的Data对象
				reqCD=(CompositeData)nm.getBody().getContent(0);
				
			}else if(obj instanceof CompositeData){
				//获取消息对象(报文)
				reqCD=(CompositeData)obj;
				//获取CompositeData中的Properties属性集合
				prop=DataTools.getParameters(reqCD);
			}

			//设置消息体中的服务编码
			reqCD.getStruct("SYS_HEAD").addField("SERVICE_CODE", DataTools.getStringField(service));
			// A missing property set is replaced with an empty one, so the thread-local and the
			// later setParameters calls get a usable object.
			if(prop==null){
				//避免读属性空指针异常，若初始属性为null，初始化一个Properties对象
				if(log.isWarnEnabled()){
					log.warn("业务服务获取的Prop属性为空");
				}
				prop = new Properties();
			}
			//将属性Properties存入线程变量
			JMSThreadLocal.set(prop);
			
			if(log.isDebugEnabled()){
				log.debug("业务服务获得的服务系统名为["+serviceSystem+"]");
			}
			//获取调度组件实例
			if(log.isDebugEnabled()){
				log.debug("开始获得调度组件["+dispatcher+"]");
			}
			//获取组件管理器
			ComponentManager manager=ComponentManagerGetter.getManager();
			//获取调度组件实例
			ApplicationDispatch dispatch=(ApplicationDispatch)manager.getComponent(dispatcher);
			
			if(log.isDebugEnabled()){
				log.debug("业务服务["+service+"]调用调度主方法[doDispatch]");
			}
			//执行服务调度方法
			resCD=dispatch.dispatch(serviceSystem, reqCD);
			//获取当前线程变量中的Properties属性集合
			prop = JMSThreadLocal.get();
			// A null reply is thrown as ExEsbException inside the try, so the catch below reuses
			// it as it is instead of wrapping it as E621.
			if(null==resCD){
				if(log.isErrorEnabled()){
					log.error("BusinessServiceHelper返回数据是否为空");
				}
				throw new ExEsbException("60","E007","BusinessServiceHelper返回数据为null",resCD);
			}
			
		}catch(Exception ex){
			ExEsbException exEsbException;
			// Exceptions already in ESB form keep their code and message; anything else is wrapped
			// with code E621, with the request data attached.
			if(ex instanceof ExEsbException){
				exEsbException=(ExEsbException)ex;
			}else{
				exEsbException=new ExEsbException(servicesystem, service,
						"02", "20",
						"E621", "业务服务["+service+"]调用异常", reqCD, ex);
			}
			if(log.isErrorEnabled()){
				StringBuilder sb= new StringBuilder("\n");
				sb.append("######[BusinessServiceHelper]捕获运行时异常,开始打印异常信息...\n");
				sb.append("######[ESB错误编号]："+exEsbException.getEsbErrorNo()+"\n");
				sb.append("######[ESB错误代码]："+exEsbException.getErrorCode()+"\n");
				sb.append("######[ESB错误信息]："+exEsbException.getMessage()+"\n");
				sb.append("######[ESB异常堆栈]：");
				if (log.isErrorEnabled()) {
					log.error(sb.toString(),exEsbException);
					log.error("######[BusinessServiceHelper]打印异常信息结束");
				}
			}
			
			//组织异常返回报文
			try {
				if (log.isErrorEnabled()) {
					log.error("尝试组织异常返回报文...");
				}
				// Builds the error reply from the configured exception template with status F and
				// the request. If that lookup throws, the plain DataTools reply with the same code
				// and message is used.
				resCD = EsbExceptionConfig.getEsbExceptionRetData(
						exEsbException.getErrorCode(), exEsbException.getMessage(), "F", reqCD);
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("组织异常返回报文失败,返回默认异常报文");
				}
				resCD = DataTools.getRetData(exEsbException.getErrorCode(), exEsbException.getMessage(), "F");
			}
		}finally{
			//移除当前线程变量中的属性对象
			JMSThreadLocal.remove();
			
			// Runs on success and on failure, after the thread-local is cleared. On success, prop
			// holds the properties read back after dispatch; on failure, it holds whatever it held
			// when the exception occurred.
			if(obj instanceof NormalizedMessage){
				//获取消息对象
				NormalizedMessage nm=(NormalizedMessage)obj;
				//更新NormalizedMessage中Header的Properties属性
				nm.getHeader().setParameters(prop);
				//更新NormalizedMessage的Data对象
				nm.getBody().getContents().clear();
				// The contents are cleared first so the reply is the only body entry, at index 0.
				nm.getBody().setContent(0, resCD);
				//返回更新过的消息对象
				resObj = nm;
			}else{
				//初始化返回数据
				DataTools.setParameters(resCD, prop);
				//返回数据
				resObj = resCD;
			}
		}
		
		if(log.isInfoEnabled()){
			log.info("业务服务["+service+"]执行结束");
		}
			
		//返回一个Receive服务处理的消息对象
		return resObj;
	}
}
