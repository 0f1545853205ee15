package com.renribex.integrator.channel.platform.identify;

import com.dc.eai.data.CompositeData;

/** Stand-in for the channel platform's identification result of one request. */
public interface Identify {

	String getChannel();

	void setChannel(String channel);

	String getTranID();

	void setTranID(String tranID);

	String getServiceID();

	void setServiceID(String serviceID);

	String getMappingID();

	void setMappingID(String mappingID);

	byte[] getMessage();

	void setMessage(byte[] message);

	CompositeData getData();

	void setData(CompositeData data);
}
