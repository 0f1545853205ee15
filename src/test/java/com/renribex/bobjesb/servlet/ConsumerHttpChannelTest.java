package com.renribex.bobjesb.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.esb.launcher.ESBLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application as web.xml and the launcher join it, on Jetty at 127.0.0.1, with the
 * sample configuration and its mock back-end on a free port.
 */
public class ConsumerHttpChannelTest {

	private static Server server;

	private static String base;

	private static int backendPort;

	private static final String REPLY = new String(readReply()).substring(9);

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		backendPort = probe.getLocalPort();
		probe.close();
		System.setProperty("esb.mock.port", String.valueOf(backendPort));
		System.setProperty("esb.backend.port", String.valueOf(backendPort));
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext("src/main/webapp", "/esb_gateway");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/esb_gateway";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static byte[] readReply() {
		try {
			return Files.readAllBytes(new File("src/main/esbroot/mock/reply.bin").toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object[] post(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		OutputStream os = conn.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				bos.write(b, 0, n);
			}
		}
		return new Object[] { status, new String(bos.toByteArray(), "UTF-8") };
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
		ServerSocket closed = new ServerSocket(0);
		String port = String.valueOf(closed.getLocalPort());
		closed.close();
		adapter.getConfig().getAttributes().put("commport", port);
		try {
			Object[] res = post("/DEMO/action.do", "any request");
			assertEquals(200, res[0]);
			assertTrue((String) res[1], ((String) res[1]).contains("E002"));
		} finally {
			adapter.getConfig().getAttributes().put("commport", String.valueOf(backendPort));
		}
	}
}
