package com.renribex.impls.esb.client;

import com.dc.esb.adapter.AdapterHelper;
import com.dc.esb.container.ServiceContainer;
import com.dc.esb.nm.NormalizedMessage;
import com.dc.esb.util.ObjectHelper;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Stand-in for the bus client of a consumer node, in process: a request for a service goes to the
 * listener registered for that service code, or else, as a bus message (header from the
 * application header, data in body entry 0), to the SCA service of that code; the reply comes back
 * as bytes (a non-JDK object as its Java serialisation). The call waits up to wait ms.
 */
public class ConsumerClient {

	private static final ConsumerClient instance = new ConsumerClient();

	public static ConsumerClient getInstance() {
		return instance;
	}

	public byte[] request(final String service, final byte[] msg, final Properties headers, int wait) {
		final ServiceContainer container = ServiceContainer.getInstance();
		final IServiceHandler listener = container.getListener(service);
		if (listener != null) {
			return container.call(new Callable<byte[]>() {
				public byte[] call() {
					return listener.dispatch(service, msg, headers);
				}
			}, wait);
		}
		NormalizedMessage nm = AdapterHelper.buildNormalizedMessage(AdapterHelper.buildFromAppheaderToHeader(headers),
				new com.dc.esb.nm.Body());
		nm.getBody().setContent(0, ObjectHelper.isSerializableByte(msg) ? ObjectHelper.byteArrayToObject(msg) : msg);
		Object reply = container.invoke(nm).getBody().getContent(0);
		return reply instanceof byte[] ? (byte[]) reply : ObjectHelper.objectToByteArray(reply);
	}
}
