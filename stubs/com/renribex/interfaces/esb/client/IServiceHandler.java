package com.renribex.interfaces.esb.client;

import java.util.Properties;

/** Stand-in for the bus client's listener type: handles a message the bus delivers for a service. */
public interface IServiceHandler {

	byte[] dispatch(String serviceName, byte[] msg, Properties addHeaders);
}
