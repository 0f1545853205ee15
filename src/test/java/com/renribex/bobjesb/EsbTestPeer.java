package com.renribex.bobjesb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A back-end peer for the sample services on the port setting esb.peer.port (TCPAdapter
 * framing: the request is the raw packed XML, the reply "0000" + 5-digit length + XML). It keeps
 * the last request and answers with {@link #reply}, by default a success reply with
 * SYS_HEAD.RET[0].RET_CODE=0000 and the body field MSG=hello.
 */
public final class EsbTestPeer {

	public static final String OK = "<service><sys-header><data name=\"SYS_HEAD\"><struct>"
			+ "<data name=\"RET_STATUS\"><field type=\"string\" length=\"1\">S</field></data>"
			+ "<data name=\"RET\"><array><struct><data name=\"RET_CODE\"><field type=\"string\" length=\"4\">0000</field></data>"
			+ "<data name=\"RET_MSG\"><field type=\"string\" length=\"2\">OK</field></data></struct></array></data>"
			+ "</struct></data></sys-header><body><data name=\"MSG\"><field type=\"string\" length=\"5\">hello</field></data>"
			+ "</body></service>";

	public static volatile String reply = OK;

	public static volatile String lastRequest;

	private static ServerSocket server;

	private EsbTestPeer() {
	}

	public static synchronized void start() throws Exception {
		EsbTestServer.start();
		if (server != null) {
			return;
		}
		server = new ServerSocket(Integer.parseInt(System.getProperty("esb.peer.port")), 50,
				InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try {
						Socket s = server.accept();
						try {
							s.setSoTimeout(5000);
							InputStream in = s.getInputStream();
							ByteArrayOutputStream req = new ByteArrayOutputStream();
							byte[] b = new byte[4096];
							while (!req.toString("UTF-8").endsWith("</service>")) {
								int n = in.read(b);
								if (n < 0) {
									break;
								}
								req.write(b, 0, n);
							}
							lastRequest = req.toString("UTF-8");
							byte[] body = reply.getBytes("UTF-8");
							s.getOutputStream().write((String.format("0000%05d", body.length)).getBytes("UTF-8"));
							s.getOutputStream().write(body);
							s.getOutputStream().flush();
						} finally {
							s.close();
						}
					} catch (Exception e) {
						if (server.isClosed()) {
							return;
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
