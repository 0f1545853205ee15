/*
 * Describes one service's authorisation entry, keyed by serviceid = serviceCode+serviceScene, with
 * an area code, an authorised channel string, two flags parsed from text and a description.
 * SecurityConfigStore files it under getserviceID, and UNFRONTSecurityCheck reads
 * getIsChannelCheck and getAuthChannel to decide whether the calling channel may use the service.
 */
package com.renribex.bobjesb.security.config;

//定义服务安全校验的配置类
public class ServiceAuthDefine {

	//主键：一般采用该对象的SERVICE_CODE和SERVICE_SCENE合并表达
	private String serviceid = "";
	private String serviceCode = "";
	private String serviceScene = "";
	//授权的机构代码
	private String authAreaCode = "";
	//是否要进行机构代码核对
	private boolean isAreaCodeForceCheck = false;
	//授权的渠道，可以为多个渠道，以","分割
	private String authChannel = "";
	//是否要进行渠道核对
	private boolean isChannelCheck = false;
	//该注册条目的描述
	private String desc = "";
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case; "yes", "1" and null all give
	 * false. The key serviceid is fixed at this point from code and scene.
	 */
	public ServiceAuthDefine(String serviceCode,String serviceScene,String authAreaCode,String isAreaCodeForceCheck,String authChannel,String isChannelCheck,String desc){
		this.serviceCode = serviceCode;
		this.serviceScene = serviceScene;
		this.authAreaCode = authAreaCode;
		this.isAreaCodeForceCheck = Boolean.parseBoolean(isAreaCodeForceCheck);
		this.authChannel = authChannel;
		this.isChannelCheck = Boolean.parseBoolean(isChannelCheck);
		this.desc = desc;
		
		this.serviceid = this.serviceCode + this.serviceScene; 
	}

	public String getserviceID() {
		return serviceid;
	}

	/**
	 * Neither this setter nor setServiceScene updates serviceid, so getserviceID and the store key
	 * keep the old value.
	 */
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	
	public String getServiceCode() {
		return serviceCode;
	}
	
	public void setServiceScene(String serviceScene) {
		this.serviceScene = serviceScene;
	}
	
	public String getServiceScene() {
		return serviceScene;
	}

	public void setAuthAreaCode(String authAreaCode) {
		this.authAreaCode = authAreaCode;
	}

	public String getAuthAreaCode() {
		return authAreaCode;
	}

	public void setIsAreaCodeForceCheck(String isAreaCodeForceCheck) {
		this.isAreaCodeForceCheck = Boolean.parseBoolean(isAreaCodeForceCheck);
	}

	public boolean getIsAreaCodeForceCheck() {
		return isAreaCodeForceCheck;
	}

	
	/**
	 * The channel check searches for ","+channel+",", so the value needs commas at both ends, e.g.
	 * ",WEB,APP,".
	 */
	public void setAuthChannel(String authChannel) {
		this.authChannel = authChannel;
	}

	public String getAuthChannel() {
		return authChannel;
	}

	public void setIsChannelCheck(String isChannelCheck) {
		this.isChannelCheck = Boolean.parseBoolean(isChannelCheck);
	}

	public boolean getIsChannelCheck() {
		return isChannelCheck;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
	/**
	 * The booleans round-trip through String.valueOf and parseBoolean unchanged, and the copy's
	 * serviceid is rebuilt from the current code and scene.
	 */
	public ServiceAuthDefine clone(){
		return new ServiceAuthDefine(serviceCode,serviceScene,authAreaCode,String.valueOf(isAreaCodeForceCheck),authChannel,String.valueOf(isChannelCheck),desc);
	}
	
	public String toString(){
		return new StringBuffer().append("serviceCode:[").append(serviceCode).
				   append("],serviceScene:[").append(serviceScene).
				   append("],authAreaCode:[").append(authAreaCode).
				   append("],isAreaCodeForceCheck:[").append(isAreaCodeForceCheck).
				   append("],authChannel:[").append(authChannel).
				   append("],isChannelCheck:[").append(isChannelCheck).
				   append("],desc:[").append(desc).
				   append("]").
				   toString();
	}
}
