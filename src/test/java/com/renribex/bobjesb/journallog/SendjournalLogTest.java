package com.renribex.bobjesb.journallog;

import static org.junit.Assert.assertFalse;

import com.renribex.bobjesb.EsbTestServer;

import java.util.Properties;

import org.junit.Test;

/** SendjournalLog builds the journal admin message from the bus client's configuration. */
public class SendjournalLogTest {

	@Test
	public void buildsTheJournalMessageAndReportsNotSent() throws Exception {
		EsbTestServer.start();
		Properties header = new Properties();
		header.setProperty("flowFlag", "1");
		assertFalse(SendjournalLog.sendJournalLog("journal".getBytes("UTF-8"), header));
	}
}
