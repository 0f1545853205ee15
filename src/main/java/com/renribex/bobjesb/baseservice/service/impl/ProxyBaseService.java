/*
 * Combines the sub-messages carried in an incoming NormalizedMessage into one request and forwards
 * it through a dispatch component looked up by name. invoke walks the message body and takes three
 * things from each nested NormalizedMessage: its initial target ID, its header parameters and its
 * first body structure. It builds a request with a SYS_HEAD service code and scene plus an array
 * of those structures. It dispatches that request on the configured channel and wraps the reply
 * back into the original message. The SCA container calls the setters to replace the default
 * dispatcher name, service name, scene and channel before invoke runs.
 */
package com.renribex.bobjesb.baseservice.service.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.nm.NormalizedMessage;
import com.dc.esb.service.BaseService;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osoa.sca.annotations.Property;

/**
 * 代理服务接口实现类
 * <p>
 * 类名称:ProxyBaseService
 * <p>
 * 类描述:代理服务接口实现类
 */
public class ProxyBaseService implements BaseService {
	/** Logger for this class */
	private static Log log = LogFactory.getLog(ProxyBaseService.class);
	/** 调度组件名称 */
	private String dispatcher = "ApplicationDispatchImpl";
	/** 调度参数名称 */
	private String service = "service";
	/** 服务场景 */
	private String scene = "01";
	/** 子服务数组名称 */
	private String subServiceArr = "subServiceArr";
	/** 调用请求渠道 */
	private String servicesystem = "Proxy";
	/**
	 * SCA容器标签注入
	 * @param dispatcher 调度组件名称
	 */
	@Property(name="dispatcher")
	public void setDispatcher(String dispatcher) {
		if (log.isDebugEnabled()) {
			log.debug("@Property(name='dispatcher')=" + dispatcher);
		}
		this.dispatcher = dispatcher;
	}
	/**
	 * SCA容器标签注入
	 * @param service 服务
	 */
	@Property(name="service")
	public void setService(String service) {
		if (log.isDebugEnabled()) {
			log.debug("@Property(name='service')=" + service);
		}
		this.service = service;
	}
	/**
	 * SCA容器标签注入
	 * @param scene 场景
	 */
	@Property(name="scene")
	public void setScene(String scene) {
		if (log.isDebugEnabled()) {
			log.debug("@Property(name='scene')=" + scene);
		}
		this.scene = scene;
	}
	/**
	 * SCA容器标签注入
	 * @param servicesystem 调用请求渠道标识
	 */
	@Property(name="servicesystem")
	public void setServicesystem(String servicesystem) {
		if (log.isDebugEnabled()) {
			log.debug("@Property(name='servicesystem')=" + servicesystem);
		}
		this.servicesystem = servicesystem;
	}
	/**
	 * 执行代理服务转发调用处理
	 * @param nm 服务消息
	 * @return NormalizedMessage消息
	 */
	public NormalizedMessage invoke(NormalizedMessage nm) {
		if (log.isInfoEnabled()) {
			log.info("服务[ProxyBusinessService]执行开始");
		}
		String toId = "";
		Properties sourceProp = null;
		// Collects the header parameters of every sub-message; a key seen in a later sub-message
		// overwrites the same key from an earlier one.
		Properties destProp = new Properties();
		// 获得请求报文调用渠道,用于调度器
		String channel = servicesystem;
		// 请求报文:代理服务调度的统一规范为下层服务请求的数据结构,需要组装到一个向量组中
		Object obj = null;
		// 组织请求报文
		CompositeData reqData = new CompositeData();
		
		if (log.isDebugEnabled()) {
			log.debug("获得的请求渠道名为[" + channel + "]");
		}
		// The size of the body contents drives the loop, and body elements that are not
		// NormalizedMessage are skipped.
		ArrayList arrList = nm.getBody().getContents();
		if(log.isDebugEnabled()){
			log.debug("进入代理服务映射服务数据长度为：[" + arrList.size() + "]");
			log.debug("进入代理服务映射服务数据为：[" + arrList + "]");
		}
		Array array = new Array();
		for(int i=0;i<arrList.size();i++) 
		{			
			obj = nm.getBody().getContent(i);			
			if(obj instanceof NormalizedMessage)
			{
				NormalizedMessage subNM = (NormalizedMessage)obj;
				// toId is overwritten on each pass, so the last nested message decides
				// SERVICE_CODE, e.g. sub-messages with IDs A then B give B.
				toId = subNM.getHeader().getInitToID();
				sourceProp = subNM.getHeader().getParameters();
				destProp.putAll(sourceProp);		
				// Only the first body element of each sub-message is used, and it must be a
				// CompositeData or the cast throws.
				CompositeData subCD = (CompositeData)subNM.getBody().getContent(0);		
				array.addStruct(subCD);
			}
		}	
		
		// When the body held no nested message, toId is still "", so the method logs an error and
		// returns null without dispatching; a null ID from the last sub-message ends the same way.
		if(toId != null && !toId.equals("")){
			reqData.addStruct("SYS_HEAD", new CompositeData());
			reqData.getStruct("SYS_HEAD").addField("SERVICE_CODE", getStringField(toId));
			reqData.getStruct("SYS_HEAD").addField("SERVICE_SCENE", getStringField(scene));
			// The array name comes from subServiceArr, which has no setter, so the container
			// cannot rename it.
			reqData.addArray(subServiceArr, array);
			if(log.isDebugEnabled()){
				log.debug("进入代理服务映射服务数据长度为：[" + array.size() + "]");
				log.debug("进入代理服务映射服务数据内容为：[" + reqData + "]");
			}
			obj = reqData;
			
			// 服务调用
			if (obj instanceof CompositeData) {
				reqData = (CompositeData) obj;
			}
	
			if (log.isDebugEnabled()) {
				log.debug("开始获得调度组件[" + dispatcher + "]");
			}
			ComponentManager manager = ComponentManagerGetter.getManager();
			ApplicationDispatch dispatch = (ApplicationDispatch) manager.getComponent(dispatcher);
			if (log.isDebugEnabled()) {
				log.debug("调用调度主方法[doDispatch]");
			}		
			
			// 本方式针对服务调用所需全部参数以报文头方式传递
			CompositeData retCD = dispatch.dispatch(channel, obj);		

			if (log.isDebugEnabled()) {
				log.debug("开始组返回message报文");
			}
			NormalizedMessage subNM = new NormalizedMessage();
			// The reply wrapper is built from nm.clone(); clearing its contents makes the dispatch
			// result its only body element.
			subNM = nm.clone();
			subNM.getBody().getContents().clear();
			subNM.getBody().setContent(0, retCD);		
			// The original message gets the merged sub-message parameters, and its body is
			// replaced by the single reply wrapper, so the caller receives nm holding exactly one
			// element.
			nm.getHeader().setParameters(destProp);
			nm.getBody().getContents().clear();
			nm.getBody().setContent(0, subNM);		
			if (log.isInfoEnabled()) {
				log.info("服务[ProxyBusinessService]执行结束");
			}
			return nm;
		}else{
			if(log.isErrorEnabled()){
				log.error("代理服务映射调用异常，报文头信息不完整");
			}
			return null;
		}
	}
	/**
	 * Null or empty input yields a length-0 string field holding ""; otherwise the length comes
	 * from the untrimmed value, so " 01 " gives length 4 with value "01".
	 */
	private Field getStringField(String value){
		if (null == value || value.equals("")) {
			FieldAttr fa  = new FieldAttr(FieldType.FIELD_STRING,0);
			Field field = new Field(fa);
			field.setValue("");
			return field;
		}else{
			FieldAttr fa  = new FieldAttr(FieldType.FIELD_STRING,value.length());
			Field field = new Field(fa);
			field.setValue(value.trim());
			return field;
		}
	}
	/**
	 * All three identity getters return null.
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
	/**
	 * 组合处理监控服务起始时间戳
	 * @param sourceMap 源映射
	 * @param destMap 目标映射
	 */
	private void execMonitorData(HashMap sourceMap, HashMap destMap) {		
		// Copies every entry of sourceMap into destMap, replacing values under keys that already
		// exist; a key that is not a String throws ClassCastException.
		if (log.isDebugEnabled()) {
			log.debug("组合服务时间戳信息处理前为：[" + sourceMap + "]");
		}		
		String name = null;
		Object obj = null;
	    //遍历出用户Map的关键字的值  
	    Set item = sourceMap.keySet();  //返回此映射所包含的键的 Set 视图。
	    Iterator it = item.iterator();  
	    while (it.hasNext()) {
	        name = (String) it.next();
	        obj = sourceMap.get(name);   
	        destMap.put(name, obj);
	    }  		
		
	    if (log.isDebugEnabled()) {
			log.debug("组合服务时间戳信息处理后为：[" + destMap + "]");
		}		
	}	
	
}
