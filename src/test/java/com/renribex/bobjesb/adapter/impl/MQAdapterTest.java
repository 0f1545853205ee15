package com.renribex.bobjesb.adapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestServer;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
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
		EsbTestServer.start();
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:"
				+ System.getProperty("esb.mq.port"));
		for (int i = 0; peer == null; i++) {
			try {
				peer = factory.createConnection();
			} catch (Exception e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		peer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (peer != null) {
			peer.close();
		}
	}

	@Test
	public void requestGoesOutOnQueueAndReplyWithSameCorrelationIdComesBack() throws Exception {
		final Session session = peer.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer backend = session.createConsumer(session.createQueue("ESB.MQBACK.REQ"));
		backend.setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				try {
					BytesMessage req = (BytesMessage) message;
					byte[] body = new byte[(int) req.getBodyLength()];
					req.readBytes(body);
					String text = new String(body, "UTF-8") + "/" + req.getStringProperty("adapterName");
					BytesMessage rep = session.createBytesMessage();
					rep.writeBytes(("<service><sys-header><data name=\"SYS_HEAD\"><struct/></data></sys-header><body>"
							+ "<data name=\"MSG\"><field type=\"string\" length=\"" + text.length() + "\">" + text
							+ "</field></data></body></service>").getBytes("UTF-8"));
					rep.setJMSCorrelationID(req.getJMSCorrelationID());
					session.createProducer(session.createQueue("ESB.MQBACK.REP")).send(rep);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		try {
			Object[] res = EsbTestServer.post("/MQOUT/action.do", "mq request");
			assertEquals(200, res[0]);
			assertTrue((String) res[1], ((String) res[1]).contains(">mq request/MQBACK<"));
		} finally {
			session.close();
		}
	}

	@Test
	public void noReplyWithinTimeoutGivesE703() throws Exception {
		long start = System.currentTimeMillis();
		Object[] res = EsbTestServer.post("/MQOUT/action.do", "nobody answers");
		assertEquals(200, res[0]);
		assertTrue((String) res[1], ((String) res[1]).contains("E703"));
		assertTrue(System.currentTimeMillis() - start >= 3000);
	}
}
