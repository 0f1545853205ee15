package com.renribex.integrator.channel.platform.plugin;

import com.dc.eai.data.CompositeData;

/** Stand-in for the channel platform's hook run on the reply after the service ran. */
public interface AfterServicePlugin extends Plugin {

	void execute(CompositeData data);
}
