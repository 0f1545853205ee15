package com.renribex.integrator.channel.platform.adapter.impl;

import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;

import java.io.InputStream;
import java.net.InetAddress;

/** Stand-in for the channel platform's request description: a plain bean. */
public class ProtocolRequestImpl implements ProtocolRequest {

	private String channelName;

	private InputStream inputStream;

	private InetAddress remoteAddr;

	private InetAddress remoteHost;

	private InetAddress serverName;

	private int serverPort;

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setInputStream(InputStream in) {
		this.inputStream = in;
	}

	public void setRemoteAddr(InetAddress addr) {
		this.remoteAddr = addr;
	}

	public void setRemoteHost(InetAddress host) {
		this.remoteHost = host;
	}

	public void setServerName(InetAddress name) {
		this.serverName = name;
	}

	public void setServerPort(int port) {
		this.serverPort = port;
	}
}
