/*
 * Holds one rule entry for a channel: the channel name it belongs to, the expression id to run,
 * its position as a numeric sequence string, an object type and a description. SecurityConfigStore
 * keys these entries by regulationID and groups them by name, placing expressionid at the index
 * given by sequence.
 */
package com.renribex.bobjesb.security.config;

//定义权限连表达式规则对象，可描述该算法所服务的对象类型，所采用的表达式标识，以及执行顺序等规则设定
public class RegulationDefine {
	private String name = "";
	private String regulationID = "";//创建规则组ID，便于管理
	private String objecttype = "";
	private String expressionid = "";
	private String sequence = "";
	private String desc = "";
	
	/**
	 * regulationID is fixed here as name+sequence, so "WEB" and "3" give "WEB3". The setters do
	 * not recompute it, so changing name or sequence later leaves the old id.
	 */
	public RegulationDefine(String name,String objecttype,String expressionid,String sequence,String desc){
		this.name = name;			
		this.objecttype = objecttype;
		this.expressionid = expressionid;
		this.sequence = sequence;
		this.desc = desc;

		//创建规则组ID，便于管理
		this.regulationID = this.name + this.sequence;
	}

	public String getRegulationID() {
		return regulationID;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setObjecttype(String objecttype) {
		this.objecttype = objecttype;
	}
	
	public String getObjecttype() {
		return objecttype;
	}

	public void setExpressionid(String expressionid) {
		this.expressionid = expressionid;
	}

	public String getExpressionid() {
		return expressionid;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getSequence() {
		return sequence;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
	/**
	 * The copy rebuilds regulationID from the current name and sequence.
	 */
	public RegulationDefine clone(){
		return new RegulationDefine(name,objecttype,expressionid,sequence,desc);
	}
	
	public String toString(){
		return new StringBuffer().append("name:[").append(name).
				   append("],objecttype:[").append(objecttype).
				   append("],expressionid:[").append(expressionid).
				   append("],sequence:[").append(sequence).
				   append("],desc:[").append(desc).
				   append("]").
				   toString();
	}
}
