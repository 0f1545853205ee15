package com.renribex.integrator.channel.platform.convert;

import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.identify.Identify;

/** Stand-in for the channel platform's message converter. */
public interface MessageConverter {

	CompositeData unpack(byte[] message, Identify identify);

	byte[] pack(CompositeData data, Identify identify);

	byte[] errpack(CompositeData data, Identify identify);
}
