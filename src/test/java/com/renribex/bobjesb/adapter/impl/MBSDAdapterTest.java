package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.ServiceContainer;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.exception.ExEsbException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MBSDAdapter behind the branch business service: a BUS1 request for BUSR0001 goes to
 * BranchDispatch, whose head mapping makes its TARGET_SERVICE the service code; BusMBSDService's
 * MBSDAdapter sends a code with a TCP entry (BUST0001) through BusTcpAdapter to the bus's TCP
 * entry BUSTCP, any other (BUSA0001) through the bus client.
 */
public class MBSDAdapterTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	private static String branch(String target) throws Exception {
		return postChannel("BUS1", service(field("SERVICE_CODE", "BUSR0001"), target == null ? "" : field("TARGET_SERVICE", target)));
	}

	@Test
	public void routesTcpCodesToTheTcpSideAndOthersToTheBus() throws Exception {
		ServiceContainer bus = ServiceContainer.getInstance();
		int tcp = bus.getCalls("BUST0001");
		int jms = bus.getCalls("BUSA0001");
		String xml = branch("BUST0001");
		assertTrue(xml, xml.contains(">0000<") && xml.contains(">20260001<"));
		assertEquals(tcp + 1, bus.getCalls("BUST0001"));
		xml = branch("BUSA0001");
		assertTrue(xml, xml.contains(">0000<") && xml.contains(">20260001<"));
		assertEquals(jms + 1, bus.getCalls("BUSA0001"));
		// no target: BusBranchService's route rule finds no service on the bus, and its adapter fails
		assertTrue(branch(null).contains(">E703<"));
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
