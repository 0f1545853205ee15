package com.renribex.integrator.channel.platform.dispatch;

import com.dc.eai.data.CompositeData;

/** Stand-in for the channel platform's dispatcher type. */
public interface ApplicationDispatch {

	void setConfig(DispatchConfig config);

	byte[] doDispatch(String channel, Object request);

	CompositeData dispatch(String channel, Object request);
}
