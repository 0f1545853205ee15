/*
 * Posts to the sample HTTP channels of the running server and checks status codes and bodies. DEMO
 * passes the request to the mock back-end and writes a journal, and DEMO2 unpacks XML and packs a
 * status. Paths that match no channel get 400, and an unreachable back-end yields E704.
 */
package com.renribex.bobjesb.servlet;

import static com.renribex.bobjesb.EsbTestServer.post;
import static com.renribex.bobjesb.EsbTestServer.requestXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.adapter.Adapter;
import com.renribex.bobjesb.EsbTestServer;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP channels of the sample configuration, through the running web application.
 */
public class ConsumerHttpChannelTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	@Test
	public void passThroughChannelAnswersWithBackendReplyAndWritesJournal() throws Exception {
		Object[] res = post("/DEMO/action.do", "any request");
		assertEquals(200, res[0]);
		assertEquals(EsbTestServer.mockReply(), res[1]);
		File dir = EsbTestServer.journalDir();
		// The journal directory may fill only after the response has returned, so this polls up to
		// 50 times at 100 ms, about five seconds.
		for (int i = 0; i < 50 && !(dir.isDirectory() && dir.list().length > 0); i++) {
			Thread.sleep(100);
		}
		assertTrue("journal written under " + dir, dir.isDirectory() && dir.list().length > 0);
	}

	@Test
	public void fullPathChannelUnpacksIdentifiesAndPacksStatus() throws Exception {
		Object[] res = post("/DEMO2/action.do", requestXml("HELLO"));
		assertEquals(200, res[0]);
		String xml = (String) res[1];
		assertTrue(xml, xml.contains("RET_STATUS") && xml.contains(">S<"));
		assertTrue(xml, xml.contains("RET_CODE") && xml.contains("0000"));
		assertTrue(xml, xml.contains("hello"));
	}

	@Test
	public void badPathsAnswer400() throws Exception {
		// The first path names a channel that is not in the configuration, and the second has a
		// known channel but not the action.do ending.
		assertEquals(400, post("/UNKNOWN/action.do", "x")[0]);
		assertEquals(400, post("/DEMO/other", "x")[0]);
	}

	@Test
	public void backendDownGivesErrorCode() throws Exception {
		Adapter adapter = EsbTestServer.adapter("DemoTcpAdapter");
		String port = adapter.getConfig().getAttribute("commport");
		// Nothing listens on a free port, so the adapter's connection fails. The old port is
		// restored in finally because the adapter is shared with the other tests.
		adapter.getConfig().getAttributes().put("commport", String.valueOf(EsbTestServer.freePort()));
		try {
			Object[] res = post("/DEMO/action.do", "any request");
			assertEquals(200, res[0]);
			assertTrue((String) res[1], ((String) res[1]).contains("E704"));
			res = post("/DEMO2/action.do", requestXml("HELLO"));
			assertEquals(200, res[0]);
			assertTrue((String) res[1], ((String) res[1]).contains(">E704<"));
		} finally {
			adapter.getConfig().getAttributes().put("commport", port);
		}
	}
}
