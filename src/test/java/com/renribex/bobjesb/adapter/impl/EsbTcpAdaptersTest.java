package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestServer.adapter;
import static com.renribex.bobjesb.EsbTestServer.errorCode;
import static com.renribex.bobjesb.EsbTestServer.freePort;
import static com.renribex.bobjesb.EsbTestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.GlobalConfig;
import com.renribex.bobjesb.util.MBSDTCPAdapterConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adapters speaking the bus's standard XML with the MBSD 10-byte framing, routed by service
 * code through the shared MBSDTCPAdapterConfig table to the MBSD channel (which passes on to the
 * mock back-end), and the file adapter against the file connector.
 */
public class EsbTcpAdaptersTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	private static String xml(Object cd) throws Exception {
		return new String(DataTools.pack((CompositeData) cd), "UTF-8");
	}

	@Test
	public void esbAdaptersReachTheMbsdChannelByServiceCode() throws Exception {
		Adapter esb = adapter("AdpEsbTcpAdapter");
		Adapter bob = adapter("AdpBobEsbTcpAdapter");
		String res = xml(esb.doComm(request("HELLO")));
		assertTrue(res, res.contains("RET_STATUS") && res.contains("hello"));
		res = xml(bob.doComm(request("HELLO")));
		assertTrue(res, res.contains("RET_STATUS") && res.contains("hello"));
		// a code with no entry in the shared table
		assertEquals("E001", errorCode(esb, request("NOSUCH")));
	}

	@Test
	public void peerDownGivesE704AndBobEsbAnswersOtherFailuresAsTimeout() throws Exception {
		Adapter esb = adapter("AdpEsbTcpAdapter");
		Adapter route = adapter("AdpRouteAdapter");
		Adapter bob = adapter("AdpBobEsbTcpAdapter");
		HashMap entry = MBSDTCPAdapterConfig.getInstance().getMBSDTCPAdapterConfigByName("HELLO");
		Object port = entry.get("PORT");
		entry.put("PORT", String.valueOf(freePort()));
		try {
			assertEquals("E704", errorCode(esb, request("HELLO")));
			assertEquals("E704", errorCode(route, request("HELLO")));
			assertEquals("E704", errorCode(bob, request("HELLO")));
		} finally {
			entry.put("PORT", port);
		}
		// no entry for the code: BOBESBTCPAdapter answers its "back-end timed out" reply
		String res = xml(bob.doComm(request("NOSUCH")));
		assertTrue(res, res.contains(">0000<") && res.contains(">S<"));
	}

	@Test
	public void fileAdapterPutsAndGetsThroughTheFileConnector() throws Exception {
		File local = new File(GlobalConfig.getInstance().getGlobalConfig("fileStorePath"), "adp_file.txt");
		File remote = new File("src/main/esbroot/files/adp_file.txt");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "file content".getBytes("UTF-8"));
		Adapter adapter = adapter("AdpFileAdapter");
		Properties put = new Properties();
		put.setProperty("filename", "adp_file.txt");
		put.setProperty("optype", "PUT");
		try {
			assertEquals(put, adapter.doComm(put));
			assertEquals("file content", new String(Files.readAllBytes(remote.toPath()), "UTF-8"));
			local.delete();
			Properties get = new Properties();
			get.setProperty("filename", "adp_file.txt");
			get.setProperty("optype", "GET");
			adapter.doComm(get);
			assertEquals("file content", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
			// a file the connector does not have: its error answer gives E703
			get.setProperty("filename", "adp_missing.txt");
			assertEquals("E703", errorCode(adapter, get));
		} finally {
			local.delete();
			remote.delete();
			new File(local.getParentFile(), "adp_missing.txt").delete();
			local.getParentFile().delete();
		}
	}
}
