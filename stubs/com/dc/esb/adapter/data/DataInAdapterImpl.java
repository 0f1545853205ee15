package com.dc.esb.adapter.data;

import com.dc.esb.adapter.DataAdapter;
import com.dc.esb.container.ServiceContainer;
import com.dc.esb.nm.NormalizedMessage;

/**
 * Stand-in for the bus's data-in adapter: delivers a message in process to the SCA service the
 * configuration registers for its to-id (ServiceContainer). A message whose first body entry is
 * itself a message is an envelope: the message it carries is delivered and the reply comes back
 * in an envelope with the same header. The reply comes back in the shape of the request: a service
 * whose reply is already an envelope (a proxy service) is not wrapped again, and for a plain
 * request the message its envelope carries is the reply.
 */
public class DataInAdapterImpl implements DataAdapter {

	private static final DataInAdapterImpl instance = new DataInAdapterImpl();

	public static DataAdapter getInstance() {
		return instance;
	}

	public NormalizedMessage execute(NormalizedMessage nm) {
		Object first = nm.getBody().getContent(0);
		boolean envelope = first instanceof NormalizedMessage;
		NormalizedMessage reply = ServiceContainer.getInstance().invoke(envelope ? (NormalizedMessage) first : nm);
		boolean replyEnvelope = reply != null && reply.getBody().getContent(0) instanceof NormalizedMessage;
		if (envelope && !replyEnvelope) {
			NormalizedMessage wrapped = new NormalizedMessage();
			wrapped.setHeader(nm.getHeader());
			wrapped.getBody().setContent(0, reply);
			return wrapped;
		}
		return !envelope && replyEnvelope ? (NormalizedMessage) reply.getBody().getContent(0) : reply;
	}
}
