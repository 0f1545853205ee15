/*
 * Writes the configured service code and scene into SYS_HEAD of a CompositeData request, then
 * dispatches it through a named component. The header's sender id serves as the channel. The
 * message body is replaced with the dispatch result and the message is returned. Header properties
 * are left alone, and exceptions are not caught.
 */
package com.renribex.bobjesb.business.service.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.nm.NormalizedMessage;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osoa.sca.annotations.Property;

public class BusinessService implements ExtBaseService{

	private static Log log = LogFactory.getLog(BusinessService.class);
	/**
	 * Component name resolved through ComponentManager on each call.
	 */
	private String dispatcher = "ApplicationDispatchImpl";
	/**
	 * Together with scene, written to SYS_HEAD as SERVICE_CODE and SERVICE_SCENE through
	 * getStringField.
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
	 *@description 设置处理的服务场景
	 */
	@Property(name = "scene")
	public void setScene(String scene){
		if (log.isDebugEnabled()) {
			log.debug("@Property(name='scene')=" + scene);
		}
		this.scene=scene;
	}
	
	/**
	 *@description 实现invoke方法，将调度返回的数据放入消息体中，返回给调用端。
	 *
	 */
	public NormalizedMessage invoke(NormalizedMessage nm){
		if(log.isInfoEnabled()){
			log.info("服务[AppBusinessService]执行开始");
		}
		
		String channel = nm.getHeader().getFromid();
		if(log.isDebugEnabled()){
			log.debug("获得的请求渠道名为["+channel+"]");
		}
		
		Object obj = nm.getBody().getContent(0);
		// Only CompositeData bodies get the header fields; any other body is dispatched unchanged.
		if(obj instanceof CompositeData) {
			CompositeData reqData = (CompositeData) obj;
			//添加服务代码和服务场景
			reqData.getStruct("SYS_HEAD").addField("SERVICE_CODE", getStringField(service));
			reqData.getStruct("SYS_HEAD").addField("SERVICE_SCENE", getStringField(scene));
			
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
		
		// Clearing before setting index 0 leaves the reply as the only body content.
		nm.getBody().getContents().clear();
		nm.getBody().setContent(0, retCD);
		
		if(log.isInfoEnabled()){
			log.info("服务[AppBusinessService]执行结束");
		}
		
		return nm;
	}
	
	/**
	 * 组织字符串域对象
	 */
	private Field getStringField(String value) {
		// Null and empty both become an empty string field of length 0. Otherwise the declared
		// length is taken before trimming, so " A1 " gives length 4 with the value "A1".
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
	 * ExtBaseService identity getters, all returning null.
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
