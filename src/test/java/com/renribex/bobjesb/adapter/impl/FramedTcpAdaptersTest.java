package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestPeer.answering;
import static com.renribex.bobjesb.EsbTestServer.adapter;
import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.s;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.bob.front.cbod.communication.CBODCommunicationTools;
import com.dc.eai.adapter.Adapter;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TCP adapters whose back-ends speak their own framing, each called as the configured
 * component against a peer started here on its esb.adp.*.port setting.
 */
public class FramedTcpAdaptersTest {

	private static final EncryptionKeyer KEYER = new EncryptionKeyer();

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	@Test
	public void hdfcAdapterReturnsHeaderAndBody() throws Exception {
		String head = String.format("%-42s%06d%2s", "HDFC", 5, "");
		EsbTestPeer peer = answering("esb.adp.hdfc.port", b(head + "HELLO"));
		try {
			assertEquals(head + "HELLO", s((byte[]) adapter("AdpHdfcAdapter").doComm(b("hdfc request"))));
			assertEquals("hdfc request", s(peer.request));
		} finally {
			peer.close();
		}
	}

	@Test
	public void ext8583AdapterReturnsScrambledFrameAndRejectsBadHead() throws Exception {
		String data = "0000000000000SINGLE";
		byte[] frame = cat(KEYER.addKeyToByte(b(String.format("+%04d", data.length()))), KEYER.addKeyToByte(b(data)));
		Adapter adapter = adapter("AdpExtAdapter");
		EsbTestPeer peer = answering("esb.adp.ext.port", frame);
		try {
			assertArrayEquals(frame, (byte[]) adapter.doComm(b("+0003ABC")));
			assertEquals("+0003ABC", s(peer.request));
		} finally {
			peer.close();
		}
		// a head not starting with '+' gives no reply
		peer = answering("esb.adp.ext.port", KEYER.addKeyToByte(b("-0005ABCDE")));
		try {
			assertNull(adapter.doComm(b("+0003ABC")));
		} finally {
			peer.close();
		}
	}

	@Test
	public void cbodAdapterSpeaksItsLibraryFraming() throws Exception {
		final String cbod = "CBODSYS" + "ABCDEFGH" + String.format("%08d", 23 + 7) + "CBODRES";
		final EsbTestPeer[] cbodPeer = new EsbTestPeer[1];
		EsbTestPeer peer = cbodPeer[0] = new EsbTestPeer("esb.adp.cbod.port", new EsbTestPeer.Handler() {
			public void handle(Socket s) throws Exception {
				HashMap conf = new HashMap();
				cbodPeer[0].request = CBODCommunicationTools.getMessageByMsgLen(new BufferedInputStream(s.getInputStream()), conf, "INPUT");
				CBODCommunicationTools.cycleWriteMessage(new BufferedOutputStream(s.getOutputStream()), b(cbod), conf);
			}
		});
		try {
			String req = "CBODSYS" + "12345678" + String.format("%08d", 23 + 3) + "REQ";
			assertEquals(cbod, s((byte[]) adapter("AdpCbodAdapter").doComm(b(req))));
			assertEquals(req, s(peer.request));
		} finally {
			peer.close();
		}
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
