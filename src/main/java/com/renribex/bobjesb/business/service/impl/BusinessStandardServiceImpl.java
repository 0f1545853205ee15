/*
 * Forwards a call to BusinessServiceHelper after choosing the dispatcher, service and service
 * system it should use. Each of the three values comes from the Properties object that
 * ThreadLocalHelper holds for the current thread, when that entry is present and non-empty.
 * Otherwise the value comes from the matching field, which starts at a default and can be replaced
 * through the SCA property setters. The choice is made again on every invoke, so per-thread
 * deployment settings override the configured values only for that call.
 */
package com.renribex.bobjesb.business.service.impl;

import com.dc.esb.util.ThreadLocalHelper;
import com.renribex.bobjesb.business.service.BusinessService;
import com.renribex.bobjesb.business.service.BusinessServiceHelper;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osoa.sca.annotations.Property;

/**
 * <p>Title:标准业务服务执行类</p>
 */
public class BusinessStandardServiceImpl implements BusinessService {

	private static Log log = LogFactory
			.getLog(BusinessStandardServiceImpl.class);

	/**
	 * Default dispatcher component name, used when the thread's deployment info gives none.
	 */
	private String dispatcher = "ApplicationDispatchImpl";
	
	private String service = "service";
	
	private String servicesystem = "Proxy";

	@Property(name = "dispatcher")
	public void setDispatcher(String dispatcher) {
		if (log.isDebugEnabled())
			log.debug("@Property(name='dispatcher')=" + dispatcher);
		this.dispatcher = dispatcher;
	}
	
	@Property(name = "service")
	public void setService(String service) {
		if (log.isDebugEnabled())
			log.debug("@Property(name='service')=" + service);
		this.service = service;
	}

	@Property(name = "servicesystem")
	public void setServicesystem(String servicesystem) {
		if (log.isDebugEnabled())
			log.debug("@Property(name='servicesystem')=" + servicesystem);
		this.servicesystem = servicesystem;
	}

	/**
	 * 给服务调用者提供的一个出口方法
	 * 优先使用线程部署信息中的调度组件、服务和服务系统,未设置时使用本类的属性值,
	 * 再交由BusinessServiceHelper调用并返回结果
	 */
	public  Object   invoke(Object paramObj) {
	    // A new helper is made on each call, so the values chosen for one call never leak into
	    // another.
	    BusinessServiceHelper  bsh = new BusinessServiceHelper();
		
	    // May be null when nothing was stored for this thread, which is why each check below tests
	    // for null first.
	    Properties deployInfo = (Properties) ThreadLocalHelper
		.get();
	    
		// For example, if DEPLOYINFO_DISPATCHER maps to "", the else branch is taken and the
		// dispatcher field is used instead.
		if (null!=deployInfo&&deployInfo.get("DEPLOYINFO_DISPATCHER")!=null&&!deployInfo.get("DEPLOYINFO_DISPATCHER").equals("")){
			bsh.setDispatcher((String)deployInfo.get("DEPLOYINFO_DISPATCHER"));
		}else{
			bsh.setDispatcher(dispatcher);
		}
		
		if (null!=deployInfo&&deployInfo.get("DEPLOYINFO_SERVICE")!=null&&!deployInfo.get("DEPLOYINFO_SERVICE").equals("")){
			bsh.setService((String)deployInfo.get("DEPLOYINFO_SERVICE"));
		}else{
			bsh.setService(service);
		}
		if (null!=deployInfo&&deployInfo.get("DEPLOYINFO_SERVICESYSTEM")!=null&&!deployInfo.get("DEPLOYINFO_SERVICESYSTEM").equals("")){
			bsh.setServicesystem((String)deployInfo.get("DEPLOYINFO_SERVICESYSTEM"));
		}else{
			bsh.setServicesystem(servicesystem);
		}		
		
		return bsh.invoke(paramObj);
	}

}
