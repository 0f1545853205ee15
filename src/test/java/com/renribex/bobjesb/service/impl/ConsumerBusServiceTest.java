package com.renribex.bobjesb.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.flowcontrol.impl.client.ClientDispatch;
import com.dc.esb.service.impl.DefaultInvokeService;
import com.renribex.bobjesb.EsbTestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Consumer requests whose services go onto the bus: through the HTTP channels BUS1-BUS3 of the
 * sample configuration to the business services on the bus, the provider dispatcher and the mock
 * back-end, and back.
 */
public class ConsumerBusServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	static String request(String serviceCode, String channel) {
		return "<service><sys-header><data name=\"SYS_HEAD\"><struct><data name=\"SERVICE_CODE\">"
				+ "<field type=\"string\" length=\"8\">" + serviceCode + "</field></data>"
				+ (channel == null ? "" : "<data name=\"SERVICE_CHANNEL\"><field type=\"string\" length=\"7\">"
						+ channel + "</field></data>")
				+ "</struct></data></sys-header><body><data name=\"NAME\"><field type=\"string\" length=\"3\">bob</field>"
				+ "</data></body></service>";
	}

	private static String post(String channel, String body) throws Exception {
		Object[] res = EsbTestServer.post("/" + channel + "/action.do", body);
		assertEquals(200, res[0]);
		return (String) res[1];
	}

	@Test
	public void simpleServiceGoesThroughDataInAdapterToBusinessServiceImpl() throws Exception {
		int before = DefaultInvokeService.getRecords().size();
		String xml = post("BUS1", request("BUSA0001", null));
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
		assertTrue(DefaultInvokeService.getRecords().size() >= before + 2);
	}

	@Test
	public void standardServiceGoesThroughESBAdapterToBusinessStandardService() throws Exception {
		String xml = post("BUS2", request("BUSB0001", null));
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
	}

	@Test
	public void standardServiceGoesThroughBusClientAndListenerToBusinessServiceImpl() throws Exception {
		String xml = post("BUS3", request("BUSC0001", null));
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
	}

	@Test
	public void faultyOrUnknownServiceIsRefusedAndTokensAreGivenBack() throws Exception {
		System.setProperty("esb.faultservice", "true");
		System.setProperty("esb.token", "true");
		try {
			assertTrue(post("BUS1", request("BUSF0001", null)).contains(">E005<"));
			assertTrue(post("BUS2", request("BUSF0001", null)).contains(">E005<"));
			assertTrue(post("BUS1", request("BUSZ0001", null)).contains(">E006<"));
			// one token for BUS1/BUSA0001: the second call only passes when the first gave it back
			assertTrue(post("BUS1", request("BUSA0001", null)).contains(">20260001<"));
			assertTrue(post("BUS1", request("BUSA0001", null)).contains(">20260001<"));
			// the token held elsewhere: refused with E004
			String held = ClientDispatch.getInstance().getTokenProps("BUS1", "BUSA0001").getProperty("TOKENID");
			assertTrue(post("BUS1", request("BUSA0001", null)).contains(">E004<"));
			ClientDispatch.getInstance().restoreTokenID("BUS1", "BUSA0001", held);
		} finally {
			System.clearProperty("esb.faultservice");
			System.clearProperty("esb.token");
		}
	}
}
