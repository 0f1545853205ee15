package com.renribex.bobjesb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A peer for the tests: listens on 127.0.0.1 at the port of an esbconfig.properties setting and
 * lets the handler answer each connection in turn until it is closed. {@link #start()} runs the
 * back-end of the sample services on esb.peer.port for the whole test run.
 */
public final class EsbTestPeer implements AutoCloseable {

	public interface Handler {
		void handle(Socket s) throws Exception;
	}

	private final ServerSocket server;

	private final Thread thread;

	/** What the handler stored as the request it read. */
	public volatile byte[] request;

	public EsbTestPeer(String portSetting, final Handler handler) throws Exception {
		server = new ServerSocket(Integer.parseInt(System.getProperty(portSetting)), 50, InetAddress.getLoopbackAddress());
		thread = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						try {
							s.setSoTimeout(10000);
							handler.handle(s);
						} finally {
							s.close();
						}
					} catch (Exception e) {
						// the test sees what the caller got
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Closes the port and waits (bounded) until the handler is done and the port is free again. */
	public void close() throws Exception {
		server.close();
		thread.join(10000);
	}

	/** A peer that reads what arrives in one go (up to 64 KB) as the request and answers the bytes. */
	public static EsbTestPeer answering(String portSetting, final byte[] answer) throws Exception {
		final EsbTestPeer[] peer = new EsbTestPeer[1];
		peer[0] = new EsbTestPeer(portSetting, new Handler() {
			public void handle(Socket s) throws Exception {
				byte[] b = new byte[65536];
				int n = s.getInputStream().read(b);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(b, 0, Math.max(n, 0));
				peer[0].request = bos.toByteArray();
				s.getOutputStream().write(answer);
				s.getOutputStream().flush();
			}
		});
		return peer[0];
	}

	/** Reads a standard XML message up to its closing &lt;/service&gt; (or the end of the stream). */
	public static String readService(InputStream in) throws Exception {
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		while (!req.toString("UTF-8").endsWith("</service>")) {
			int n = in.read(b);
			if (n < 0) {
				break;
			}
			req.write(b, 0, n);
		}
		return req.toString("UTF-8");
	}

	/** Writes the body with its length as a 9-digit head. */
	public static void answer(Socket s, String body) throws Exception {
		byte[] b = body.getBytes("UTF-8");
		OutputStream os = s.getOutputStream();
		os.write(String.format("%09d", b.length).getBytes("UTF-8"));
		os.write(b);
		os.flush();
	}

	/**
	 * An SMS gateway endpoint on esb.adp.sms.port (the stand-in client's plain protocol, see
	 * SmsClient): logs in esb/esbpwd, answers 0 to each send and notes what came in got.
	 */
	public static EsbTestPeer smsGateway(final List<String> got) throws Exception {
		return new EsbTestPeer("esb.adp.sms.port", new Handler() {
			public void handle(Socket s) throws Exception {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				in.readUTF();
				boolean ok = in.readUTF().equals("esb") & in.readUTF().equals("esbpwd");
				got.add("LOGIN " + in.readInt());
				out.writeInt(ok ? 0 : -2);
				out.flush();
				String kind = in.readUTF();
				if (kind.equals("SINGLE")) {
					got.add(kind + " " + in.readInt() + " " + in.readUTF() + " " + in.readInt() + " " + in.readUTF() + " "
							+ in.readInt() + " " + in.readUTF() + " " + in.readUTF());
				} else {
					String head = kind + " " + in.readInt() + " " + in.readUTF() + " " + in.readInt() + " " + in.readUTF() + " ";
					byte[] file = new byte[in.readInt()];
					in.readFully(file);
					got.add(head + new String(file, "UTF-8"));
				}
				out.writeInt(0);
				out.flush();
			}
		});
	}

	/** A success reply with SYS_HEAD.RET[0].RET_CODE=0000 and the body field MSG=hello. */
	public static final String OK = "<service><sys-header><data name=\"SYS_HEAD\"><struct>"
			+ "<data name=\"RET_STATUS\"><field type=\"string\" length=\"1\">S</field></data>"
			+ "<data name=\"RET\"><array><struct><data name=\"RET_CODE\"><field type=\"string\" length=\"4\">0000</field></data>"
			+ "<data name=\"RET_MSG\"><field type=\"string\" length=\"2\">OK</field></data></struct></array></data>"
			+ "</struct></data></sys-header><body><data name=\"MSG\"><field type=\"string\" length=\"5\">hello</field></data>"
			+ "</body></service>";

	/** The last request the sample back-end got. */
	public static volatile String lastRequest;

	/** While set, the sample back-end holds its answer until it is counted down (at most 10 s). */
	public static volatile CountDownLatch hold;

	private static EsbTestPeer backend;

	/**
	 * Starts the web application and the back-end of the sample services (TCPAdapter framing: the
	 * request is the raw packed XML, the reply a 9-digit length and {@link #OK}), which keeps the
	 * last request.
	 */
	public static synchronized void start() throws Exception {
		EsbTestServer.start();
		if (backend == null) {
			backend = new EsbTestPeer("esb.peer.port", new Handler() {
				public void handle(Socket s) throws Exception {
					lastRequest = readService(s.getInputStream());
					CountDownLatch h = hold;
					if (h != null) {
						h.await(10, TimeUnit.SECONDS);
					}
					answer(s, OK);
				}
			});
		}
	}
}
