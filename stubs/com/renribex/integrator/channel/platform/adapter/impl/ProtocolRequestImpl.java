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

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream in) {
		this.inputStream = in;
	}

	public InetAddress getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(InetAddress addr) {
		this.remoteAddr = addr;
	}

	public InetAddress getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(InetAddress host) {
		this.remoteHost = host;
	}

	public InetAddress getServerName() {
		return serverName;
	}

	public void setServerName(InetAddress name) {
		this.serverName = name;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int port) {
		this.serverPort = port;
	}
}
