package com.renribex.bobjesb.connector.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The sample phone-bank channel PHONE: form parameters become one XML document, unpacked,
 * identified by TRAN_CODE, served and answered by PhoneBankXMLPackageConverter; the journal file
 * records the request as the dispatcher got it.
 */
public class PhoneBankHTTPConnectionTest {

	@Test
	public void formParametersBecomeXmlAndAreAnswered() throws Exception {
		String acct = "A" + System.nanoTime();
		Object[] res = EsbTestServer.post("/PHONE/action.do", "TRAN_CODE=P001&ACCT=" + acct + "&NOTE=a%3Cb&1bad=x&EMPTY=");
		assertEquals(200, res[0]);
		assertTrue((String) res[1], ((String) res[1]).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><SYS_HEAD><RET>"
				+ "<RET_CODE>0000</RET_CODE>") && ((String) res[1]).endsWith("<MSG>hello</MSG></root>"));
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
		// without TRAN_CODE not identified: E402 in the same XML
		res = EsbTestServer.post("/PHONE/action.do", "ACCT=" + acct);
		assertTrue((String) res[1], ((String) res[1]).contains("<RET_CODE>E402</RET_CODE>"));
	}
}
