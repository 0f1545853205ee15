/*
 * Adds branch routing values to the header properties of a NormalizedMessage, then sends its first
 * body content to a dispatch component under a configured system name. The header's own Properties
 * object is filled and stored in JMSThreadLocal for the dispatch call. Afterwards it is read back
 * from the thread-local and set on the header, so changes made during dispatch are kept. The body
 * is replaced with the dispatch result, the value is left in JMSThreadLocal, and exceptions are
 * not caught here.
 */
package com.renribex.bobjesb.business.service.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.esb.nm.NormalizedMessage;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osoa.sca.annotations.Property;

public class BranchBusinessServiceImpl implements ExtBaseService{

	private static Log log = LogFactory.getLog(BranchBusinessServiceImpl.class);
	/**
	 * Defaults to the BranchDispatch component, unlike the other services shown.
	 */
	private String dispatcher = "BranchDispatch";
	private String service = "service";
	private String tranmode = "tranmode";
	private String servicesystem = "Proxy";
	/**
	 * Written into the header properties under the key serviceid.
	 */
	private String serviceid = "ProviderBranchSimpleService";
	/**
	 * These three values are written under SOURCE_TYPE, SOURCE_BRANCH_NO and DEST_BRANCH_NO; the
	 * branch numbers come from their setters.
	 */
	private String SOURCETYPE = "RB";
	private String SOURCEBRANCHNO= "";
	private String DESTBRANCHNO= "";

	/**
	 * @description 设置服务调度组件
	 */
	@Property(name = "dispatcher")
	public void setDispatcher(String dispatcher) {
		if(log.isDebugEnabled()){
			log.debug("@Property(name='dispatcher')=" + dispatcher);
		}
		this.dispatcher = dispatcher;
	}
	/**
	 * @description 设置服务系统名
	 */
	@Property(name = "servicesystem")
	public void setServicesystem(String servicesystem) {
		if(log.isDebugEnabled()){
			log.debug("@Property(name='servicesystem')=" + servicesystem);
		}
		this.servicesystem = servicesystem;
	}
	@Property(name = "serviceid")
	public void setServiceid(String serviceid) {
		if(log.isDebugEnabled()){
			log.debug("@Property(name='serviceid')=" + serviceid);
		}
		this.serviceid = serviceid;
	}
	@Property(name = "tranmode")
	public void setTranmode(String tranmode) {
		if(log.isDebugEnabled()){
			log.debug("@Property(name='tranmode')=" + tranmode);
		}
		this.tranmode = tranmode;
	}
	@Property(name = "SOURCETYPE")
	public void setSOURCETYPE(String SOURCETYPE) {
		if(log.isDebugEnabled()){
			log.debug("@Property(name='SOURCETYPE')=" + SOURCETYPE);
		}
		this.SOURCETYPE = SOURCETYPE;
	}
	@Property(name = "SOURCEBRANCHNO")
	public void setSOURCEBRANCHNO(String SOURCEBRANCHNO) {
		if(log.isDebugEnabled()){
			log.debug("@Property(name='SOURCEBRANCHNO')=" + SOURCEBRANCHNO);
		}
		this.SOURCEBRANCHNO = SOURCEBRANCHNO;
	}
	@Property(name = "DESTBRANCHNO")
	public void setDESTBRANCHNO(String DESTBRANCHNO) {
		if(log.isDebugEnabled()){
			log.debug("@Property(name='DESTBRANCHNO')=" + DESTBRANCHNO);
		}
		this.DESTBRANCHNO = DESTBRANCHNO;
	}

	/**
	 *@description 实现invoke方法，将调度返回的数据放入消息体中，返回给调用端。
	 *
	 */
	public NormalizedMessage invoke(NormalizedMessage nm){
		if(log.isInfoEnabled()){
			log.info("服务[BranchBusinessServiceImpl]执行开始");
		}
		
		// The channel is the configured system name, not the header's sender id.
		String channel = servicesystem;
		Properties prop = null;
		
		prop = nm.getHeader().getParameters();
		// These puts overwrite any keys of the same name that the incoming header already carried.
		prop.put("TRAN_MODE", tranmode);
		prop.put("serviceid", serviceid);
		prop.put("SOURCE_TYPE", SOURCETYPE);
		prop.put("SOURCE_BRANCH_NO", SOURCEBRANCHNO);
		prop.put("DEST_BRANCH_NO", DESTBRANCHNO);

		
		// Set before dispatch so the dispatch component can read and change these properties on
		// this thread.
		JMSThreadLocal.set(prop);
		
		if(log.isDebugEnabled()){
			log.debug("该服务对应服务系统为["+channel+"]");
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
	
		// Reading back from the thread-local also picks up a Properties object that dispatch
		// replaced, not only changes made to the original one.
		prop = JMSThreadLocal.get();
		nm.getHeader().setParameters(prop);
		
		// Clearing first leaves the dispatch result as the only body entry, at index 0.
		nm.getBody().getContents().clear();
		nm.getBody().setContent(0, retCD);
		
		if(log.isInfoEnabled()){
			log.info("服务[BranchBusinessServiceImpl]执行结束");
		}
		
		return nm;
	}
	/**
	 * Identity getters for ExtBaseService return null.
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
