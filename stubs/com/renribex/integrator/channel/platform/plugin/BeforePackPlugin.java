package com.renribex.integrator.channel.platform.plugin;

import com.dc.eai.data.CompositeData;

/** Stand-in for the channel platform's hook run on the data before it is packed. */
public interface BeforePackPlugin extends Plugin {

	void execute(CompositeData data);
}
