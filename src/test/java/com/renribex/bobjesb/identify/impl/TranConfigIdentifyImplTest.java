/*
 * Calls the bus's configured identifier directly, without a channel, with either raw bytes or
 * unpacked CompositeData. It checks the transaction, service and mapping ids that come back, or
 * null when no rule matches. The identifier is fetched once from the running server. data builds a
 * request with a SERVICE_CODE head and the given body. items builds an ITEMS array of KIND structs
 * in the order given.
 */
package com.renribex.bobjesb.identify.impl;

import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;

import org.junit.BeforeClass;
import org.junit.Test;

/** The identification rules of the sample configuration, run by the running identifier. */
public class TranConfigIdentifyImplTest {

	private static TranConnoisseur identifier;

	@BeforeClass
	public static void start() throws Exception {
		// Looks the identifier up by its component name, tranIdentify, in the running application.
		identifier = EsbTestServer.component("tranIdentify");
	}

	static CompositeData data(String code, String items) throws Exception {
		// Packs to UTF-8 text and unpacks it through DataTools, so the identifier gets the
		// structure that the bus itself would hold.
		return DataTools.unPack(service(field("SERVICE_CODE", code), items).getBytes("UTF-8"));
	}

	static String items(String... kinds) {
		StringBuilder sb = new StringBuilder("<data name=\"ITEMS\"><array>");
		for (String k : kinds) {
			sb.append("<struct>" + field("KIND", k) + "</struct>");
		}
		return sb.append("</array></data>").toString();
	}

	@Test
	public void byteRuleComparesTheConfiguredSlice() throws Exception {
		Identify id = identifier.identify("CONS", "<service>...</service>".getBytes("UTF-8"));
		assertEquals("CONS_HELLO", id.getTranID());
		assertEquals("ConsPierceService", id.getServiceID());
		assertEquals("M_CONS", id.getMappingID());
		// Changing one byte of the slice, or sending fewer bytes than the slice covers, gives null
		// rather than an error.
		assertNull(identifier.identify("CONS", "<servicf>".getBytes("UTF-8")));
		assertNull(identifier.identify("CONS", "<se".getBytes("UTF-8")));
	}

	@Test
	public void dataRuleNeedsEveryConditionOnItsPath() throws Exception {
		assertEquals("FRONT_HELLO", identifier.identify("FRONT", data("HELLO", "")).getTranID());
		// A then B matches FRONT_LIST while B then A does not, so the conditions are tied to
		// positions in the array.
		assertEquals("FRONT_LIST", identifier.identify("FRONT", data("LIST", items("A", "B"))).getTranID());
		assertNull(identifier.identify("FRONT", data("LIST", items("B", "A"))));
		assertNull(identifier.identify("FRONT", data("OTHER", "")));
		// A channel with no rules configured yields null.
		assertNull(identifier.identify("NORULES", data("HELLO", "")));
	}
}
