/*
 * Sends bus messages with an MXSDCachableClient built once in start around the ConsumerClient
 * singleton and ClientConfig, then checks what each listener answers. Packed XML bytes come back
 * as bytes, decoded by text, and a CompositeData request comes back as a CompositeData. The
 * Properties argument switches a send to an admin or asynchronous message.
 */
package com.renribex.bobjesb.adapter.protocol;

import static com.renribex.bobjesb.EsbTestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.MXSDCachableClient;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bus-client listeners of the sample configuration receiving bus messages for their service
 * codes (BUSE0001 EsbConsumerListener, BUSC0001/BUSK0001 EsbProviderListener, BUSH0001
 * ProviderServiceHandler), sent through the bus client.
 */
public class EsbListenersTest {

	private static MXSDCachableClient client;

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
		client = new MXSDCachableClient(ConsumerClient.getInstance());
		client.setConfig(ClientConfig.getInstance());
	}

	private static String text(Object reply) throws Exception {
		return new String((byte[]) reply, "UTF-8");
	}

	@Test
	public void consumerListenerRoutesMbsdChannelToItsDispatcher() throws Exception {
		CompositeData req = request("BUSB0001");
		// MESSAGE_TYPE 1000, together with the BUSMBSD first argument of send, takes the
		// MBSD-channel path this test checks.
		req.getStruct("SYS_HEAD").addField("MESSAGE_TYPE", DataTools.getStringField("1000"));
		String xml = text(client.send("BUSMBSD", "BUSE0001", DataTools.pack(req), 20000, null));
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
	}

	@Test
	public void consumerListenerHandsOtherMessagesToTheBusServiceOrManager() throws Exception {
		CompositeData res = (CompositeData) client.send(null, "BUSE0001", request("BUSE0001"), 20000, null);
		assertEquals("20260001", res.getField("ORGAN_SEQ_NO").strValue());
		Properties admin = new Properties();
		admin.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		// An ADMIN_MESSAGE send with an empty body is answered with text naming "sca BUSE0001"
		// instead of a business reply.
		assertTrue(text(client.send(null, "BUSE0001", new byte[0], 20000, admin)).contains("sca BUSE0001"));
		Properties async = new Properties();
		async.setProperty("MXSD_ASYN", "true");
		// With MXSD_ASYN set to true, send returns null instead of waiting for the reply.
		assertNull(client.send(null, "BUSE0001", request("BUSE0001"), 20000, async));
	}

	@Test
	public void providerListenerAnswersPackedBytesForBytesAndAnErrorReplyOnFailure() throws Exception {
		byte[] req = DataTools.pack(request("BUSC0001"));
		String xml = text(client.send(null, "BUSC0001", req, 20000, null));
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
		// BUSK0001 has a listener but no business service on the bus
		xml = text(client.send(null, "BUSK0001", DataTools.pack(request("BUSK0001")), 20000, null));
		// The failure for BUSK0001 reaches the client as a reply with E999 and status F, not as an
		// exception.
		assertTrue(xml, xml.contains(">E999<") && xml.contains(">F<"));
	}

	@Test
	public void providerServiceHandlerEchoes() throws Exception {
		// The handler for BUSH0001 returns the request bytes unchanged.
		assertEquals("ping", text(client.send(null, "BUSH0001", "ping".getBytes("UTF-8"), 20000, null)));
	}
}
