/*
 * Defines the runtime exception the ESB throws. It records where an error arose (channel, service,
 * subsystem, module) and which code it has, plus optional CompositeData for the reply. The
 * constructors read the instance id from ESBConfig and replace a blank module id or error code
 * with "99" and "E999". getEsbErrorNo then joins all the parts into one error number, which
 * getMessage and toString both use.
 */
package com.renribex.bobjesb.exception;

import com.dc.eai.data.CompositeData;
import com.renribex.impls.esb.ESBConfig;

/**
 * ESB统一异常信息处理
 */
public class ExEsbException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/** 通道名称 */
	private String channelName;
	/** 服务名称 */
	private String serviceCode;
	
	/** 执行实例号 */
	private String instanceId;
	/** 系统分类： ESB所位于的系统，如消费方，提供方，控制台等，ESB应用范围是一个加密进程称为一个系统 */
	private String subSystem;
	/** 模块定位：指出异常发生在ESB内部的模块位置 */
	private String moduleId;
	/** 错误代码，用于记录详细错误明细码 */
	private String errorCode;
	/** 错误信息，用于记录详细错误明细码 */
	private String errorMsg;
	
	/**
	 * Returned as given by getErrorData and plays no part in the message text.
	 */
	private CompositeData errorData;
	
	
	/**
	 * ESB异常描述定义
	 * @param channelName 通道名称（服务入口点）
	 * @param serviceName 服务内容（受理功能名称）
	 * @param subSystem 系统分类
	 * @param moduleID 模块定位
	 * @param errorCode 内部错误代码
	 */
	public ExEsbException (
			String channelName,
			String serviceName, 
			String subSystem, 
			String moduleID, 
			String errorCode,
			String errorMsg, 
			CompositeData errorData,
			Throwable e) {
		// The cause is passed to RuntimeException, so getCause and stack traces show the wrapped
		// exception.
		super(e);
		this.channelName = channelName;
		this.serviceCode = serviceName;
		this.subSystem = subSystem;
		this.moduleId = moduleID;
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		try {
    		// The instance id comes from configuration. Any exception while reading it, or a
    		// missing property, leaves "00", so getEsbErrorNo never prints a null instance id.
    		this.instanceId = ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid");
    	} catch (Exception ex) {
    		instanceId = "00";
    	}
		if(this.instanceId == null)
			this.instanceId = "00";
		this.errorData = errorData;
		
		/**
		 * 用于处理没有明确定义错误代码
		 */
		if(this.moduleId == null || this.moduleId.equals("")){
			// "99" here and "E999" below match MODULE_UNKOWN and ERRCODE_UNKOWN in
			// EsbExceptionConfig. Channel, service and subsystem get no default here and are
			// filled in only when the error number is formatted.
			this.moduleId = "99";
		}
		
		if(this.errorCode == null || this.errorCode.equals("")){
			this.errorCode = "E999";
		}
	}
	
	/**
	 * ESB异常描述定义
	 * @param channelName 通道名称（服务入口点）
	 * @param serviceName 服务内容（受理功能名称）
	 * @param subSystem 系统分类
	 * @param moduleID 模块定位
	 * @param errorCode 内部错误代码
	 * @param errorMsg 错误信息
	 * @param errorData 错误用于传送的错误数据
	 */
	public ExEsbException (
			String channelName,
			String serviceName, 
			String subSystem, 
			String moduleID, 
			String errorCode,
			String errorMsg, 
			CompositeData errorData) {
		// Same as the constructor above, except that no cause is recorded.
		super();
		this.channelName = channelName;
		this.serviceCode = serviceName;
		this.subSystem = subSystem;
		this.moduleId = moduleID;
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		try {
    		this.instanceId = ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid");
    	} catch (Exception e) {
    		instanceId = "00";
    	}
		if(this.instanceId == null)
			this.instanceId = "00";
		this.errorData = errorData;
		
		/**
		 * 用于处理没有明确定义错误代码
		 */
		if(this.moduleId == null || this.moduleId.equals("")){
			this.moduleId = "99";
		}
		
		if(this.errorCode == null || this.errorCode.equals("")){
			this.errorCode = "E999";
		}
	}
	
	/**
	 * ESB异常描述定义
	 * @param moduleID 模块定位
	 * @param errorCode 内部错误代码
	 * @param errorMsg 错误信息
	 * @param errorData 错误用于传送的错误数据
	 * @param e 原始异常信息
	 */
	public ExEsbException (
			String moduleID, 
			String errorCode,
			String errorMsg, 
			CompositeData errorData,
			Throwable e) {
		// Channel, service and subsystem stay null here. The setters can supply them later, and
		// getEsbErrorNo substitutes placeholders until then.
		this(null, null, null, moduleID, errorCode, errorMsg, errorData, e);
	}

	/**
	 * ESB异常描述定义
	 * @param moduleID 模块定位
	 * @param errorCode 内部错误代码
	 * @param errorMsg 错误信息
	 * @param errorData 错误用于传送的错误数据
	 */
	public ExEsbException (
			String moduleID, 
			String errorCode,
			String errorMsg, 
			CompositeData errorData) {
		this(null, null, null, moduleID, errorCode, errorMsg, errorData);
	}

	/**
	 * 构建ESB外部交易错误代码
	 * 通道名称_服务名称#实例编号_系统分类+模块定位_错误代码
	 * @return String
	 */
	public String getEsbErrorNo() {
		// Blank parts are replaced only in the returned string, not in the fields. For example,
		// channel null, service "S1", instance "00", subsystem "01", module "60" and code "E601"
		// give "UnkownSystem_S1#00_0160_E601".
		String strChannelName = channelName;
		String strServiceCode = serviceCode;
		String strSubSystem = subSystem;
		
		if(channelName == null || channelName.equals("")){
			strChannelName = "UnkownSystem";
		}
		
		if(serviceCode == null || serviceCode.equals("")){
			strServiceCode = "UnkownService";
		}
		
		if(subSystem == null || subSystem.equals("")){
			strSubSystem = "99";
		}
		
		return strChannelName + "_" + strServiceCode + "#"+ instanceId + "_" + strSubSystem + moduleId + "_" +  errorCode;
	}
	
	public String getErrorCode() {
		return errorCode;
	}
	
	@Override
	public String getMessage() {
		// Puts the error number in brackets before errorMsg, so a null errorMsg shows as the text
		// null.
		return "[" + getEsbErrorNo() + "]:" + errorMsg;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getSubSystem() {
		return subSystem;
	}

	public void setSubSystem(String subSystem) {
		this.subSystem = subSystem;
	}

	public String getModuleId() {
		return moduleId;
	}
	
	public CompositeData getErrorData() {
		return this.errorData;
	}

	public String getInstanceId() {
		return this.instanceId;
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
