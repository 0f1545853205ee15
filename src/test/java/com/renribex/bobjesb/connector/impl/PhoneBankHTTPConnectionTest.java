package com.renribex.bobjesb.connector.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The sample phone-bank channel PHONE: form parameters become one XML document, passed through
 * DemoDispatch to the mock back-end; the journal file records the request as the dispatcher got it.
 */
public class PhoneBankHTTPConnectionTest {

	@Test
	public void formParametersBecomeXmlAndAreAnswered() throws Exception {
		String acct = "A" + System.nanoTime();
		Object[] res = EsbTestServer.post("/PHONE/action.do", "ACCT=" + acct + "&NOTE=a%3Cb&1bad=x&EMPTY=");
		assertEquals(200, res[0]);
		assertEquals(EsbTestServer.mockReply(), res[1]);
		File dir = EsbTestServer.journalDir();
		String found = null;
		for (int i = 0; i < 50 && found == null; i++) {
			Thread.sleep(100);
			for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
				String text = new String(Files.readAllBytes(f.toPath()), "GBK");
				if (text.contains(acct)) {
					found = text;
				}
			}
		}
		assertTrue("journal with " + acct, found != null);
		assertTrue(found, found.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>")
				&& found.contains("<ACCT>" + acct + "</ACCT>") && found.contains("<NOTE>a&lt;b</NOTE>"));
		assertTrue(found, !found.contains("1bad") && !found.contains("EMPTY"));
	}
}
