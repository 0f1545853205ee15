package com.dc.esb.adapter.data;

import com.dc.esb.adapter.DataAdapter;
import com.dc.esb.container.ServiceContainer;
import com.dc.esb.nm.NormalizedMessage;

/**
 * Stand-in for the bus's data-in adapter: delivers a message in process to the SCA service the
 * configuration registers for its to-id (ServiceContainer). A message whose first body entry is
 * itself a message is an envelope: the message it carries is delivered and the reply comes back
 * in an envelope with the same header.
 */
public class DataInAdapterImpl implements DataAdapter {

	private static final DataInAdapterImpl instance = new DataInAdapterImpl();

	public static DataAdapter getInstance() {
		return instance;
	}

	public NormalizedMessage execute(NormalizedMessage nm) {
		Object first = nm.getBody().getContent(0);
		if (first instanceof NormalizedMessage) {
			NormalizedMessage reply = ServiceContainer.getInstance().invoke((NormalizedMessage) first);
			NormalizedMessage envelope = new NormalizedMessage();
			envelope.setHeader(nm.getHeader());
			envelope.getBody().setContent(0, reply);
			return envelope;
		}
		return ServiceContainer.getInstance().invoke(nm);
	}
}
