package com.renribex.bobjesb;

import static org.junit.Assert.assertTrue;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the web application once per test JVM, as web.xml and the launcher join it, on Jetty at
 * 127.0.0.1 with the sample configuration; Jetty is stopped when the JVM ends. As the test run's
 * listener (pom.xml), it first moves every port setting of esbconfig.properties that holds a
 * plain number to a free port, before any test reads the configuration. It also holds what the
 * tests share to reach the application and its peers: HTTP posts, TCP frames, the broker,
 * components, request builders.
 */
public final class EsbTestServer extends RunListener {

	private static String base;

	private static boolean portsMoved;

	private static int nextPort = 20000 + new java.util.Random().nextInt(9000);

	public void testRunStarted(Description description) throws Exception {
		movePorts();
	}

	private static synchronized void movePorts() throws Exception {
		if (portsMoved) {
			return;
		}
		portsMoved = true;
		Properties conf = new Properties();
		InputStream in = new FileInputStream("src/main/esbroot/conf/esbconfig.properties");
		conf.load(in);
		in.close();
		for (String key : conf.stringPropertyNames()) {
			if (key.endsWith(".port") && conf.getProperty(key).trim().matches("\\d+")) {
				System.setProperty(key, String.valueOf(settingPort()));
			}
		}
	}

	public static synchronized String start() throws Exception {
		if (base == null) {
			movePorts();
			final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext context = new WebAppContext("src/main/webapp", "/esb_gateway");
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						server.stop();
					} catch (Exception e) {
						// the JVM is ending
					}
				}
			});
			base = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort()
					+ "/esb_gateway";
		}
		return base;
	}

	/**
	 * A free port below the system's ephemeral range, so that no server the tests open on port 0
	 * (Jetty, peers) can take it before the configured channel binds it.
	 */
	private static int settingPort() {
		while (true) {
			int port = nextPort++;
			try {
				new ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress()).close();
				return port;
			} catch (java.io.IOException e) {
				// in use: try the next one
			}
		}
	}

	public static int freePort() throws Exception {
		ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	/** POSTs the body to the path under the web application; returns {status, body as UTF-8}. */
	public static Object[] post(String path, String body) throws Exception {
		Object[] res = post(path, body.getBytes("UTF-8"));
		return new Object[] { res[0], new String((byte[]) res[1], "UTF-8") };
	}

	private static Object[] post(String path, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		OutputStream os = conn.getOutputStream();
		os.write(body);
		os.close();
		int status = conn.getResponseCode();
		InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		return new Object[] { status, is == null ? new byte[0] : readAll(is) };
	}

	/** POSTs the bytes to the HTTP channel (/channel/action.do), expects 200 and returns the answer. */
	public static byte[] postChannel(String channel, byte[] body) throws Exception {
		Object[] res = post("/" + channel + "/action.do", body);
		if (!res[0].equals(200)) {
			throw new AssertionError("HTTP " + res[0]);
		}
		return (byte[]) res[1];
	}

	/** {@link #postChannel(String, byte[])} with the request and answer as UTF-8 text. */
	public static String postChannel(String channel, String body) throws Exception {
		return s(postChannel(channel, b(body)));
	}

	/** All bytes of the stream up to its end. */
	public static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			bos.write(b, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	/** Sends the frame to the port of the setting and returns all bytes answered until the peer closes. */
	public static byte[] send(String portSetting, byte[] frame) throws Exception {
		return send(Integer.parseInt(System.getProperty(portSetting)), frame);
	}

	public static byte[] send(int port, byte[] frame) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(20000);
			s.getOutputStream().write(frame);
			s.shutdownOutput();
			return readAll(s.getInputStream());
		} finally {
			s.close();
		}
	}

	public static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			bos.write(p, 0, p.length);
		}
		return bos.toByteArray();
	}

	public static byte[] b(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String s(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/** The mock back-end's reply (mock/reply.bin) without its 9-digit length head. */
	public static String mockReply() throws Exception {
		return s(Files.readAllBytes(new File("src/main/esbroot/mock/reply.bin").toPath())).substring(9);
	}

	/** Today's folder of the text journal. */
	public static File journalDir() {
		return new File("src/main/esbroot/logs/journal/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	/** Asserts that the text holds every part. */
	public static void has(String text, String... parts) {
		for (String p : parts) {
			assertTrue(p + " in " + text, text.contains(p));
		}
	}

	/**
	 * Today's journal record of the channel holding the text (what that channel received), waiting
	 * up to 5 s for the journal writer.
	 */
	public static String journalRecord(String channel, String text) throws Exception {
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			for (String record : journalRecords()) {
				if (record.contains("channelId=" + channel + ";") && record.contains(text)) {
					return record;
				}
			}
		}
		throw new AssertionError("no journal record of " + channel + " with " + text);
	}

	/** Today's journal records, as written so far. */
	public static List<String> journalRecords() throws Exception {
		List<String> records = new ArrayList<String>();
		File[] files = journalDir().listFiles();
		for (int f = 0; files != null && f < files.length; f++) {
			String journal = new String(Files.readAllBytes(files[f].toPath()), StandardCharsets.UTF_8);
			records.addAll(Arrays.asList(journal.split("\n-{30,}\n")));
		}
		return records;
	}

	/** The named component of the running web application. */
	@SuppressWarnings("unchecked")
	public static <T> T component(String name) throws Exception {
		start();
		return (T) ComponentManagerGetter.getManager().getComponent(name);
	}

	public static Adapter adapter(String name) throws Exception {
		return component(name);
	}

	/** The error code of the ExEsbException the adapter throws for the request. */
	public static String errorCode(Adapter adapter, Object request) {
		try {
			adapter.doComm(request);
		} catch (ExEsbException e) {
			return e.getErrorCode();
		}
		throw new AssertionError("no error");
	}

	/** A started connection to the broker the running web application started. */
	public static Connection mqConnection() throws Exception {
		start();
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:"
				+ System.getProperty("esb.mq.port"));
		for (int i = 0;; i++) {
			try {
				Connection c = factory.createConnection();
				c.start();
				return c;
			} catch (Exception e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	public static void put(Session session, String queue, String correlationId, byte[] body) throws Exception {
		BytesMessage m = session.createBytesMessage();
		m.writeBytes(body);
		m.setJMSCorrelationID(correlationId);
		session.createProducer(session.createQueue(queue)).send(m);
	}

	public static byte[] body(BytesMessage m) throws Exception {
		byte[] body = new byte[(int) m.getBodyLength()];
		m.readBytes(body);
		return body;
	}

	/** A string field of the bus's standard XML. */
	public static String field(String name, String value) {
		return "<data name=\"" + name + "\"><field type=\"string\" length=\"" + value.length() + "\">" + value
				+ "</field></data>";
	}

	/** A message of the bus's standard XML: the SYS_HEAD struct's items and the body's. */
	/** A standard-XML request for the service code, with one body field. */
	public static String requestXml(String serviceCode) {
		return service(field("SERVICE_CODE", serviceCode), field("NAME", "bob"));
	}

	public static String service(String sysHead, String body) {
		return "<service><sys-header><data name=\"SYS_HEAD\"><struct>" + sysHead + "</struct></data></sys-header><body>"
				+ body + "</body></service>";
	}

	/** A request data with SYS_HEAD.SERVICE_CODE. */
	public static CompositeData request(String serviceCode) {
		CompositeData head = new CompositeData();
		head.addField("SERVICE_CODE", DataTools.getStringField(serviceCode));
		CompositeData data = new CompositeData();
		data.addStruct("SYS_HEAD", head);
		return data;
	}
}
