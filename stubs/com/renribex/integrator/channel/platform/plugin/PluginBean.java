package com.renribex.integrator.channel.platform.plugin;

/** Stand-in for the channel platform's plugin payload: the message bytes a hook may read or replace. */
public class PluginBean {

	private byte[] byteArray;

	public byte[] getByteArray() {
		return byteArray;
	}

	public void setByteArray(byte[] byteArray) {
		this.byteArray = byteArray;
	}
}
