package com.dc.esb.nm;

import java.io.Serializable;
import java.util.Properties;

/** Stand-in for the bus message header: routing ids, flow number and the caller's properties. */
public class Header implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fromProtocol;

	private String fromid;

	private String toID;

	private String initToID;

	private String uuid;

	private String flowNum;

	private String asyn;

	private Properties parameters;

	public String getFromProtocol() {
		return fromProtocol;
	}

	public void setFromProtocol(String fromProtocol) {
		this.fromProtocol = fromProtocol;
	}

	public String getFromid() {
		return fromid;
	}

	public void setFromid(String fromid) {
		this.fromid = fromid;
	}

	public String getToID() {
		return toID;
	}

	public void setToID(String toID) {
		this.toID = toID;
	}

	public String getInitToID() {
		return initToID;
	}

	public void setInitToID(String initToID) {
		this.initToID = initToID;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFlowNum() {
		return flowNum;
	}

	public void setFlowNum(String flowNum) {
		this.flowNum = flowNum;
	}

	public String getAsyn() {
		return asyn;
	}

	public void setAsyn(String asyn) {
		this.asyn = asyn;
	}

	public Properties getParameters() {
		return parameters;
	}

	public void setParameters(Properties parameters) {
		this.parameters = parameters;
	}
}
