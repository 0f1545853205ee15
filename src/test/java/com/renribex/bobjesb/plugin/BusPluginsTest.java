package com.renribex.bobjesb.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.container.ServiceContainer;
import com.renribex.bobjesb.EsbTestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample channel BUS4: GoldAfterUnpackPlugin fetches a journal number from the bus service
 * INBZ1400000400 (esb_adapter, the bus's TCP entry BUSTCP), and UpdateBizDateAfterServicePlugin
 * renews the business date through INBZ1200002900 when the reply code is listed.
 */
public class BusPluginsTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	@Test(timeout = 60000)
	public void goldAndBusinessDatePluginsCallTheirBusServices() throws Exception {
		ServiceContainer bus = ServiceContainer.getInstance();
		int gold = bus.getCalls("INBZ1400000400");
		int date = bus.getCalls("INBZ1200002900");
		String request = "<service><sys-header><data name=\"SYS_HEAD\"><struct>"
				+ "<data name=\"SERVICE_CODE\"><field type=\"string\" length=\"8\">BUSB0001</field></data>"
				+ "<data name=\"SERVICE_SCENE\"><field type=\"string\" length=\"2\">01</field></data>"
				+ "</struct></data></sys-header><app-header><data name=\"APP_HEAD\"><struct>"
				+ "<data name=\"BRANCH_ID\"><field type=\"string\" length=\"4\">9999</field></data>"
				+ "</struct></data></app-header><body>"
				+ "<data name=\"BIZ_BRANCHID\"><field type=\"string\" length=\"4\">0101</field></data>"
				+ "<data name=\"BIZ_USERID\"><field type=\"string\" length=\"4\">U001</field></data></body></service>";
		String res = EsbTestServer.postChannel("BUS4", request);
		assertTrue(res, res.contains(">0000<"));
		assertEquals(gold + 1, bus.getCalls("INBZ1400000400"));
		assertEquals(date + 1, bus.getCalls("INBZ1200002900"));
	}
}
