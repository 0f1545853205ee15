package com.renribex.bobjesb.conv.packconv;

import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A converter of the delimited and XML families end to end through an HTTP channel of the running web
 * application: unpack, identification on the unpacked data, Demo2Service through the adapter
 * to the mock back-end, and the answer packed back to the channel's format.
 */
public class ConverterChannelsTest {

	@Test
	public void delimitedChannel() throws Exception {
		String answer = new String(postChannel("SPLITHTTP", "R00900016|HELLO|0000|6222|x|".getBytes()), "GBK");
		assertEquals("R00900010||||hello|", answer);
	}

	@Test
	public void xmlChannel() throws Exception {
		String answer = new String(postChannel("XMLHTTP", "<?xml version=\"1.0\" encoding=\"GBK\"?><ROOT><TRAN_CODE>HELLO</TRAN_CODE></ROOT>"
				.getBytes("GBK")), "GBK");
		assertTrue(answer, answer.endsWith("<ROOT><MSG>hello</MSG></ROOT>"));
	}
}
