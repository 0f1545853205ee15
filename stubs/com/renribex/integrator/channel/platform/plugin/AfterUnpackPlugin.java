package com.renribex.integrator.channel.platform.plugin;

import com.dc.eai.data.CompositeData;

/** Stand-in for the channel platform's hook run on the data unpacked from a request. */
public interface AfterUnpackPlugin extends Plugin {

	void execute(CompositeData data);
}
