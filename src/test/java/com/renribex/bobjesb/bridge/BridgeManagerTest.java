/*
 * Calls BridgeManager.dispatch directly, after EsbTestServer.start, with a UTF-8 request whose
 * SERVICE_CODE is BUSB0001 and a separate service code argument. A valid code gets the business
 * reply, and each bad code gets an EEEE reply instead of an exception.
 */
package com.renribex.bobjesb.bridge;

import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BridgeManager.dispatch, as the IN container calls it, after OutBridgeServlet has started: the
 * dispatcher and service system come from the composite of the sample's shipped
 * src/main/esbroot/upload/BUSB0001_AppBaseService.jar.
 */
public class BridgeManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	private static String request(String code) {
		return service(field("SERVICE_CODE", code), "");
	}

	@Test
	public void dispatchesThroughTheDispatcherOfTheShippedComposite() throws Exception {
		byte[] res = (byte[]) new BridgeManager().dispatch(request("BUSB0001").getBytes("UTF-8"), "BUSB0001");
		String xml = new String(res, "UTF-8");
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
	}

	@Test
	public void serviceCodeOutsideUploadOrWithoutJarGetsTheErrorReply() throws Exception {
		for (String code : new String[] { "../BUSB0001", "BUSX0001" }) {
			// The request body stays BUSB0001 in both rounds, so the EEEE comes only from the
			// second argument: a path leaving the upload folder, or a code without a jar.
			byte[] res = (byte[]) new BridgeManager().dispatch(request("BUSB0001").getBytes("UTF-8"), code);
			assertTrue(code, new String(res, "UTF-8").contains(">EEEE<"));
		}
	}
}
