package com.dc.esb.adapter.data;

import com.dc.esb.nm.NormalizedMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the bus's data-out callback: gets the reply of an asynchronous data-out call. Nobody
 * waits for such a reply, so it is logged with its flow number.
 */
public class DOACallBack {

	private static final Log log = LogFactory.getLog(DOACallBack.class);

	public void onReply(NormalizedMessage request, NormalizedMessage reply, Exception failure) {
		if (failure != null) {
			log.error("asynchronous bus call [" + request.getHeader().getFlowNum() + "] failed", failure);
		} else {
			log.info("asynchronous bus call [" + request.getHeader().getFlowNum() + "] answered: "
					+ reply.getBody().getContent(0));
		}
	}
}
