package com.renribex.bobjesb.adapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.adapter.Adapter;
import com.renribex.bobjesb.EsbTestServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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
		reply = new String(Files.readAllBytes(new File("src/main/esbroot/mock/reply.bin").toPath()), "UTF-8").substring(9);
	}

	private static String post(String channel, String body) throws Exception {
		Object[] res = EsbTestServer.post("/" + channel + "/action.do", body);
		assertEquals(200, res[0]);
		return (String) res[1];
	}

	private static String esbRequest(String serviceCode) {
		return "<service><sys-header><data name=\"SYS_HEAD\"><struct><data name=\"SERVICE_CODE\">"
				+ "<field type=\"string\" length=\"5\">" + serviceCode + "</field></data></struct></data>"
				+ "</sys-header><body/></service>";
	}

	@Test
	public void eachByteAdapterReachesItsPeerAndAnswers() throws Exception {
		assertEquals(reply, post("ADPTCPL", "any request"));   // 9-digit length head, mock back-end
		assertEquals(reply, post("ADPBUFF", "any request"));   // no framing, BUFF channel
		assertEquals(reply, post("ADPCDXML", "any request"));  // 10-digit head, MBSD channel
		assertEquals(reply, post("ADPXML", "any request"));    // scrambled 10-digit head, 8583-XML channel
		assertEquals(reply, post("ADPROUTE", esbRequest("HELLO"))); // routed by SERVICE_CODE, MBSD channel
	}

	@Test
	public void netBankAdapterPostsToHttpPeer() throws Exception {
		final String[] got = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(System.getProperty("esb.adp.netbank.port"))), 0);
		server.createContext("/netbank", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				got[0] = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
						+ new String(AdapterPeer.readFully(ex.getRequestBody(), 11), "UTF-8");
				byte[] b = reply.getBytes("UTF-8");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		server.start();
		try {
			assertEquals(reply, post("ADPNETBANK", "net request"));
			assertEquals("POST API net request", got[0]);
		} finally {
			server.stop(0);
		}
		// peer down: the adapter only logs and answers null, the service reports E002
		assertTrue(post("ADPNETBANK", "net request").contains("E002"));
	}

	@Test
	public void peerDownAndSilentPeerGiveTheAdaptersErrorCodes() throws Exception {
		HashMap tcpl = AdapterPeer.adapter("AdpTcplAdapter").getConfig().getAttributes();
		HashMap cdxml = AdapterPeer.adapter("AdpCdXmlAdapter").getConfig().getAttributes();
		Object tcplPort = tcpl.get("commport");
		Object cdxmlPort = cdxml.get("commport");
		try {
			// TCPLAdapter only logs IO errors: null reply, E002 from the service
			tcpl.put("commport", AdapterPeer.deadPort());
			assertTrue(post("ADPTCPL", "x").contains("E002"));
			// CDXmlTCPAdapter: refused connection is an IO error, E704
			cdxml.put("commport", AdapterPeer.deadPort());
			assertTrue(post("ADPCDXML", "x").contains("E704"));
			// a peer that never answers: read timeout, E704
			cdxml.put("commport", System.getProperty("esb.adp.hdfc.port"));
			cdxml.put("timeout", "1");
			AdapterPeer silent = new AdapterPeer("esb.adp.hdfc.port", new AdapterPeer.Handler() {
				public void handle(java.net.Socket s) throws Exception {
					Thread.sleep(3000);
				}
			});
			try {
				String res = post("ADPCDXML", "x");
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
