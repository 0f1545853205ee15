package com.renribex.bobjesb.service.impl;

import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.requestXml;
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

	@Test
	public void simpleServiceGoesThroughDataInAdapterToBusinessServiceImpl() throws Exception {
		int before = DefaultInvokeService.getRecords().size();
		String xml = postChannel("BUS1", requestXml("BUSA0001"));
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
		assertTrue(DefaultInvokeService.getRecords().size() >= before + 2);
	}

	@Test
	public void standardServiceGoesThroughESBAdapterToBusinessStandardService() throws Exception {
		String xml = postChannel("BUS2", requestXml("BUSB0001"));
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
	}

	@Test
	public void standardServiceGoesThroughBusClientAndListenerToBusinessServiceImpl() throws Exception {
		String xml = postChannel("BUS3", requestXml("BUSC0001"));
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
	}

	@Test
	public void faultyOrUnknownServiceIsRefusedAndTokensAreGivenBack() throws Exception {
		System.setProperty("esb.faultservice", "true");
		System.setProperty("esb.token", "true");
		try {
			assertTrue(postChannel("BUS1", requestXml("BUSF0001")).contains(">E005<"));
			assertTrue(postChannel("BUS2", requestXml("BUSF0001")).contains(">E005<"));
			assertTrue(postChannel("BUS1", requestXml("BUSZ0001")).contains(">E006<"));
			// one token for BUS1/BUSA0001: the second call only passes when the first gave it back
			assertTrue(postChannel("BUS1", requestXml("BUSA0001")).contains(">20260001<"));
			assertTrue(postChannel("BUS1", requestXml("BUSA0001")).contains(">20260001<"));
			// the token held elsewhere: refused with E004
			String held = ClientDispatch.getInstance().getTokenProps("BUS1", "BUSA0001").getProperty("TOKENID");
			assertTrue(postChannel("BUS1", requestXml("BUSA0001")).contains(">E004<"));
			ClientDispatch.getInstance().restoreTokenID("BUS1", "BUSA0001", held);
		} finally {
			System.clearProperty("esb.faultservice");
			System.clearProperty("esb.token");
		}
	}
}
