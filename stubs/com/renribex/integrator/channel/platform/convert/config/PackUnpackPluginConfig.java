package com.renribex.integrator.channel.platform.convert.config;

import com.renribex.integrator.channel.platform.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the channel platform's pack/unpack plugin entry of one tranID: the plugins run
 * after unpacking, before packing and after packing with that tranID.
 */
public class PackUnpackPluginConfig implements Config {

	private final List afterUnpack = new ArrayList();

	private final List beforePack = new ArrayList();

	private final List afterPack = new ArrayList();

	public List getAfterUnpack() {
		return afterUnpack;
	}

	public List getBeforePack() {
		return beforePack;
	}

	public List getAfterPack() {
		return afterPack;
	}
}
