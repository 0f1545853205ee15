/*
 * Calls CommJournalManagerTools against the sample bus services after start has set up the state a
 * transaction would leave on this thread. It also checks that each call answers an empty string
 * while ESBLauncher.started is 0.
 */
package com.renribex.bobjesb.util;

import static org.junit.Assert.assertEquals;

import com.dc.esb.launcher.ESBLauncher;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The journal-number and business-date calls through ESB_StandAdapter, the bus and the business
 * services INBZ1200002800/2900 of the sample configuration, as a transaction on this thread
 * makes them.
 */
public class CommJournalManagerToolsTest {

	@BeforeClass
	public static void start() throws Exception {
		// Sets up everything the tools need before any test calls them: thread-local JMS
		// properties, a journal flow number, and an identify with channel BUSAPP stored in the
		// session manager.
		JMSThreadLocal.set(new Properties());
		JournalLogger.addJournalProp("ESBFlowNo", "TESTFLOW1");
		Identify identify = IdentifyFactory.getInstance();
		identify.setChannel("BUSAPP");
		EsbTestServer.<SessionManager>component("normalSessionManager").putSessionValue("identify", identify);
	}

	@Test
	public void fetchesJournalNumberAndBusinessDateOverTheBus() {
		assertEquals("20260001", CommJournalManagerTools.getBizCommJournal("0101"));
		assertEquals("20261217", CommJournalManagerTools.queryBizDate("0101", "SYS"));
	}

	@Test
	public void answersEmptyUntilTheLauncherHasStarted() {
		int started = ESBLauncher.started;
		// started is a shared static, so it is restored in finally whatever the assertions do.
		ESBLauncher.started = 0;
		try {
			assertEquals("", CommJournalManagerTools.getBizCommJournal("0101"));
			assertEquals("", CommJournalManagerTools.updateBizDate("0101", "SYS"));
		} finally {
			ESBLauncher.started = started;
		}
	}
}
