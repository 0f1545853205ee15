package com.renribex.bobjesb;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the web application once per test JVM, as web.xml and the launcher join it, on Jetty at
 * 127.0.0.1 with the sample configuration; Jetty is stopped when the JVM ends. As the test run's
 * listener (pom.xml), it first moves every port setting of esbconfig.properties that holds a
 * plain number to a free port, before any test reads the configuration.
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
		HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		OutputStream os = conn.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		int status = conn.getResponseCode();
		InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (is != null) {
			byte[] b = new byte[4096];
			for (int n; (n = is.read(b)) > 0;) {
				bos.write(b, 0, n);
			}
		}
		return new Object[] { status, new String(bos.toByteArray(), "UTF-8") };
	}
}
