package com.renribex.bobjesb.dispatch.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.bridge.BridgeManager;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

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
		File jar = new File(System.getProperty("EAI_HOME"), "../upload/HELLO_AppBaseService.jar");
		jar.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("META-INF/sca-deployables/AppBaseService.composite"));
		out.write(("<composite><property name=\"dispatcher\">ProvDispatch</property>"
				+ "<property name=\"servicesystem\">PROVSYS</property></composite>").getBytes("UTF-8"));
		out.close();
		try {
			byte[] reply = (byte[]) new BridgeManager().dispatch(
					ConsumerDispatchersTest.request("HELLO", "01", ConsumerDispatchersTest.NAME).getBytes("UTF-8"), "HELLO");
			CompositeData data = DataTools.unPack(reply);
			assertEquals("0000", retCode(data));
			assertEquals("hello", data.getField("MSG").strValue());
			assertTrue(EsbTestPeer.lastRequest, EsbTestPeer.lastRequest.contains(">bob<"));
		} finally {
			jar.delete();
		}
	}

	@Test
	public void providerDispatchRunsFrontAndExt8583Services() throws Exception {
		ApplicationDispatch prov = (ApplicationDispatch) ComponentManagerGetter.getManager().getComponent("ProvDispatch");
		assertEquals("hello", prov.dispatch("PROVSYS", request("FRONT")).getField("MSG").strValue());
		assertTrue(EsbTestPeer.lastRequest, EsbTestPeer.lastRequest.contains(">SmartESB<"));
		assertEquals("0000", retCode(prov.dispatch("PROVSYS", request("EXT"))));
		assertTrue(EsbTestPeer.lastRequest, EsbTestPeer.lastRequest.contains("\"single\""));
	}

	@Test
	public void providerDispatchRunsSmsServiceAgainstGateway() throws Exception {
		ApplicationDispatch prov = (ApplicationDispatch) ComponentManagerGetter.getManager().getComponent("ProvDispatch");
		CompositeData sms = request("SMS");
		sms.getStruct("SYS_HEAD").getField("SERVICE_SCENE").setValue("02");
		String[] fields = { "APP_ID", "9", "CLIENT_TYPE", "1", "SEND_MODE", "0", "MESSAGE", "hi", "SEND_TYPE", "1",
				"GLOBAL_TYPE", "0", "OBJECT_MOBILE", "13800000000" };
		for (int i = 0; i < fields.length; i += 2) {
			sms.addField(fields[i], DataTools.getStringField(fields[i + 1]));
		}
		// gateway down: the service's error reply
		assertEquals("E999", retCode(prov.dispatch("PROVSYS", sms)));
		final ServerSocket gateway = new ServerSocket(Integer.parseInt(System.getProperty("esb.adp.sms.port")), 5,
				InetAddress.getLoopbackAddress());
		final List<String> got = new ArrayList<String>();
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = gateway.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					got.add(in.readUTF() + in.readUTF() + in.readUTF() + in.readInt());
					out.writeInt(0);
					got.add(in.readUTF() + in.readInt() + in.readUTF() + in.readInt() + in.readUTF() + in.readInt()
							+ in.readUTF() + in.readUTF());
					out.writeInt(0);
					s.close();
				} catch (Exception e) {
					got.add(e.toString());
				}
			}
		};
		t.start();
		try {
			CompositeData out = prov.dispatch("PROVSYS", sms);
			t.join(5000);
			assertTrue(got.toString(), got.size() == 2 && got.get(1).endsWith("hi"));
			assertEquals("0000", retCode(out));
		} finally {
			gateway.close();
		}
	}

	@Test
	public void proxyDispatchRunsTheEchoService() throws Exception {
		ApplicationDispatch proxy = (ApplicationDispatch) ComponentManagerGetter.getManager().getComponent("ProxyDispatch");
		CompositeData out = proxy.dispatch("Proxy", request("HELLO"));
		assertEquals("bob", out.getField("NAME").strValue());
	}

	@Test
	public void errorRepliesCarryTheirCodes() throws Exception {
		ApplicationDispatch prov = (ApplicationDispatch) ComponentManagerGetter.getManager().getComponent("ProvDispatch");
		ApplicationDispatch proxy = (ApplicationDispatch) ComponentManagerGetter.getManager().getComponent("ProxyDispatch");
		// no identification: the provider dispatcher wraps it as E801, the proxy dispatcher as E003
		assertEquals("E801", retCode(prov.dispatch("PROVSYS", request("OTHER"))));
		assertEquals("E003", retCode(proxy.dispatch("Proxy", request("OTHER"))));
		assertEquals("E001", retCode(proxy.dispatch("Proxy", null)));
	}
}
