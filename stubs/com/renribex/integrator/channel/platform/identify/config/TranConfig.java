package com.renribex.integrator.channel.platform.identify.config;

import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.identify.others.Condition;

/** Stand-in for the channel platform's identification rule of one transaction. */
public interface TranConfig {

	String getTranID();

	void setTranID(String id);

	String getServiceID();

	void setServiceID(String id);

	String getMappingID();

	void setMappingID(String id);

	String getEncoding();

	void setEncoding(String encoding);

	void setCondition(Condition condition);

	boolean match(CompositeData data);

	boolean match(byte[] message);
}
