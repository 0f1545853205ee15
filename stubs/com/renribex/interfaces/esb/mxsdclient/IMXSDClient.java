package com.renribex.interfaces.esb.mxsdclient;

import com.renribex.interfaces.esb.client.IClientConfig;

import java.util.Properties;

/** Stand-in for the bus client's request interface: send data to a service and wait for its reply. */
public interface IMXSDClient {

	void setConfig(IClientConfig config);

	Object send(String from, String to, Object data, int wait, Properties appHeader);
}
