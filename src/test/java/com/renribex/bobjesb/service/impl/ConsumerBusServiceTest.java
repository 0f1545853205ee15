package com.renribex.bobjesb.service.impl;

import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.has;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.requestXml;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.service.impl.DefaultInvokeService;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Consumer requests whose services go onto the bus: through the HTTP channels BUS1-BUS3 of the
 * sample configuration to the business services on the bus, the provider dispatcher and the mock
 * back-end, and back; with the sample's flow control and the bus legs' journals.
 */
public class ConsumerBusServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestPeer.start();
	}

	@Test
	public void simpleServiceGoesThroughDataInAdapterToBusinessServiceImpl() throws Exception {
		int before = DefaultInvokeService.getRecords().size();
		has(postChannel("BUS1", requestXml("BUSA0001")), ">20260001<", ">0000<");
		assertTrue(DefaultInvokeService.getRecords().size() >= before + 2);
	}

	@Test
	public void standardServiceGoesThroughESBAdapterToBusinessStandardService() throws Exception {
		has(postChannel("BUS2", requestXml("BUSB0001")), ">20260001<", ">0000<");
	}

	@Test
	public void standardServiceGoesThroughBusClientAndListenerToBusinessServiceImpl() throws Exception {
		has(postChannel("BUS3", requestXml("BUSC0001")), ">20260001<", ">0000<");
	}

	@Test
	public void proxyBaseServiceAnswersBus1AndBus2() throws Exception {
		has(postChannel("BUS1", requestXml("BUSQ0001")), ">20260001<", ">0000<");
		has(postChannel("BUS2", requestXml("BUSQ0001")), ">20260001<", ">0000<");
	}

	@Test
	public void appBaseServiceServesTheSendingNodeThroughTheConsumerListener() throws Exception {
		// no SERVICE_CHANNEL: the bus client sends as this node (ESB01), whose rules AppBaseService finds
		has(postChannel("BUS3", requestXml("BUSE0001")), ">20260001<", ">0000<");
		// SERVICE_CHANNEL given: the sender is the consumer channel BUS3, which has no rule
		has(postChannel("BUS3", service(field("SERVICE_CODE", "BUSE0001") + field("SERVICE_CHANNEL", "X"), "")), ">E402<");
	}

	@Test
	public void faultyServiceIsRefusedAndATokenLimitHolds() throws Exception {
		has(postChannel("BUS1", requestXml("BUSF0001")), ">E005<");
		has(postChannel("BUS2", requestXml("BUSF0001")), ">E005<");
		// BUS1 has one token for BUSV0001: a second request while the first waits for its back-end
		EsbTestPeer.hold = new CountDownLatch(1);
		EsbTestPeer.lastRequest = null;
		FutureTask<String> first = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				return postChannel("BUS1", requestXml("BUSV0001"));
			}
		});
		new Thread(first).start();
		try {
			for (int i = 0; i < 100 && EsbTestPeer.lastRequest == null; i++) {
				Thread.sleep(50);
			}
			has(postChannel("BUS1", requestXml("BUSV0001")), ">E004<");
		} finally {
			EsbTestPeer.hold.countDown();
			EsbTestPeer.hold = null;
		}
		has(first.get(), ">0000<");
		has(postChannel("BUS1", requestXml("BUSV0001")), ">0000<");
	}

	@Test
	public void busLegJournalsCarryTheirOwnServiceAndFlowNumber() throws Exception {
		postChannel("BUS1", requestXml("BUSA0001"));
		Set<String> before = busLegFlows();
		postChannel("BUS3", requestXml("BUSG0001"));
		postChannel("BUS3", requestXml("BUSG0001"));
		Set<String> added = new HashSet<String>();
		for (int i = 0; i < 50 && added.size() < 2; i++) {
			Thread.sleep(100);
			added = busLegFlows();
			added.removeAll(before);
		}
		assertEquals(added.toString(), 2, added.size());
	}

	@Test
	public void branchLegJournalCarriesNoEarlierRequestsProperties() throws Exception {
		// BUSV0001's back-end reply header (destIp, destPort) is merged into the serving thread's
		// JMS properties; the next BUSR0001 on that thread must not send them on to the branch leg
		for (int i = 0; i < 20; i++) {
			postChannel("BUS1", requestXml("BUSV0001"));
		}
		String mark = String.valueOf(System.nanoTime());
		for (int i = 0; i < 6; i++) {
			postChannel("BUS1", service(field("SERVICE_CODE", "BUSR0001"), field("TARGET_SERVICE", "BUSG0001") + field("MARK", mark)));
		}
		int found = 0;
		for (int i = 0; i < 50 && found < 6; i++, Thread.sleep(100)) {
			found = 0;
			for (String record : EsbTestServer.journalRecords()) {
				if (record.contains("providerId=BUSBRANCH;") && record.contains(mark)) {
					assertTrue(record, record.contains("destIp=null;"));
					found++;
				}
			}
		}
		assertEquals(6, found);
	}

	/** The flow numbers of the journal records of the BUSG0001 leg (provider ESB01, the sending node). */
	private static Set<String> busLegFlows() throws Exception {
		Set<String> flows = new HashSet<String>();
		File[] files = EsbTestServer.journalDir().listFiles();
		for (int f = 0; files != null && f < files.length; f++) {
			if (files[f].getName().startsWith("BUSG0001_")) {
				Matcher m = Pattern.compile("esbFlowNo=([^;]+);\\s+serviceId=BUSG0001;[^\\n]*providerId=ESB01;")
						.matcher(new String(Files.readAllBytes(files[f].toPath()), "UTF-8"));
				while (m.find()) {
					flows.add(m.group(1));
				}
			}
		}
		return flows;
	}
}
