package com.renribex.integrator.channel.platform.adapter;

import java.io.InputStream;
import java.net.InetAddress;

/** Stand-in for the channel platform's description of an inbound request. */
public interface ProtocolRequest {

	String getChannelName();

	void setChannelName(String channelName);

	InputStream getInputStream();

	void setInputStream(InputStream in);

	InetAddress getRemoteAddr();

	void setRemoteAddr(InetAddress addr);

	InetAddress getRemoteHost();

	void setRemoteHost(InetAddress host);

	InetAddress getServerName();

	void setServerName(InetAddress name);

	int getServerPort();

	void setServerPort(int port);
}
