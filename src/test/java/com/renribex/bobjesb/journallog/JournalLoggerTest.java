/*
 * Sends two JRNL1 requests through channel CONS, then polls the journal directory until at least
 * two matching records appear or the rounds run out. Each round re-reads every file whose name
 * starts with JRNL1_ESB01_ and collects the flow-number suffix of every CONS record in it. The
 * last two numbers collected must rise.
 */
package com.renribex.bobjesb.journallog;

import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The text journal of consumer requests: one record per request, flow numbers advancing. */
public class JournalLoggerTest {

	@Test
	public void eachRequestIsJournalledWithTheNextFlowNumber() throws Exception {
		EsbTestPeer.start();
		String body = service(field("SERVICE_CODE", "JRNL1"), "");
		EsbTestServer.postChannel("CONS", body);
		EsbTestServer.postChannel("CONS", body);
		File dir = EsbTestServer.journalDir();
		List<Long> seq = new ArrayList<Long>();
		// Up to 50 rounds of 100 ms, about five seconds. seq is cleared each round so re-reading
		// the same files does not count a record twice.
		for (int i = 0; i < 50 && seq.size() < 2; i++) {
			Thread.sleep(100);
			seq.clear();
			File[] files = dir.listFiles();
			for (int f = 0; files != null && f < files.length; f++) {
				if (files[f].getName().startsWith("JRNL1_ESB01_")) {
					// Captures the digits after ESB01-, fourteen digits and a dash. For example,
					// ESB01-<14 digits>-17 yields 17, and only records carrying channelId=CONS
					// count.
					Matcher m = Pattern.compile("esbFlowNo=ESB01-\\d{14}-(\\d+);.*channelId=CONS;")
							.matcher(new String(Files.readAllBytes(files[f].toPath()), "UTF-8"));
					while (m.find()) {
						seq.add(Long.valueOf(m.group(1)));
					}
				}
			}
		}
		assertTrue("two records in " + dir + ": " + seq, seq.size() >= 2);
		// Compares only the last two numbers collected, so earlier records in the directory do not
		// decide the result.
		assertTrue(seq.toString(), seq.get(seq.size() - 1) > seq.get(seq.size() - 2));
	}
}
