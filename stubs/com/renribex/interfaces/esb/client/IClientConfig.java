package com.renribex.interfaces.esb.client;

/** Stand-in for the bus client's configuration type: where this node is and which service it is. */
public interface IClientConfig {

	String getLocation();

	String getServiceName();
}
