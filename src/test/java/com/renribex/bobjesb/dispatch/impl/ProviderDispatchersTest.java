/*
 * Sends business-service requests to the HTTP channel BUS1 of the running bus. It checks fragments
 * of the reply and, where a back-end is involved, what the shared EsbTestPeer received. Fragments
 * such as ">0000<" match element text alone, whatever field holds it. The SMS test also runs its
 * own gateway peer, which collects the messages it receives into a list.
 */
package com.renribex.bobjesb.dispatch.impl;

import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.has;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.requestXml;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestPeer;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider-side dispatchers behind the business services of the sample bus, each reached by a
 * request to the HTTP channel BUS1: ProviderDispatchImpl (service system PROVSYS) with its
 * provider services, ProxyServiceDispatchImpl behind the proxy service BUSW0001.
 */
public class ProviderDispatchersTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared back-end peer once for every test of the class.
		EsbTestPeer.start();
	}

	@Test
	public void providerDispatchRunsSimpleFrontAndExt8583Services() throws Exception {
		has(postChannel("BUS1", requestXml("BUSV0001")), ">0000<", ">hello<");
		// Each provider service leaves its own trace in the peer's last request: HELLO and bob for
		// BUSV0001, SmartESB for BUSV0002, a single field for BUSV0003.
		has(EsbTestPeer.lastRequest, ">HELLO<", ">bob<");
		has(postChannel("BUS1", requestXml("BUSV0002")), ">0000<", ">hello<");
		has(EsbTestPeer.lastRequest, ">SmartESB<");
		has(postChannel("BUS1", requestXml("BUSV0003")), ">0000<");
		has(EsbTestPeer.lastRequest, "\"single\"");
	}

	@Test
	public void providerDispatchRunsSmsServiceAgainstGateway() throws Exception {
		// Name/value pairs flattened into one array. The loop below reads them two at a time, so
		// the array length must stay even.
		String[] fields = { "APP_ID", "9", "CLIENT_TYPE", "1", "SEND_MODE", "0", "MESSAGE", "hi", "SEND_TYPE", "1",
				"GLOBAL_TYPE", "0", "OBJECT_MOBILE", "13800000000" };
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(field(fields[i], fields[i + 1]));
		}
		String sms = service(field("SERVICE_CODE", "BUSV0004") + field("SERVICE_SCENE", "02"), body.toString());
		// gateway down: the service's error reply
		has(postChannel("BUS1", sms), ">E999<", ">F<");
		List<String> got = new ArrayList<String>();
		// Opens a gateway peer that records each message into got. Two messages are expected, and
		// the second must end with the MESSAGE text hi.
		EsbTestPeer gateway = EsbTestPeer.smsGateway(got);
		try {
			has(postChannel("BUS1", sms), ">0000<");
			assertTrue(got.toString(), got.size() == 2 && got.get(1).endsWith("hi"));
		} finally {
			// Closing in finally frees the gateway even when the assertion fails.
			gateway.close();
		}
	}

	@Test
	public void proxyDispatchAnswersWithTheSubServiceReply() throws Exception {
		// The reply of the proxy service must hold 0000 and the value 20260001 taken from the
		// sub-service's reply.
		has(postChannel("BUS1", requestXml("BUSW0001")), ">0000<", ">20260001<");
	}
}
