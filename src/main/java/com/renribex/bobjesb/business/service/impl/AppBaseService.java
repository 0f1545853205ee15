/*
 * Forwards the first body content of a NormalizedMessage to a named dispatch component and
 * replaces the body with the dispatch result. The header's sender id serves as the channel. No
 * header properties, thread-local state or exception handling are involved, so dispatch exceptions
 * reach the caller.
 */
package com.renribex.bobjesb.business.service.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.esb.nm.NormalizedMessage;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osoa.sca.annotations.Property;

public class AppBaseService implements ExtBaseService {

	private static Log log = LogFactory.getLog(AppBaseService.class);
	/**
	 * Component name looked up in ComponentManager on each invoke.
	 */
	private String dispatcher = "ApplicationDispatchImpl";

	/**
	 * @description 设置中心调度器组件
	 */
	@Property(name = "dispatcher")
	public void setDispatcher(String dispatcher) {
		if(log.isDebugEnabled()){
			log.debug("@Property(name='dispatcher')=" + dispatcher);
		}
		this.dispatcher = dispatcher;
	}
	
	/**
	 *@description 实现invoke方法，将调度返回的数据放入消息体中，返回给调用端。
	 *
	 */
	public NormalizedMessage invoke(NormalizedMessage nm){
		if(log.isInfoEnabled()){
			log.info("服务[AppBaseService]执行开始");
		}
		
		// The channel comes from the header's sender id, not from a configured system name.
		String channel = nm.getHeader().getFromid();
		if(log.isDebugEnabled()){
			log.debug("获得的请求渠道名为["+channel+"]");
		}
		
		Object obj = nm.getBody().getContent(0);
		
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
		
		// Clearing before setContent(0) leaves the dispatch result as the only body entry.
		nm.getBody().getContents().clear();
		
		nm.getBody().setContent(0, retCD);
		
		
		if(log.isInfoEnabled()){
			log.info("服务[AppBaseService]执行结束");
		}
		
		return nm;
	}

	/**
	 * The identity getters required by ExtBaseService return null here.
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
