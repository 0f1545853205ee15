package com.renribex.integrator.channel.platform.adapter;

import java.io.InputStream;
import java.net.InetAddress;

/** Stand-in for the channel platform's description of an inbound request. */
public interface ProtocolRequest {

	void setChannelName(String channelName);

	void setInputStream(InputStream in);

	void setRemoteAddr(InetAddress addr);

	void setRemoteHost(InetAddress host);

	void setServerName(InetAddress name);

	void setServerPort(int port);
}
