package com.renribex.integrator.channel.platform.identify;

import com.dc.eai.data.CompositeData;

/** Stand-in for the channel platform's transaction identifier. */
public interface TranConnoisseur {

	Identify identify(String channel, CompositeData data);

	Identify identify(String channel, byte[] message);
}
