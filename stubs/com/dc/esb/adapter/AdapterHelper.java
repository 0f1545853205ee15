package com.dc.esb.adapter;

import com.dc.esb.nm.Body;
import com.dc.esb.nm.Header;
import com.dc.esb.nm.NormalizedMessage;

import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the bus platform's adapter helper (the project's AdapterUtils extends it). Header
 * and bus-client application header map onto each other with these keys (defined here): MXSD_FROM
 * = from id, MXSD_TO = to id, MXSD_INIT_TO = initial to id, MXSD_UUID, MXSD_FLOWNUM, MXSD_ASYN,
 * MXSD_FROM_PROTOCOL; every other property is a header parameter.
 */
public class AdapterHelper {

	private static final String[] KEYS = { "MXSD_FROM", "MXSD_TO", "MXSD_INIT_TO", "MXSD_UUID", "MXSD_FLOWNUM",
			"MXSD_ASYN", "MXSD_FROM_PROTOCOL" };

	/** Fills the protocol header values a message must carry and lacks: ids, asyn flag, parameters. */
	public static void checkNMHeader(Header header) {
		if (header.getUuid() == null) {
			header.setUuid(UUID.randomUUID().toString().replaceAll("-", ""));
		}
		if (header.getFlowNum() == null) {
			header.setFlowNum(header.getUuid());
		}
		if (header.getInitToID() == null) {
			header.setInitToID(header.getToID());
		}
		if (header.getAsyn() == null) {
			header.setAsyn("false");
		}
		if (header.getParameters() == null) {
			header.setParameters(new Properties());
		}
	}

	public static Header buildFromAppheaderToHeader(Properties appHeader) {
		Header header = new Header();
		Properties params = new Properties();
		if (appHeader != null) {
			params.putAll(appHeader);
			header.setFromid(appHeader.getProperty(KEYS[0]));
			header.setToID(appHeader.getProperty(KEYS[1]));
			header.setInitToID(appHeader.getProperty(KEYS[2]));
			header.setUuid(appHeader.getProperty(KEYS[3]));
			header.setFlowNum(appHeader.getProperty(KEYS[4]));
			header.setAsyn(appHeader.getProperty(KEYS[5]));
			header.setFromProtocol(appHeader.getProperty(KEYS[6]));
			for (String key : KEYS) {
				params.remove(key);
			}
		}
		header.setParameters(params);
		checkNMHeader(header);
		return header;
	}

	public static Properties toAppHeader(Header header) {
		Properties p = new Properties();
		if (header.getParameters() != null) {
			p.putAll(header.getParameters());
		}
		String[] values = { header.getFromid(), header.getToID(), header.getInitToID(), header.getUuid(),
				header.getFlowNum(), header.getAsyn(), header.getFromProtocol() };
		for (int i = 0; i < KEYS.length; i++) {
			if (values[i] != null) {
				p.setProperty(KEYS[i], values[i]);
			}
		}
		return p;
	}

	public static NormalizedMessage buildNormalizedMessage(Header header, Body body) {
		NormalizedMessage nm = new NormalizedMessage();
		nm.setHeader(header);
		nm.setBody(body);
		return nm;
	}
}
