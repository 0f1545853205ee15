package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.CompositeData;
import com.dc.esb.adapter.data.DataInAdapterImpl;
import com.dc.esb.nm.NormalizedMessage;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.exception.ExEsbException;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MBSDAdapter behind the branch business service (BUSR0001, BranchDispatch, BusMBSDService):
 * a code with a TCP entry goes to BOBESBTCPAdapter and the MBSD TCP channel, any other to
 * BOBESBAdapter and the bus.
 */
public class MBSDAdapterTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	private static CompositeData branch(String code) {
		NormalizedMessage nm = new NormalizedMessage();
		nm.getHeader().setToID("BUSR0001");
		nm.getHeader().setParameters(new Properties());
		nm.getBody().setContent(0, request(code));
		return (CompositeData) DataInAdapterImpl.getInstance().execute(nm).getBody().getContent(0);
	}

	@Test
	public void routesTcpCodesToTheTcpSideAndOthersToTheBus() {
		assertEquals("hello", branch("BUST0001").getField("MSG").strValue());
		assertEquals("20260001", branch("BUSA0001").getField("ORGAN_SEQ_NO").strValue());
	}

	@Test
	public void requestWithoutServiceCodeIsRefused() throws Exception {
		CompositeData data = new CompositeData();
		data.addStruct("SYS_HEAD", new CompositeData());
		try {
			EsbTestServer.adapter("BusMBSDAdapter").doComm(data);
			throw new AssertionError("no exception");
		} catch (ExEsbException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("E703"));
		}
	}
}
