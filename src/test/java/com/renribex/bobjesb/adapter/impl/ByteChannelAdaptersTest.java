package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestPeer.answering;
import static com.renribex.bobjesb.EsbTestServer.adapter;
import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.freePort;
import static com.renribex.bobjesb.EsbTestServer.journalRecord;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.s;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.bob.front.cbod.msg.CBODMessageFactory;
import com.dc.eai.adapter.Adapter;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.EBCDIC_ASCII;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The byte adapters behind the pass-through channels ADP<NAME>: each request crosses the adapter
 * to its peer (mock back-end, an inbound TCP channel, or a server started here) and the peer's
 * answer comes back as it is.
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

	@Test(timeout = 60000)
	public void xmlAdapterWithoutMaxbytesReachesItsPeer() throws Exception {
		HashMap attrs = adapter("AdpXmlAdapter").getConfig().getAttributes();
		Object maxbytes = attrs.remove("maxbytes");
		try {
			assertEquals(reply, postChannel("ADPXML", "any request"));
		} finally {
			attrs.put("maxbytes", maxbytes);
		}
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
		// peer down: the adapter fails with E704
		assertTrue(postChannel("ADPNETBANK", "net request").contains("E704"));
	}

	@Test
	public void hdfcChannelCallsTheHostAndAnswersHeaderAndBody() throws Exception {
		String head = String.format("%-42s%06d%2s", "HDFC", 9, "");
		EsbTestPeer host = answering("esb.adp.hdfc.port", b(head + "HDFC DONE"));
		try {
			assertEquals(head + "HDFC DONE", postChannel("ADPHDFC", "hdfc request"));
			assertEquals("hdfc request", s(host.request));
		} finally {
			host.close();
		}
		// host down: hdfcAdapter fails with E704
		assertTrue(postChannel("ADPHDFC", "hdfc request").contains("E704"));
	}

	@Test
	public void extChannelReachesTheBank8583Channel() throws Exception {
		EncryptionKeyer keyer = new EncryptionKeyer();
		String acct = String.valueOf(System.nanoTime());
		byte[] bitmap = new byte[16];
		bitmap[0] = (byte) 0xE0; // PP001 (extension), PP002, PP003
		// a keyed EBCDIC frame, as the channel's 8583 hosts send; the main reply comes in the same code and
		// the channel's records in EBCDIC, which TCPAdapterExt reads in the frame's code
		byte[] body = cat(EBCDIC_ASCII.asciiBytes2EbcdicBytes(b("00000")), bitmap,
				EBCDIC_ASCII.asciiBytes2EbcdicBytes(b(String.format("%02d%-19s%-6s", acct.length(), acct, "HELLO"))));
		byte[] frame = cat(keyer.addKeyToByte(EBCDIC_ASCII.asciiBytes2EbcdicBytes(b(String.format("+%04d", body.length)))),
				keyer.addKeyToByte(body));
		byte[] reply = postChannel("ADPEXT", frame);
		// +LLLL head, then the main message (PP039, PP044), then the channel's detail records
		byte[] head = Arrays.copyOfRange(reply, 0, 5);
		keyer.subkey(head, 5);
		int len = Integer.parseInt(s(EBCDIC_ASCII.ebcdicBytes2AsciiBytes(head)).substring(1));
		byte[] main = Arrays.copyOfRange(reply, 5, 5 + len);
		keyer.subkey(main, len);
		String text = new String(EBCDIC_ASCII.ebcdicBytes2AsciiBytes(main), "ISO-8859-1");
		assertTrue(text, text.endsWith("0000hello               "));
		journalRecord("TCPBJ8583", "PP002=" + acct);
		// the 8583 channel down: E704
		HashMap attrs = adapter("AdpExtAdapter").getConfig().getAttributes();
		Object port = attrs.put("commport", String.valueOf(freePort()));
		try {
			assertTrue(s(postChannel("ADPEXT", frame)).contains("E704"));
		} finally {
			attrs.put("commport", port);
		}
	}

	@Test
	public void cbodChannelReachesTheCbodChannel() throws Exception {
		HashMap<String, String> sys = new HashMap<String, String>();
		HashMap<String, String> header = new HashMap<String, String>();
		HashMap<String, Object> opt = new HashMap<String, Object>();
		HashMap<String, String> body = new HashMap<String, String>();
		String acct = String.valueOf(System.nanoTime());
		sys.put("TX_CODE", "C001");
		header.put("INM_TX_CODE", "C001");
		body.put("ACCT", acct);
		byte[] reply = postChannel("ADPCBOD", CBODMessageFactory.createMessage("INPUT", "GBK", true, 935, "ESB001")
				.convertMessage(sys, header, opt, body));
		body.clear();
		CBODMessageFactory.createMessage("OUTPUT", "GBK", true, 935, "ESB001").convertMessage(reply, sys, header, opt, body);
		assertEquals("hello", body.get("MSG"));
		journalRecord("CBODTCP", "ACCT=" + acct);
		// the CBOD channel down: E704
		Adapter adapter = adapter("AdpCbodAdapter");
		Object port = adapter.getConfig().getAttributes().put("commport", String.valueOf(freePort()));
		adapter.setConfig(adapter.getConfig());
		try {
			assertTrue(postChannel("ADPCBOD", "x").contains("E704"));
		} finally {
			adapter.getConfig().getAttributes().put("commport", port);
			adapter.setConfig(adapter.getConfig());
		}
	}

	@Test
	public void peerDownAndSilentPeerGiveTheAdaptersErrorCodes() throws Exception {
		HashMap tcpl = adapter("AdpTcplAdapter").getConfig().getAttributes();
		HashMap cdxml = adapter("AdpCdXmlAdapter").getConfig().getAttributes();
		Object tcplPort = tcpl.get("commport");
		Object cdxmlPort = cdxml.get("commport");
		try {
			// TCPLAdapter: refused connection is an IO error, E704
			tcpl.put("commport", String.valueOf(freePort()));
			assertTrue(postChannel("ADPTCPL", "x").contains("E704"));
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
