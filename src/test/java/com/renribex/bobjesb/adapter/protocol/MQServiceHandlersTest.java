/*
 * Plays the peer of the MQ channels. One JMS session, opened in start, puts requests on
 * ESB.<adapter>.IN queues under a fresh correlation id, and take reads back from an output queue
 * the message with that id. backendReply is the answer expected from pass-through handlers. The TI
 * tests also read the day file, fileStorePath/TI/yyyyMMdd.txt, to see what the handler stored.
 * Correlation ids end in System.nanoTime(), so messages left by earlier tests cannot match.
 */
package com.renribex.bobjesb.adapter.protocol;

import static com.renribex.bobjesb.EsbTestServer.body;
import static com.renribex.bobjesb.EsbTestServer.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.store.TIFileManager;
import com.renribex.bobjesb.util.GlobalConfig;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MQ channels of the sample configuration: a peer puts a message on a handler's queue of the
 * broker the running web application started and reads what the handler answers or forwards.
 */
public class MQServiceHandlersTest {

	private static Connection peer;

	private static Session session;

	private static byte[] backendReply;

	@BeforeClass
	public static void start() throws Exception {
		backendReply = EsbTestServer.b(EsbTestServer.mockReply());
		peer = EsbTestServer.mqConnection();
		session = peer.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (peer != null) {
			peer.close();
		}
	}

	/** The body of the message with the correlation id on the queue, or null after the wait. */
	private static byte[] take(Session session, String queue, String correlationId, long wait) throws Exception {
		// The selector lets the consumer see only the message with this correlation id and leaves
		// others on the queue. Closing the consumer in the finally keeps it from taking messages
		// meant for later reads.
		MessageConsumer c = session.createConsumer(session.createQueue(queue), "JMSCorrelationID='" + correlationId + "'");
		try {
			BytesMessage m = (BytesMessage) c.receive(wait);
			return m == null ? null : body(m);
		} finally {
			c.close();
		}
	}

	/**
	 * Builds a 160-byte space-padded record: head copied from offset 0 and the four-character
	 * tranId at offsets 148 to 151. A head longer than 160 characters, or a tranId shorter than 4,
	 * throws.
	 */
	private static byte[] request(String head, String tranId) {
		byte[] b = new byte[160];
		Arrays.fill(b, (byte) ' ');
		System.arraycopy(head.getBytes(), 0, b, 0, head.length());
		System.arraycopy(tranId.getBytes(), 0, b, 148, 4);
		return b;
	}

	private static void answersWithBackendReply(String adapter, byte[] request) throws Exception {
		String id = adapter + System.nanoTime();
		put(session, "ESB." + adapter + ".IN", id, request);
		assertArrayEquals(backendReply, take(session, "ESB." + adapter + ".OUT", id, 15000));
	}

	@Test
	public void mqHandlerDispatchesAndAnswersWithSameCorrelationId() throws Exception {
		answersWithBackendReply("MQDEMO", "any request".getBytes());
	}

	@Test
	public void tiNewHandlerDispatchesAndAnswers() throws Exception {
		answersWithBackendReply("MQTINEW", "any request".getBytes());
	}

	/** The store folder ships with the sample root: each general query is written to the day file and forwarded. */
	@Test
	public void tiHandlerWritesGeneralQueriesToDayFileAndForwardsToTI400PL() throws Exception {
		File day = new File(GlobalConfig.getInstance().getGlobalConfig("fileStorePath"), "TI/"
				+ new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
		String written = "";
		for (String account : new String[] { "GZH971 ACCT 6222001", "GZH971 ACCT 6222002" }) {
			byte[] query = request(account, "1aAA");
			// Each query is expected in the day file as GBK text ending in CRLF. written
			// accumulates, so the second pass requires both lines, in order.
			written += new String(query, "GBK") + "\r\n";
			String id = "Q" + System.nanoTime();
			put(session, "ESB.MQTI.IN", id, query);
			assertArrayEquals(query, take(session, "ESB.TI400PL.OUT", id, 15000));
			// The handler forwards instead of answering, so nothing with this id may appear on
			// ESB.MQTI.OUT within 500 ms.
			assertNull(take(session, "ESB.MQTI.OUT", id, 500));
			assertTrue(new String(Files.readAllBytes(day.toPath()), "GBK").contains(written));
		}
	}

	/** A manager started again during the day (a restart) appends to the day file and keeps its queries. */
	@Test
	public void tiDayFileKeepsItsQueriesWhenTheManagerStartsAgain() throws Exception {
		File day = new File(GlobalConfig.getInstance().getGlobalConfig("fileStorePath"), "TI/"
				+ new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
		byte[] query = request("GZH971 ACCT 6222003", "1aAA");
		String id = "R" + System.nanoTime();
		put(session, "ESB.MQTI.IN", id, query);
		assertArrayEquals(query, take(session, "ESB.TI400PL.OUT", id, 15000));
		String before = new String(Files.readAllBytes(day.toPath()), "GBK");
		assertTrue(before, before.contains(new String(query, "GBK") + "\r\n"));
		// Constructing a new TIFileManager must leave the day file byte for byte as it was read
		// just before.
		new TIFileManager();
		assertEquals(before, new String(Files.readAllBytes(day.toPath()), "GBK"));
	}

	@Test
	public void replyFlagNDispatchesWithoutAnswering() throws Exception {
		String id = "N" + System.nanoTime();
		put(session, "ESB.MQQUIET.IN", id, "quiet request".getBytes());
		// the channel's service sends the request on through MQAdapter (adapter MQBACK)
		MessageConsumer backend = session.createConsumer(session.createQueue("ESB.MQBACK.REQ"));
		BytesMessage forwarded = null;
		for (int i = 0; i < 5 && forwarded == null; i++) {
			BytesMessage m = (BytesMessage) backend.receive(15000);
			if (m != null && "quiet request".equals(new String(body(m)))) {
				forwarded = m;
			}
		}
		backend.close();
		assertNotNull(forwarded);
		// Answering on ESB.MQBACK.REP with the forwarded correlation id lets the adapter call
		// finish. The null that follows then shows the handler withholds its answer, rather than
		// never getting one.
		put(session, "ESB.MQBACK.REP", forwarded.getJMSCorrelationID(), backendReply);
		assertNull(take(session, "ESB.MQQUIET.OUT", id, 2000));
	}

	@Test
	public void as400HandlerForwardsRequestUnchangedToTIENQ() throws Exception {
		String id = "A" + System.nanoTime();
		put(session, "ESB.MQAS400.IN", id, "to the trade system".getBytes());
		// The request must arrive on ESB.TIENQ.OUT under the same correlation id, with its bytes
		// unchanged.
		byte[] forwarded = take(session, "ESB.TIENQ.OUT", id, 15000);
		assertNotNull(forwarded);
		assertEquals("to the trade system", new String(forwarded));
	}
}
