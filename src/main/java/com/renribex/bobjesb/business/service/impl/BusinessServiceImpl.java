/*
 * Adds the configured service code to SYS_HEAD of a CompositeData request and dispatches it
 * through a named component under a configured system name. The header's Properties go into
 * JMSThreadLocal before dispatch and are read back into the header afterwards, so properties set
 * or replaced during dispatch return with the message. The body is replaced with the result, and
 * exceptions are not caught here.
 */
package com.renribex.bobjesb.business.service.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.nm.NormalizedMessage;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osoa.sca.annotations.Property;

public class BusinessServiceImpl implements ExtBaseService{

	private static Log log = LogFactory.getLog(BusinessServiceImpl.class);
	private String dispatcher = "ApplicationDispatchImpl";
	/**
	 * Service code written to SYS_HEAD.SERVICE_CODE through getStringField.
	 */
	private String service = "service";
	private String scene = "scene";
	
	/**
	 *@description 设置服务调度组件
	 */
	@Property(name = "dispatcher")
	public void setDispatcher(String dispatcher){
		if (log.isDebugEnabled()) {
			log.debug("@Property(name='dispatcher')=" + dispatcher);
		}
		this.dispatcher=dispatcher;
	}
	/**
	 *@description 设置处理的服务代码
	 */
	@Property(name = "service")
	public void setService(String service){
		if (log.isDebugEnabled()) {
			log.debug("@Property(name='service')=" + service);
		}
		this.service=service;
	}

	/**
	 * System name used as the dispatch channel instead of the header's sender id.
	 */
	private String servicesystem = "Proxy";
	/**
	 *@description 设置处理的服务系统代码
	 */
	@Property(name = "servicesystem")
	public void setServicesystem(String servicesystem) {
		if (log.isDebugEnabled()) {
			log.debug("@Property(name='servicesystem')=" + servicesystem);
		}
		this.servicesystem = servicesystem;
	}

	/**
	 *@description 实现invoke方法，将调度返回的数据放入消息体中，返回给调用端。
	 *
	 */
	public NormalizedMessage invoke(NormalizedMessage nm){
		if(log.isInfoEnabled()){
			log.info("服务[BusinessServiceImpl]执行开始");
		}
		
		String channel = servicesystem;
		Properties prop = null;
		
		prop = nm.getHeader().getParameters();
		// A missing header property set is only logged; processing continues with the value that
		// was returned.
		if(prop == null){
			if (log.isErrorEnabled()) {
				log.error("@prop属性为空");
			}
			
		}
		if (log.isDebugEnabled()) {
			log.debug("@prop值为"+prop);
		}
		// Set before dispatch so the dispatch component sees this message's properties on the same
		// thread.
		JMSThreadLocal.set(prop);
		
		if(log.isDebugEnabled()){
			log.debug("获得的请求渠道名为["+channel+"]");
		}
		
		Object obj = nm.getBody().getContent(0);
		// Bodies that are not CompositeData skip the service code and go to dispatch as they are.
		if(obj instanceof CompositeData) {
			CompositeData reqData = (CompositeData) obj;
			//添加服务代码
			reqData.getStruct("SYS_HEAD").addField("SERVICE_CODE", getStringField(service));
			
			obj = reqData;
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
			log.debug("调用调度主方法[doDispatch]");
		}
		CompositeData retCD=dispatch.dispatch(channel, obj);
		if(log.isDebugEnabled()){
			log.debug("开始组返回message报文");
		}
	
		// Read back after dispatch so the header receives any Properties object that dispatch
		// swapped in.
		prop = JMSThreadLocal.get();
		nm.getHeader().setParameters(prop);
		
		// Clearing before setting index 0 leaves the reply as the only body entry.
		nm.getBody().getContents().clear();
		nm.getBody().setContent(0, retCD);
		
		if(log.isInfoEnabled()){
			log.info("服务[BusinessServiceImpl]执行结束");
		}
		
		return nm;
	}
	
	/**
	 * 组织字符串域对象
	 */
	private Field getStringField(String value) {
		// Null or empty yields an empty string field of length 0. Otherwise the length is measured
		// before trimming, so "S01 " is declared with length 4 and the value "S01".
		if (null == value || value.equals("")) {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, 0);
			Field field = new Field(fa);
			field.setValue("");
			return field;
		} else {
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
			Field field = new Field(fa);
			field.setValue(value.trim());
			return field;
		}
	}
	/**
	 * ExtBaseService identity getters, each returning null.
	 */
	@Override
	public String getID() {
		return null;
	}
	@Override
	public String getName() {
		return null;
	}
	@Override
	public String getType() {
		return null;
	}
}
