package com.renribex.integrator.channel.platform.plugin;

import com.dc.eai.data.CompositeData;

/** Stand-in for the channel platform's hook run on the request before the service runs. */
public interface BeforeServicePlugin extends Plugin {

	void execute(CompositeData data);
}
