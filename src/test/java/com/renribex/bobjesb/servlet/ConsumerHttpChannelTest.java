package com.renribex.bobjesb.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.esb.launcher.ESBLauncher;

import com.renribex.bobjesb.EsbTestServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP channels of the sample configuration, through the running web application.
 */
public class ConsumerHttpChannelTest {

	private static int backendPort;

	private static final String REPLY = new String(readReply()).substring(9);

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
		backendPort = Integer.parseInt(System.getProperty("esb.mock.port"));
	}

	private static byte[] readReply() {
		try {
			return Files.readAllBytes(new File("src/main/esbroot/mock/reply.bin").toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object[] post(String path, String body) throws Exception {
		return EsbTestServer.post(path, body);
	}

	private static String request(String serviceCode) {
		return "<service><sys-header><data name=\"SYS_HEAD\"><struct><data name=\"SERVICE_CODE\">"
				+ "<field type=\"string\" length=\"5\">" + serviceCode + "</field></data></struct></data>"
				+ "</sys-header><body><data name=\"NAME\"><field type=\"string\" length=\"3\">bob</field></data>"
				+ "</body></service>";
	}

	@Test
	public void startsComponentsAndMockBackend() throws Exception {
		assertEquals(1, ESBLauncher.started & 1);
		Socket s = new Socket("127.0.0.1", backendPort);
		s.close();
	}

	@Test
	public void passThroughChannelAnswersWithBackendReplyAndWritesJournal() throws Exception {
		Object[] res = post("/DEMO/action.do", "any request");
		assertEquals(200, res[0]);
		assertEquals(REPLY, res[1]);
		File dir = new File("src/main/esbroot/logs/journal/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		for (int i = 0; i < 50 && !(dir.isDirectory() && dir.list().length > 0); i++) {
			Thread.sleep(100);
		}
		assertTrue("journal written under " + dir, dir.isDirectory() && dir.list().length > 0);
	}

	@Test
	public void fullPathChannelUnpacksIdentifiesAndPacksStatus() throws Exception {
		Object[] res = post("/DEMO2/action.do", request("HELLO"));
		assertEquals(200, res[0]);
		String xml = (String) res[1];
		assertTrue(xml, xml.contains("RET_STATUS") && xml.contains(">S<"));
		assertTrue(xml, xml.contains("RET_CODE") && xml.contains("0000"));
		assertTrue(xml, xml.contains("hello"));
	}

	@Test
	public void badPathsAnswer400() throws Exception {
		assertEquals(400, post("/UNKNOWN/action.do", "x")[0]);
		assertEquals(400, post("/DEMO/other", "x")[0]);
	}

	@Test
	public void backendDownGivesErrorCode() throws Exception {
		Adapter adapter = (Adapter) ComponentManagerGetter.getManager().getComponent("DemoTcpAdapter");
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		String port = String.valueOf(closed.getLocalPort());
		closed.close();
		adapter.getConfig().getAttributes().put("commport", port);
		try {
			Object[] res = post("/DEMO/action.do", "any request");
			assertEquals(200, res[0]);
			assertTrue((String) res[1], ((String) res[1]).contains("E002"));
			res = post("/DEMO2/action.do", request("HELLO"));
			assertEquals(200, res[0]);
			assertTrue((String) res[1], ((String) res[1]).contains(">E002<"));
		} finally {
			adapter.getConfig().getAttributes().put("commport", String.valueOf(backendPort));
		}
	}
}
