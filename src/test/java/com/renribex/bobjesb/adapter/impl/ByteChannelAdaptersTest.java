package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestServer.adapter;
import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.freePort;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The byte adapters behind the pass-through channels ADP<NAME>: each request crosses the adapter
 * to its peer (mock back-end, an inbound TCP channel passing on to the mock, or an HTTP server
 * started here) and the peer's standard-XML answer comes back.
 */
public class ByteChannelAdaptersTest {

	private static String reply;

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
		reply = EsbTestServer.mockReply();
	}

	@Test
	public void eachByteAdapterReachesItsPeerAndAnswers() throws Exception {
		assertEquals(reply, postChannel("ADPTCPL", "any request"));   // 9-digit length head, mock back-end
		assertEquals(reply, postChannel("ADPBUFF", "any request"));   // no framing, BUFF channel
		assertEquals(reply, postChannel("ADPCDXML", "any request"));  // 10-digit head, MBSD channel
		assertEquals(reply, postChannel("ADPXML", "any request"));    // scrambled 10-digit head, 8583-XML channel
		assertEquals(reply, postChannel("ADPROUTE", service(field("SERVICE_CODE", "HELLO"), ""))); // routed by SERVICE_CODE, MBSD channel
	}

	@Test
	public void netBankAdapterPostsToHttpPeer() throws Exception {
		final String[] got = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(System.getProperty("esb.adp.netbank.port"))), 0);
		server.createContext("/netbank", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				got[0] = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
						+ EsbTestServer.s(EsbTestServer.readAll(ex.getRequestBody()));
				byte[] b = reply.getBytes("UTF-8");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		server.start();
		try {
			assertEquals(reply, postChannel("ADPNETBANK", "net request"));
			assertEquals("POST API net request", got[0]);
		} finally {
			server.stop(0);
		}
		// peer down: the adapter only logs and answers null, the service reports E002
		assertTrue(postChannel("ADPNETBANK", "net request").contains("E002"));
	}

	@Test
	public void peerDownAndSilentPeerGiveTheAdaptersErrorCodes() throws Exception {
		HashMap tcpl = adapter("AdpTcplAdapter").getConfig().getAttributes();
		HashMap cdxml = adapter("AdpCdXmlAdapter").getConfig().getAttributes();
		Object tcplPort = tcpl.get("commport");
		Object cdxmlPort = cdxml.get("commport");
		try {
			// TCPLAdapter only logs IO errors: null reply, E002 from the service
			tcpl.put("commport", String.valueOf(freePort()));
			assertTrue(postChannel("ADPTCPL", "x").contains("E002"));
			// CDXmlTCPAdapter: refused connection is an IO error, E704
			cdxml.put("commport", String.valueOf(freePort()));
			assertTrue(postChannel("ADPCDXML", "x").contains("E704"));
			// a peer that never answers: read timeout, E704
			cdxml.put("commport", System.getProperty("esb.adp.hdfc.port"));
			cdxml.put("timeout", "1");
			EsbTestPeer silent = new EsbTestPeer("esb.adp.hdfc.port", new EsbTestPeer.Handler() {
				public void handle(java.net.Socket s) throws Exception {
					EsbTestServer.readAll(s.getInputStream());
				}
			});
			try {
				String res = postChannel("ADPCDXML", "x");
				assertTrue(res, res.contains("E704"));
			} finally {
				silent.close();
			}
		} finally {
			tcpl.put("commport", tcplPort);
			cdxml.put("commport", cdxmlPort);
			cdxml.put("timeout", "10");
		}
	}
}
