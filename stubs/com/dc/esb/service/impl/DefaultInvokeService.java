package com.dc.esb.service.impl;

import com.dc.esb.nm.NormalizedMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the bus's flow-log service: each call records one step of a message's flow (flow
 * number, step: 1 request sent, 4 reply received, from id, to id) in the log and in a bounded
 * in-memory list of the latest records, "flowNum|step|from|to".
 */
public class DefaultInvokeService {

	private static final Log log = LogFactory.getLog(DefaultInvokeService.class);

	private static final List<String> records = new ArrayList<String>();

	public void invokeFlowLogSerive(NormalizedMessage nm, String flowNum, int step, Object extra) {
		String record = flowNum + "|" + step + "|" + nm.getHeader().getFromid() + "|" + nm.getHeader().getToID();
		log.info("flow log " + record);
		synchronized (records) {
			if (records.size() >= 1000) {
				records.remove(0);
			}
			records.add(record);
		}
	}

	/** The latest flow-log records, oldest first. */
	public static List<String> getRecords() {
		synchronized (records) {
			return new ArrayList<String>(records);
		}
	}
}
