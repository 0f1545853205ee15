/*
 * Points DemoTcpAdapter at a listening loopback socket and posts a URL with an extra trailing
 * segment. It then checks both the 400 reply and that no connection reached the socket.
 */
package com.renribex.bobjesb.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dc.eai.adapter.Adapter;
import com.renribex.bobjesb.EsbTestServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/** A URL rejected with 400 is not dispatched to the back-end afterwards. */
public class ConsumerHttpHandlerTest {

	@Test
	public void badUrlIsNotDispatched() throws Exception {
		Adapter adapter = EsbTestServer.adapter("DemoTcpAdapter");
		String port = (String) adapter.getConfig().getAttributes().get("commport");
		ServerSocket backend = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// accept waits at most 500 ms. A SocketTimeoutException there means nothing connected,
		// while an accepted connection leads to fail.
		backend.setSoTimeout(500);
		adapter.getConfig().getAttributes().put("commport", String.valueOf(backend.getLocalPort()));
		try {
			assertEquals(400, EsbTestServer.post("/DEMO/action.do/x", "any request")[0]);
			backend.accept().close();
			fail("the back-end was called");
		} catch (SocketTimeoutException expected) {
			// nothing was sent on
		} finally {
			// Puts back the original port and frees the socket even when an assertion fails.
			adapter.getConfig().getAttributes().put("commport", port);
			backend.close();
		}
	}
}
