package com.renribex.bobjesb.dispatch.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.bridge.BridgeManager;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider-side dispatchers: ProviderDispatchImpl through the bridge (the service's deployment
 * jar names the dispatcher and service system), ProxyServiceDispatchImpl called by its component.
 */
public class ProviderDispatchersTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestPeer.start();
	}

	static CompositeData request(String code) throws Exception {
		return DataTools.unPack(ConsumerDispatchersTest.request(code, "01", ConsumerDispatchersTest.NAME).getBytes("UTF-8"));
	}

	static String retCode(CompositeData data) {
		return data.getStruct("SYS_HEAD").getArray("RET").getStruct(0).getField("RET_CODE").strValue();
	}

	@Test
	public void providerDispatchThroughBridgeCallsBackend() throws Exception {
		File jar = EsbTestServer.deployJar("HELLO", "<composite><property name=\"dispatcher\">ProvDispatch</property>"
				+ "<property name=\"servicesystem\">PROVSYS</property></composite>");
		try {
			byte[] reply = (byte[]) new BridgeManager().dispatch(
					ConsumerDispatchersTest.request("HELLO", "01", ConsumerDispatchersTest.NAME).getBytes("UTF-8"), "HELLO");
			CompositeData data = DataTools.unPack(reply);
			assertEquals("0000", retCode(data));
			assertEquals("hello", data.getField("MSG").strValue());
			assertTrue(EsbTestPeer.lastRequest, EsbTestPeer.lastRequest.contains(">bob<"));
		} finally {
			jar.delete();
			jar.getParentFile().delete();
		}
	}

	@Test
	public void providerDispatchRunsFrontAndExt8583Services() throws Exception {
		ApplicationDispatch prov = EsbTestServer.component("ProvDispatch");
		assertEquals("hello", prov.dispatch("PROVSYS", request("FRONT")).getField("MSG").strValue());
		assertTrue(EsbTestPeer.lastRequest, EsbTestPeer.lastRequest.contains(">SmartESB<"));
		assertEquals("0000", retCode(prov.dispatch("PROVSYS", request("EXT"))));
		assertTrue(EsbTestPeer.lastRequest, EsbTestPeer.lastRequest.contains("\"single\""));
	}

	@Test
	public void providerDispatchRunsSmsServiceAgainstGateway() throws Exception {
		ApplicationDispatch prov = EsbTestServer.component("ProvDispatch");
		CompositeData sms = request("SMS");
		sms.getStruct("SYS_HEAD").getField("SERVICE_SCENE").setValue("02");
		String[] fields = { "APP_ID", "9", "CLIENT_TYPE", "1", "SEND_MODE", "0", "MESSAGE", "hi", "SEND_TYPE", "1",
				"GLOBAL_TYPE", "0", "OBJECT_MOBILE", "13800000000" };
		for (int i = 0; i < fields.length; i += 2) {
			sms.addField(fields[i], DataTools.getStringField(fields[i + 1]));
		}
		// gateway down: the service's error reply
		assertEquals("E999", retCode(prov.dispatch("PROVSYS", sms)));
		List<String> got = new ArrayList<String>();
		EsbTestPeer gateway = EsbTestPeer.smsGateway(got);
		try {
			CompositeData out = prov.dispatch("PROVSYS", sms);
			assertTrue(got.toString(), got.size() == 2 && got.get(1).endsWith("hi"));
			assertEquals("0000", retCode(out));
		} finally {
			gateway.close();
		}
	}

	@Test
	public void proxyDispatchRunsTheEchoService() throws Exception {
		ApplicationDispatch proxy = EsbTestServer.component("ProxyDispatch");
		CompositeData out = proxy.dispatch("Proxy", request("HELLO"));
		assertEquals("bob", out.getField("NAME").strValue());
	}

	@Test
	public void errorRepliesCarryTheirCodes() throws Exception {
		ApplicationDispatch prov = EsbTestServer.component("ProvDispatch");
		ApplicationDispatch proxy = EsbTestServer.component("ProxyDispatch");
		// no identification: the provider dispatcher wraps it as E801, the proxy dispatcher as E003
		assertEquals("E801", retCode(prov.dispatch("PROVSYS", request("OTHER"))));
		assertEquals("E003", retCode(proxy.dispatch("Proxy", request("OTHER"))));
		assertEquals("E001", retCode(proxy.dispatch("Proxy", null)));
	}
}
