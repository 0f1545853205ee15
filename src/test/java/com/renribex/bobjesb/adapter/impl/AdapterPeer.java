package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManagerGetter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A one-connection peer for the adapter tests: listens on 127.0.0.1 at the port of an
 * esbconfig.properties setting, lets the handler answer the first connection, then closes.
 */
class AdapterPeer implements AutoCloseable {

	interface Handler {
		void handle(Socket s) throws Exception;
	}

	private final ServerSocket server;

	/** What the handler stored as the request it read. */
	volatile byte[] request;

	AdapterPeer(String portSetting, final Handler handler) throws Exception {
		server = new ServerSocket(Integer.parseInt(System.getProperty(portSetting)), 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					try {
						s.setSoTimeout(10000);
						handler.handle(s);
					} finally {
						s.close();
					}
				} catch (Exception e) {
					// the test sees what the adapter got
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void close() throws Exception {
		server.close();
	}

	static Adapter adapter(String name) {
		return (Adapter) ComponentManagerGetter.getManager().getComponent(name);
	}

	/** Reads what arrives in one go (up to 64 KB). */
	static byte[] readSome(Socket s) throws Exception {
		byte[] b = new byte[65536];
		int n = s.getInputStream().read(b);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(b, 0, Math.max(n, 0));
		return bos.toByteArray();
	}

	static byte[] readFully(InputStream in, int len) throws java.io.IOException {
		byte[] b = new byte[len];
		for (int off = 0, n; off < len; off += n) {
			if ((n = in.read(b, off, len - off)) < 0) {
				throw new java.io.EOFException();
			}
		}
		return b;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			bos.write(p, 0, p.length);
		}
		return bos.toByteArray();
	}

	/** A free port nobody listens on. */
	static String deadPort() throws Exception {
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		probe.close();
		return String.valueOf(probe.getLocalPort());
	}
}
