/*
 * Each test takes a configured adapter of the running application, points its live commport
 * attribute at the hdfc port setting, starts an EsbTestPeer there with a crafted answer, and calls
 * the adapter directly. The attribute maps are shared with the application, so each change is put
 * back in a finally block. The peer is closed there too, so the next test can bind the same port.
 */
package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestPeer.answering;
import static com.renribex.bobjesb.EsbTestServer.adapter;
import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.errorCode;
import static com.renribex.bobjesb.EsbTestServer.s;
import static org.junit.Assert.assertEquals;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.dc.eai.adapter.Adapter;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;

import java.net.Socket;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TCP adapters whose back-ends speak their own framing, each called as the configured
 * component against a peer started here on its esb.adp.*.port setting (or, for the error paths
 * of adapters whose peer is a channel, on the hdfc port).
 */
public class FramedTcpAdaptersTest {

	/**
	 * Keys the ext reply the way the ext adapter unkeys what it reads.
	 */
	private static final EncryptionKeyer KEYER = new EncryptionKeyer();

	@BeforeClass
	public static void start() throws Exception {
		// The components exist only once the web application has started.
		EsbTestServer.start();
	}

	@Test
	public void extAdapterRejectsAHeadNotStartingWithPlus() throws Exception {
		Adapter adapter = adapter("AdpExtAdapter");
		HashMap attrs = adapter.getConfig().getAttributes();
		// put returns the old port, which the finally block puts back.
		Object port = attrs.put("commport", System.getProperty("esb.adp.hdfc.port"));
		// A keyed ten-byte reply whose head reads "-0005" rather than "+LLLL".
		EsbTestPeer peer = answering("esb.adp.hdfc.port", KEYER.addKeyToByte(b("-0005ABCDE")));
		try {
			assertEquals("E704", errorCode(adapter, b("+0003ABC")));
		} finally {
			peer.close();
			attrs.put("commport", port);
		}
	}

	@Test
	public void tcpAndHdfcAdaptersFailWhenThePeerClosesMidBody() throws Exception {
		Adapter adapter = adapter("DemoTcpAdapter");
		HashMap attrs = adapter.getConfig().getAttributes();
		Object port = attrs.get("commport");
		attrs.put("commport", System.getProperty("esb.adp.hdfc.port"));
		// A nine-digit head announcing 300 bytes, followed by only the 10 bytes of "short body".
		// The peer then closes, so the body read ends early.
		EsbTestPeer peer = answering("esb.adp.hdfc.port", b("000000300short body"));
		try {
			assertEquals("E704", errorCode(adapter, b("any request")));
		} finally {
			peer.close();
			attrs.put("commport", port);
		}
		// A 50-character head (42 + 6 + 2) whose length field says 300, again followed by only 10
		// bytes.
		peer = answering("esb.adp.hdfc.port", b(String.format("%-42s%06d%2s", "HDFC", 300, "") + "short body"));
		try {
			assertEquals("E704", errorCode(adapter("AdpHdfcAdapter"), b("hdfc request")));
		} finally {
			peer.close();
		}
	}

	@Test
	public void tcpTcplAndHdfcAdaptersReadAReplyThatArrivesInManyPieces() throws Exception {
		String body = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String hdfcHead = String.format("%-42s%06d%2s", "HDFC", body.length(), "");
		HashMap tcp = adapter("DemoTcpAdapter").getConfig().getAttributes();
		HashMap tcpl = adapter("AdpTcplAdapter").getConfig().getAttributes();
		Object tcpPort = tcp.put("commport", System.getProperty("esb.adp.hdfc.port"));
		Object tcplPort = tcpl.put("commport", System.getProperty("esb.adp.hdfc.port"));
		try {
			// A nine-character head: "0000" plus five digits, so 36 bytes of body gives
			// "000000036".
			EsbTestPeer peer = inPieces(String.format("0000%05d", body.length()), body);
			try {
				assertEquals(body, s((byte[]) adapter("DemoTcpAdapter").doComm(b("any request"))));
			} finally {
				peer.close();
			}
			peer = inPieces(String.format("%09d", body.length()), body);
			try {
				assertEquals(body, s((byte[]) adapter("AdpTcplAdapter").doComm(b("any request"))));
			} finally {
				peer.close();
			}
			peer = inPieces(hdfcHead, body);
			try {
				// The hdfc adapter answers the head together with the body.
				assertEquals(hdfcHead + body, s((byte[]) adapter("AdpHdfcAdapter").doComm(b("hdfc request"))));
			} finally {
				peer.close();
			}
		} finally {
			tcp.put("commport", tcpPort);
			tcpl.put("commport", tcplPort);
		}
	}

	/** A peer on the hdfc port that answers the head, then the body in pieces of 3 bytes (12 and more reads). */
	private static EsbTestPeer inPieces(final String head, final String body) throws Exception {
		return new EsbTestPeer("esb.adp.hdfc.port", new EsbTestPeer.Handler() {
			public void handle(Socket s) throws Exception {
				// A single read takes in the request before any reply is written.
				s.getInputStream().read(new byte[65536]);
				s.getOutputStream().write(b(head));
				s.getOutputStream().flush();
				// 36 bytes in pieces of 3 gives 12 writes, each after a 20 ms pause, so the
				// adapter must keep reading until the body is complete.
				for (int i = 0; i < body.length(); i += 3) {
					Thread.sleep(20);
					s.getOutputStream().write(b(body.substring(i, Math.min(i + 3, body.length()))));
					s.getOutputStream().flush();
				}
			}
		});
	}
}
