package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestServer.adapter;
import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.errorCode;
import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.freePort;
import static com.renribex.bobjesb.EsbTestServer.journalRecord;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.request;
import static com.renribex.bobjesb.EsbTestServer.requestXml;
import static com.renribex.bobjesb.EsbTestServer.s;
import static com.renribex.bobjesb.EsbTestServer.send;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.adapter.Adapter;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.GlobalConfig;
import com.renribex.bobjesb.util.MBSDTCPAdapterConfig;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adapters speaking the bus's standard XML with the MBSD 10-byte framing, routed by service
 * code through the shared MBSDTCPAdapterConfig table: ESBTCPAdapter and BOBESBTCPAdapter from the
 * channels ADPESBTCP and ADPBOBESBTCP to the bus's TCP entry BUSTCP, ESBAutoRouteTCPAdapter to the
 * MBSD channel (which passes on to the mock back-end); and the file adapter of
 * the MBSD dispatcher (channel ADPFILE) against the file connector.
 */
public class EsbTcpAdaptersTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	/** The bus's journal-number service, reached over its TCP entry BUSTCP. */
	private static final String GOLD = "INBZ1400000400";

	@Test
	public void esbTcpChannelsSendTheRequestToTheBusTcpEntryByServiceCode() throws Exception {
		for (String channel : new String[] { "ADPESBTCP", "ADPBOBESBTCP" }) {
			String name = "bob" + System.nanoTime();
			String res = postChannel(channel, service(field("SERVICE_CODE", GOLD), field("NAME", name)));
			assertTrue(res, res.contains(">0000<") && res.contains(">20260001<"));
			journalRecord("BUSTCP", name);
		}
		// a code with no entry in the shared table: E001
		assertTrue(postChannel("ADPESBTCP", requestXml("NOSUCH01")).contains(">E001<"));
		String res = postChannel("ADPBOBESBTCP", requestXml("NOSUCH01"));
		assertTrue(res, res.contains(">E001<"));
	}

	@Test
	public void tcpEntryDownGivesE704() throws Exception {
		// the adapters merge their entries into the shared table when they are made
		adapter("AdpEsbTcpAdapter");
		adapter("AdpBobEsbTcpAdapter");
		adapter("AdpRouteAdapter");
		MBSDTCPAdapterConfig table = MBSDTCPAdapterConfig.getInstance();
		String[] codes = { GOLD, "HELLO" };
		Object[] ports = new Object[codes.length];
		for (int i = 0; i < codes.length; i++) {
			ports[i] = table.getMBSDTCPAdapterConfigByName(codes[i]).put("PORT", String.valueOf(freePort()));
		}
		try {
			assertTrue(postChannel("ADPESBTCP", requestXml(GOLD)).contains(">E704<"));
			assertTrue(postChannel("ADPBOBESBTCP", requestXml(GOLD)).contains(">E704<"));
			assertEquals("E704", errorCode(adapter("AdpRouteAdapter"), request("HELLO")));
		} finally {
			for (int i = 0; i < codes.length; i++) {
				table.getMBSDTCPAdapterConfigByName(codes[i]).put("PORT", ports[i]);
			}
		}
	}

	/** A request of the MBSD dispatcher naming a file in SYS_HEAD.FILE_PATH. */
	private static String fileRequest(String file) {
		return service(field("SERVICE_CODE", GOLD) + field("MESSAGE_TYPE", "1200") + field("FILE_PATH", file),
				field("NAME", "bob"));
	}

	@Test
	public void fileChannelGetsTheRequestFileAndPutsTheReplyFile() throws Exception {
		String stamp = String.valueOf(System.nanoTime());
		final String in = "in" + stamp + ".txt";
		final String out = "out" + stamp + ".txt";
		final String store = GlobalConfig.getInstance().getGlobalConfig("fileStorePath");
		// the consumer's file on the file connector
		assertEquals("0000", s(send("esb.file.port", b(String.format("+P%03d%s%010d%s", in.length(), in, 7, "content")))));
		// in place of the bus's TCP entry, a back end (MBSD framing) reads the file got into the store
		// and answers with a file of its own
		System.setProperty("adpfile.backend.port", String.valueOf(freePort()));
		EsbTestPeer backend = new EsbTestPeer("adpfile.backend.port", new EsbTestPeer.Handler() {
			public void handle(Socket socket) throws Exception {
				EsbTestPeer.readService(socket.getInputStream());
				byte[] got = Files.readAllBytes(new File(store, in).toPath());
				Files.write(new File(store, out).toPath(), b("reply to " + s(got)));
				byte[] reply = b(EsbTestPeer.OK.replace("<struct><data name=\"RET_STATUS\">",
						"<struct>" + field("FILE_PATH", out) + "<data name=\"RET_STATUS\">"));
				socket.getOutputStream().write(cat(b(String.format("%010d", reply.length)), reply));
			}
		});
		adapter("AdpEsbTcpAdapter");
		adapter("AdpBobEsbTcpAdapter");
		HashMap entry = MBSDTCPAdapterConfig.getInstance().getMBSDTCPAdapterConfigByName(GOLD);
		Object port = entry.put("PORT", System.getProperty("adpfile.backend.port"));
		try {
			String res = postChannel("ADPFILE", fileRequest(in));
			assertTrue(res, res.contains(">0000<") && res.contains(">1210<"));
			assertEquals("reply to content", s(Files.readAllBytes(new File("src/main/esbroot/files/" + out).toPath())));
		} finally {
			entry.put("PORT", port);
			backend.close();
			for (String dir : new String[] { store, "src/main/esbroot/files/" }) {
				new File(dir, in).delete();
				new File(dir, out).delete();
			}
		}
	}

	@Test
	public void fileMissingOnTheConnectorIsE703AndConnectorDownIsE704() throws Exception {
		String missing = "missing" + System.nanoTime() + ".txt";
		assertTrue(postChannel("ADPFILE", fileRequest(missing)).contains(">E703<"));
		Adapter adapter = adapter("AdpFileAdapter");
		Object port = adapter.getConfig().getAttributes().put("commport", String.valueOf(freePort()));
		adapter.setConfig(adapter.getConfig());
		try {
			assertTrue(postChannel("ADPFILE", fileRequest(missing)).contains(">E704<"));
		} finally {
			adapter.getConfig().getAttributes().put("commport", port);
			adapter.setConfig(adapter.getConfig());
			new File(GlobalConfig.getInstance().getGlobalConfig("fileStorePath"), missing).delete();
		}
	}
}
