package com.renribex.impls.esb.client;

import com.dc.esb.util.ObjectHelper;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.mxsdclient.IMXSDClient;

import java.util.Properties;

/**
 * Stand-in for the bus's request client over a consumer client: the data goes out as bytes (an
 * object as its Java serialisation) with MXSD_FROM = from (without one: this node's service name,
 * as the project's own senders set it), MXSD_TO = to and the application header;
 * a serialised reply is turned back into its object.
 */
public class MXSDCachableClient implements IMXSDClient {

	private final ConsumerClient client;

	private IClientConfig config;

	public MXSDCachableClient(ConsumerClient client) {
		this.client = client;
	}

	public void setConfig(IClientConfig config) {
		this.config = config;
	}

	public Object send(String from, String to, Object data, int wait, Properties appHeader) {
		Properties headers = new Properties();
		if (appHeader != null) {
			headers.putAll(appHeader);
		}
		if (config != null) {
			headers.setProperty("MXSD_DISTINCT_FROM", config.getLocation());
		}
		String sender = from != null || config == null ? from : config.getServiceName();
		if (sender != null) {
			headers.setProperty("MXSD_FROM", sender);
		}
		headers.setProperty("MXSD_TO", to);
		byte[] bytes = data instanceof byte[] ? (byte[]) data : ObjectHelper.objectToByteArray(data);
		byte[] reply = client.request(to, bytes, headers, wait);
		return ObjectHelper.isSerializableByte(reply) ? ObjectHelper.byteArrayToObject(reply) : reply;
	}
}
