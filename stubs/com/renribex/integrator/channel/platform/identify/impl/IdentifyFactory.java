package com.renribex.integrator.channel.platform.identify.impl;

import com.renribex.integrator.channel.platform.identify.Identify;

/** Stand-in for the channel platform's identification factory: a new result each call. */
public class IdentifyFactory {

	public static Identify getInstance() {
		return new IdentifyImpl();
	}
}
