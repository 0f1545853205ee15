package com.renribex.integrator.channel.platform.adapter;

/** Stand-in for the channel platform's inbound connection: one request read, one response written. */
public interface Connection {

	byte[] recieveData();

	void responseData(byte[] data);

	void destroy();

	ProtocolRequest getRequest();
}
