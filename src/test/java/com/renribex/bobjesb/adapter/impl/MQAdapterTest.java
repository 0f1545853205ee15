/*
 * Exercises the outbound MQ channel over HTTP, with a JMS peer connection opened in start and
 * closed in stop. In the first test a listener on the request queue plays the back end: it sends
 * the request body plus its adapterName property back on the reply queue, so the posted text
 * returns as "mq request/MQBACK". The second test posts with nobody listening and expects E703
 * only after a wait.
 */
package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestServer.body;
import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.put;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestServer;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP channel MQOUT of the sample configuration: PenetrateServiceImpl sends through MQAdapter
 * (adapter MQBACK) and waits for the reply a peer puts on the reply queue.
 */
public class MQAdapterTest {

	private static Connection peer;

	@BeforeClass
	public static void start() throws Exception {
		peer = EsbTestServer.mqConnection();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (peer != null) {
			peer.close();
		}
	}

	@Test
	public void requestGoesOutOnQueueAndReplyWithSameCorrelationIdComesBack() throws Exception {
		// The session is closed in the finally so its listener stops taking requests from
		// ESB.MQBACK.REQ; left open, it could answer the request of the timeout test.
		final Session session = peer.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer backend = session.createConsumer(session.createQueue("ESB.MQBACK.REQ"));
		backend.setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				try {
					BytesMessage req = (BytesMessage) message;
					String text = EsbTestServer.s(body(req)) + "/" + req.getStringProperty("adapterName");
					// The reply carries the request's own correlation id, which is what the test
					// expects the waiting adapter to match.
					put(session, "ESB.MQBACK.REP", req.getJMSCorrelationID(), EsbTestServer.b(service("", field("MSG", text))));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		try {
			String res = postChannel("MQOUT", "mq request");
			assertTrue(res, res.contains(">mq request/MQBACK<"));
		} finally {
			session.close();
		}
	}

	@Test
	public void noReplyWithinTimeoutGivesE703() throws Exception {
		long start = System.currentTimeMillis();
		String res = postChannel("MQOUT", "nobody answers");
		assertTrue(res, res.contains("E703"));
		// The elapsed time of at least 3000 ms shows that E703 came after a wait for a reply, not
		// from an immediate failure.
		assertTrue(System.currentTimeMillis() - start >= 3000);
	}
}
