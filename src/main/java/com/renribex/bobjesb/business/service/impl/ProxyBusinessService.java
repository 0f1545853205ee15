/*
 * Collects the sub-requests carried in a normalized message into one request and hands it to an
 * ApplicationDispatch component. invoke puts the first body entry of every NormalizedMessage in
 * the body into an array. It then builds a SYS_HEAD struct with the message's initial target ID as
 * SERVICE_CODE and the configured scene as SERVICE_SCENE, and adds the array under the name held
 * in subServiceArr. The dispatcher is looked up by name through ComponentManager and called with
 * the service system as its channel. Its result then replaces the whole message body.
 */
package com.renribex.bobjesb.business.service.impl;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osoa.sca.annotations.Property;

/**
 * <p>Title:  交易映射的代理服务</p>
 */

public class ProxyBusinessService implements BaseService {
	private  static  Log  log  =  LogFactory.getLog(ProxyBusinessService.class);
	
	//调度组件名
	private  String dispatcher = "ApplicationDispatchImpl";
	
	//交易码
	private String  service = "service";
	
	//服务场景
	private  String 	scene  =  "scene";
	
	//子服务使用特殊数组名
	private  String  subServiceArr  =  "subServiceArr";

	//服务系统，初始值是Proxy
	private String servicesystem = "Proxy";

	@Property(name = "dispatcher")
	public void setDispatcher(String dispatcher) {
		if (log.isDebugEnabled())
			log.debug("@Property(name='dispatcher')="+dispatcher);
		this.dispatcher = dispatcher;		
	}
	
	@Property(name = "service")
	public void setService(String service) {
		if (log.isDebugEnabled())
			log.debug("@Property(name='service')="+service);
		this.service = service;		
	}	
	
	@Property(name = "scene")
	public void setScene(String scene) {
		if (log.isDebugEnabled())
			log.debug("@Property(name='scene')="+scene);
		this.scene = scene;		
	}

	@Property(name = "servicesystem")
	public void setServicesystem(String servicesystem) {
		if (log.isDebugEnabled())
			log.debug("@Property(name='servicesystem')="+servicesystem);
		this.servicesystem = servicesystem;
	}

	/**
	 * 给服务调用者提供的一个出口方法
	 *将各子服务报文合并为一个请求,交由调度组件处理,
	 *再把调度结果放入消息体返回
	 */
	public NormalizedMessage invoke(NormalizedMessage nm) {
		
		if(log.isInfoEnabled())
			log.info("服务[ProxyBusinessService]执行开始");
		//获取交易码
		String  toId  = 	nm.getHeader().getInitToID();
		// The channel passed to dispatch is always the configured service system and is never read
		// from the message header.
		String channel = servicesystem;
		Object  obj  =   null;
		CompositeData  reqData   =  new CompositeData();
		if (log.isDebugEnabled()) 
			log.debug("获得的请求渠道名为["+channel+"]");
		
		ArrayList  arrList = nm.getBody().getContents();
		if (log.isDebugEnabled()) {
			log.debug("进入代理服务映射服务数据长度为：[" + arrList.size() + "]");
			log.debug("进入代理服务映射服务数据为：[" + arrList + "]");
		}
		
		Array  array  =  new   Array();
		// Body entries that are not NormalizedMessage are skipped. For example, a body of [msgA,
		// "text", msgB] yields an array of two structs.
		for(int  i  =  0 ;  i  < arrList.size() ;  i++){
		    obj  =  nm.getBody().getContent(i);
		    if (obj  instanceof  NormalizedMessage)  {
				NormalizedMessage sn = (NormalizedMessage)obj;
				// Each sub-message's first body entry must be CompositeData, or this cast throws
				// ClassCastException.
				CompositeData subCD  = (CompositeData)sn.getBody().getContent(0);
				array.addStruct(subCD);
		    }
		}
		
		//取交易码
		reqData.addStruct("SYS_HEAD", new CompositeData());
		// getStringField turns a null or empty toId into an empty string field rather than
		// failing.
		reqData.getStruct("SYS_HEAD").addField("SERVICE_CODE", getStringField(toId));
		reqData.getStruct("SYS_HEAD").addField("SERVICE_SCENE", getStringField(scene));
		
		// The array's name comes from subServiceArr, which has no @Property setter in this class,
		// so it stays "subServiceArr".
		reqData.addArray(subServiceArr, array);
		
		if (log.isDebugEnabled())
			log.debug("进入代理服务映射服务数据长度为：[" + array.size() + "]");
		if (log.isDebugEnabled())
			log.debug("进入代理服务映射服务数据内容为：[" + reqData + "]");
		obj  =  reqData;
		if (obj instanceof CompositeData)
		{
			reqData = (CompositeData)obj;
		}
		if (log.isDebugEnabled()) 
			log.debug("开始获得调度组件["+dispatcher+"]");
		
		// The component is resolved on every call from the name in dispatcher, and the cast
		// requires it to implement ApplicationDispatch.
		ComponentManager cm = ComponentManagerGetter.getManager();
		ApplicationDispatch dispatchImpl = (ApplicationDispatch) cm
					.getComponent(dispatcher);
		
		if (log.isDebugEnabled()) 
			log.debug("调用调度主方法[doDispatch]");
		CompositeData retCD = dispatchImpl.dispatch(channel, obj);
		
		if (log.isDebugEnabled()) 
			log.debug("开始组返回message报文");
		// Clearing first drops the sub-messages, so the dispatch result becomes the body's only
		// entry.
		nm.getBody().getContents().clear();
		nm.getBody().setContent(0, retCD);
		if(log.isInfoEnabled())
			log.info("服务[ProxyBusinessService]执行结束");
		return nm;
		
	}
	
	/**
	 * Builds a string Field. A null or empty input gives a zero-length field with value "".
	 * Otherwise the attribute length is the untrimmed length while the stored value is trimmed, so
	 * " AB " gives length 4 and value "AB".
	 */
	private Field getStringField(String str)
	{
		if (null==str||str.equals(""))
		{
			FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING,0);
			Field field = new Field(fa);
		 	field.setValue("");
			return field;
		}
		FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING,str.length());
		Field field = new Field(fa);
		field.setValue(str.trim());
		return field;
	}

	public String getID() {
		return null;
	}

	public String getName() {
		return null;
	}

	public String getType() {
		return null;
	}
}
