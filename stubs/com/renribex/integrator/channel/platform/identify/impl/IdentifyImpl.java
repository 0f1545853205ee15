package com.renribex.integrator.channel.platform.identify.impl;

import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.identify.Identify;

/** Stand-in for the channel platform's identification result: a plain bean. */
public class IdentifyImpl implements Identify {

	private String channel;

	private String tranID;

	private String serviceID;

	private String mappingID;

	private byte[] message;

	private CompositeData data;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getTranID() {
		return tranID;
	}

	public void setTranID(String tranID) {
		this.tranID = tranID;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getMappingID() {
		return mappingID;
	}

	public void setMappingID(String mappingID) {
		this.mappingID = mappingID;
	}

	public byte[] getMessage() {
		return message;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	public CompositeData getData() {
		return data;
	}

	public void setData(CompositeData data) {
		this.data = data;
	}

	public String toString() {
		return "Identify[channel=" + channel + ", tranID=" + tranID + ", serviceID=" + serviceID
				+ ", mappingID=" + mappingID + "]";
	}
}
