package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestPeer.answering;
import static com.renribex.bobjesb.EsbTestServer.adapter;
import static com.renribex.bobjesb.EsbTestServer.b;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.dc.eai.adapter.Adapter;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;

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
