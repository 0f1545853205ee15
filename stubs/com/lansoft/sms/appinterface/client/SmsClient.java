/*
 * Stand-in for the connection part of the SMS gateway client library (SingleSend, BatchSend).
 * The gateway's own protocol is not known; this plain one is defined from the callers: one TCP
 * connection to the configured endpoint per client, Java DataOutput/DataInput values on it.
 *   login:   UTF "LOGIN", UTF user, UTF password, int appId  -> int status (0 ok, -2 refused)
 *   a send:  UTF "SINGLE" or "BATCH" followed by its values   -> int result (0 sent)
 * connect() answers 0, -2 (refused), -1 (endpoint not reachable) or 1 (no endpoint given).
 */
package com.lansoft.sms.appinterface.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

abstract class SmsClient {

	private static final int TIMEOUT = 30000;

	private final String host;

	private final int port;

	private final String user;

	private final String password;

	private final int appId;

	private Socket socket;

	protected DataOutputStream out;

	protected DataInputStream in;

	SmsClient(String host, int port, String user, String password, int appId) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.appId = appId;
	}

	public int connect() {
		if (host == null || port <= 0) {
			return 1;
		}
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());
			out.writeUTF("LOGIN");
			out.writeUTF(user == null ? "" : user);
			out.writeUTF(password == null ? "" : password);
			out.writeInt(appId);
			out.flush();
			return in.readInt() == 0 ? 0 : -2;
		} catch (IOException e) {
			close();
			return -1;
		}
	}

	/** Sends what write put on the stream and answers the endpoint's result. */
	protected int result() throws IOException {
		out.flush();
		return in.readInt();
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed by the endpoint
			}
			socket = null;
		}
	}
}
