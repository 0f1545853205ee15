package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestPeer.answering;
import static com.renribex.bobjesb.EsbTestServer.adapter;
import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.errorCode;
import static com.renribex.bobjesb.EsbTestServer.s;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.bob.esb.beis.helper.communication.CommunicationHelper;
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

	private static final EncryptionKeyer KEYER = new EncryptionKeyer();

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	@Test
	public void extAdapterRejectsAHeadNotStartingWithPlus() throws Exception {
		Adapter adapter = adapter("AdpExtAdapter");
		HashMap attrs = adapter.getConfig().getAttributes();
		Object port = attrs.put("commport", System.getProperty("esb.adp.hdfc.port"));
		EsbTestPeer peer = answering("esb.adp.hdfc.port", KEYER.addKeyToByte(b("-0005ABCDE")));
		try {
			assertNull(adapter.doComm(b("+0003ABC")));
		} finally {
			peer.close();
			attrs.put("commport", port);
		}
	}

	@Test
	public void tcxmlAdapterCutsTheXmlOutOfTheFrame() throws Exception {
		String xml = "<?xml version=\"1.0\"?><BCCB><RET>0000</RET></BCCB>";
		byte[] body = cat(new byte[] { 1, 0, 0 }, b(xml), new byte[] { 0x12, 0x34 });
		int n = body.length;
		byte[] frame = cat(new byte[] { 2, 0x16, (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n }, body);
		EsbTestPeer peer = answering("esb.adp.tcxml.port", frame);
		try {
			assertEquals(xml, new String((byte[]) adapter("AdpTcxmlAdapter").doComm(b("tc request")), "GBK"));
		} finally {
			peer.close();
		}
		// a frame shorter than its header says: E706
		peer = answering("esb.adp.tcxml.port", new byte[] { 2, 0x16, 0, 0, 0, 100, 1, 0, 0 });
		try {
			assertEquals("E706", errorCode(adapter("AdpTcxmlAdapter"), b("tc request")));
		} finally {
			peer.close();
		}
	}

	@Test
	public void beisAdapterSpeaksItsLibraryFraming() throws Exception {
		EsbTestPeer peer = new EsbTestPeer("esb.adp.beis.port", new EsbTestPeer.Handler() {
			public void handle(Socket s) throws Exception {
				byte[] req = CommunicationHelper.receiveMessage(s, 10000, 1024, 0);
				CommunicationHelper.sendMessage(cat(b(String.format("%08d", req.length + 4)), b("ANS:"), req), s, 1024);
			}
		});
		try {
			assertEquals("00000016ANS:00000004BEIS", s((byte[]) adapter("AdpBeisAdapter").doComm(b("00000004BEIS"))));
		} finally {
			peer.close();
		}
		// BEIS peer down: the library's error becomes E703
		assertEquals("E703", errorCode(adapter("AdpBeisAdapter"), b("00000004BEIS")));
	}

	@Test
	public void tcpAndHdfcAdaptersAnswerNothingWhenThePeerClosesMidBody() throws Exception {
		Adapter adapter = adapter("DemoTcpAdapter");
		HashMap attrs = adapter.getConfig().getAttributes();
		Object port = attrs.get("commport");
		attrs.put("commport", System.getProperty("esb.adp.hdfc.port"));
		EsbTestPeer peer = answering("esb.adp.hdfc.port", b("000000300short body"));
		try {
			assertNull(adapter.doComm(b("any request")));
		} finally {
			peer.close();
			attrs.put("commport", port);
		}
		peer = answering("esb.adp.hdfc.port", b(String.format("%-42s%06d%2s", "HDFC", 300, "") + "short body"));
		try {
			assertNull(adapter("AdpHdfcAdapter").doComm(b("hdfc request")));
		} finally {
			peer.close();
		}
	}
}
