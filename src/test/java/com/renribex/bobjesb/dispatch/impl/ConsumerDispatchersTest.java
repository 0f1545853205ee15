/*
 * Drives each consumer-side channel of the running test bus over HTTP and checks two things: the
 * request the back-end peer received and the reply returned to the caller. Each request is built
 * from a SYS_HEAD holding the service code, message type 1200 and an optional scene. The peer is
 * started once for the class. post clears EsbTestPeer.lastRequest before every call, so a null
 * afterwards shows that the call never reached the peer. The local field helper rebuilds the exact
 * string-field markup, including its length, so that replies and peer requests can be matched
 * fragment by fragment. Because lastRequest is static and shared, each check of it has to follow
 * its own post directly.
 */
package com.renribex.bobjesb.dispatch.impl;

import static com.renribex.bobjesb.EsbTestServer.has;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertTrue;

import com.dc.eai.adapter.Adapter;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The consumer dispatchers of the sample configuration, each through its HTTP channel to the
 * back-end peer and back.
 */
public class ConsumerDispatchersTest {

	/**
	 * The body field NAME=bob, built by the server's own field helper and reused as the request
	 * body in most tests.
	 */
	static final String NAME = EsbTestServer.field("NAME", "bob");

	@BeforeClass
	public static void start() throws Exception {
		// Starts the back-end peer once for every test of the class; the tests then read its
		// lastRequest after their calls.
		EsbTestPeer.start();
	}

	/**
	 * A null scene leaves SERVICE_SCENE out entirely rather than sending it empty;
	 * securityCheckAllowsAndRefuses relies on this to test a missing scene.
	 */
	static String request(String code, String scene, String body) {
		return service(EsbTestServer.field("SERVICE_CODE", code) + EsbTestServer.field("MESSAGE_TYPE", "1200")
				+ (scene == null ? "" : EsbTestServer.field("SERVICE_SCENE", scene)), body);
	}

	private static String post(String channel, String body) throws Exception {
		// Clearing first lets a test assert that lastRequest is still null after the call, proving
		// the channel answered without calling the peer.
		EsbTestPeer.lastRequest = null;
		return EsbTestServer.postChannel(channel, body);
	}

	/** A string field as the bus packs it in a reply. */
	private static String field(String name, String value) {
		// The length is the value's char count, so field("RET_CODE", "0000") gives length="4". For
		// non-ASCII text it counts chars, not bytes.
		return "<data name=\"" + name + "\"><field type=\"string\" length=\"" + value.length() + "\" scale=\"0\">" + value
				+ "</field></data>";
	}

	@Test
	public void consumerDispatchIdentifiesBytesAndMapsBothWays() throws Exception {
		// CONS identifies the request from its raw bytes. The peer must get the name remapped to
		// CUST_NAME. The reply must carry GREETING and the PP002 block but no MSG field, which
		// shows that the reply mapping ran as well.
		String res = post("CONS", request("HELLO", null, NAME));
		has(EsbTestPeer.lastRequest, field("CUST_NAME", "bob"));
		has(res, field("RET_CODE", "0000"), field("GREETING", "hello"), "<data name=\"PP002\">");
		assertTrue(res, !res.contains("\"MSG\""));
	}

	@Test
	public void frontStandardDispatchCallsFrontService() throws Exception {
		has(post("FRONT", request("HELLO", null, NAME)), field("RET_CODE", "0000"), field("MSG", "hello"));
	}

	@Test
	public void frontStandardDispatchMapsCbodInAndOut() throws Exception {
		// NAME arrives wrapped in CBOD/CBOD_BODY. The peer should see a CBOD header fragment,
		// MESSAGE_CODE 0001 and NAME at the start of the body. The reply must come back rewrapped
		// in CBOD with message type 1210.
		String res = post("FRONTCBOD", request("X", null,
				"<data name=\"CBOD\"><struct><data name=\"CBOD_BODY\"><struct>" + NAME + "</struct></data></struct></data>"));
		has(EsbTestPeer.lastRequest, "CBOD1200000101</field>", field("MESSAGE_CODE", "0001"), "<body>" + field("NAME", "bob"));
		has(res, field("MESSAGE_TYPE", "1210"), "<data name=\"CBOD\"><struct><data name=\"CBOD_BODY\"><struct>"
				+ field("MSG", "hello"));
	}

	@Test
	public void ext8583DispatchServesIdentifiedAndPassThroughRequests() throws Exception {
		String res = post("EXT8583", request("HELLO", null, NAME));
		// The identified request reaches the peer with single=0 right after NAME.
		has(EsbTestPeer.lastRequest, field("NAME", "bob") + field("single", "0"));
		has(res, field("RET_CODE", "0000"), field("MSG", "hello"));
		// OTHER is still answered with 0000 while the peer sees nothing, so the pass-through case
		// is served without the back-end.
		res = post("EXT8583", request("OTHER", null, NAME));
		assertTrue(EsbTestPeer.lastRequest == null);
		has(res, field("RET_CODE", "0000"), field("MSG", "hello"));
	}

	@Test
	public void frontStandardDispatchCallsFrontExt8583Service() throws Exception {
		has(post("FRONTEXT", request("HELLO", null, NAME)), field("RET_CODE", "0000"), field("MSG", "hello"));
		has(EsbTestPeer.lastRequest, field("single", "0"));
	}

	@Test
	public void bankComDispatchForwardsServiceCodes9() throws Exception {
		// The code HELL9 ends in 9. The peer receives SERVICE_SCENE 01 even though the request
		// sent no scene.
		String res = post("BANKCOM", request("HELL9", null, NAME));
		has(EsbTestPeer.lastRequest, field("SERVICE_SCENE", "01"));
		has(res, field("RET_CODE", "0000"), field("MSG", "hello"));
	}

	@Test
	public void mbsdDispatchMapsHeadsAndCallsDirectOrBusServices() throws Exception {
		// The peer must see SOURCE_TYPE MBSD. The reply carries message type 1210 and echoes the
		// service code HELLO.
		String res = post("MBSDHTTP", request("HELLO", null, NAME));
		has(EsbTestPeer.lastRequest, field("SOURCE_TYPE", "MBSD"));
		has(res, field("RET_CODE", "0000"), field("MESSAGE_TYPE", "1210"), field("SERVICE_CODE", "HELLO"));
		// ConsumerMBSDServiceImpl: to the bus business service BUSB0001 and its provider
		has(post("MBSDHTTP", request("BUSB0001", null, NAME)), field("RET_CODE", "0000"), "ORGAN_SEQ_NO");
		// sent for the MBSD channel MBSD01: its destination Demo2Service and the mock back-end,
		// for this request only
		res = post("MBSDHTTP", service(EsbTestServer.field("SERVICE_CODE", "HELLO") + EsbTestServer.field("MESSAGE_TYPE",
				"1200") + EsbTestServer.field("CONSUMER_SVR_ID", "MBSD01"), NAME));
		has(res, field("RET_CODE", "0000"), field("MSG", "hello"), field("MESSAGE_TYPE", "1210"));
		// Only the MBSD01 call is covered here, because post cleared lastRequest just before it.
		assertTrue(EsbTestPeer.lastRequest == null);
		// Repeats the first call to check that the peer is back in the path.
		has(post("MBSDHTTP", request("HELLO", null, NAME)), field("RET_CODE", "0000"));
		has(EsbTestPeer.lastRequest, field("SOURCE_TYPE", "MBSD"));
	}

	@Test
	public void asyncFileDispatcherServesItsChannel() throws Exception {
		has(post("ASYNCFILE", request("HELLO", null, NAME)), field("RET_CODE", "0000"), field("MSG", "hello"),
				field("MESSAGE_TYPE", "1210"));
		// without SYS_HEAD.MESSAGE_TYPE, which the dispatcher reads, the request is refused
		has(post("ASYNCFILE", service(EsbTestServer.field("SERVICE_CODE", "HELLO"), NAME)), field("RET_CODE", "E999"));
	}

	@Test
	public void securityCheckAllowsAndRefuses() throws Exception {
		has(post("SECU", request("HELLO", "01", NAME)), field("RET_CODE", "0000"), field("MSG", "hello"));
		has(EsbTestPeer.lastRequest, field("SERVICE_SCENE", "01"));
		has(post("SECU", request("HELLO", "02", NAME)), field("RET_CODE", "EC01"), "非法服务访问");
		has(post("SECU", request("HELLO", null, NAME)), field("RET_CODE", "EC01"), "SERVICE_SCENE");
		has(post("SECU2", request("HELLO", "01", NAME)), field("RET_CODE", "EC05"));
		// Only the SECU2 call is proved refused before the peer, since post cleared lastRequest
		// just before it.
		assertTrue(EsbTestPeer.lastRequest == null);
		// SECU3: Demo2ExpressionImpl's chain; HELLO scene 03 is authorised for it, scene 01 only for SECU
		has(post("SECU3", request("HELLO", "03", NAME)), field("RET_CODE", "0000"), field("MSG", "hello"));
		// Refused with EC01 but with a different text from the SECU scene-02 refusal.
		has(post("SECU3", request("HELLO", "01", NAME)), field("RET_CODE", "EC01"), "未授权服务访问");
	}

	@Test
	public void errorRepliesCarryTheirCodes() throws Exception {
		// no identification rule matches and no destination
		has(post("FRONT", request("OTHER", null, NAME)), field("RET_CODE", "E402"));
		// BANKCOM answers an unidentified code the same way FRONT does.
		has(post("BANKCOM", request("OTHER", null, NAME)), field("RET_CODE", "E402"));
		// back-end down: the adapter's IO error, E704
		Adapter adapter = EsbTestServer.adapter("PeerTcpAdapter");
		// The configured port is saved so the finally block can put it back.
		String port = adapter.getConfig().getAttribute("commport");
		// A freshly found free port has no listener, so the FRONT call fails at the adapter.
		// Restoring the port in finally keeps later tests reaching the peer even when this check
		// fails.
		adapter.getConfig().getAttributes().put("commport", String.valueOf(EsbTestServer.freePort()));
		try {
			has(post("FRONT", request("HELLO", null, NAME)), field("RET_CODE", "E704"));
		} finally {
			adapter.getConfig().getAttributes().put("commport", port);
		}
	}
}
