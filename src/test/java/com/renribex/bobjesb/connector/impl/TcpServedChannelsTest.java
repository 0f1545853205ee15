/*
 * Sends frames to the test server's TCP ports and checks each reply in the request's own wire
 * format. The bank-8583 test builds keyed frames with bj8583, which keys the length head and the
 * body as two blocks. It reads the replies back through unpack8583, which runs the server's
 * "Convert" component under a fixed channel and tranID. The CBOD test packs the request and parses
 * the reply with the CBOD message factory, and the XML test frames the document with a ten-digit
 * length head. The @BeforeClass start has to run first so the ports the sends use are open.
 */
package com.renribex.bobjesb.connector.impl;

import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.s;
import static com.renribex.bobjesb.EsbTestServer.send;
import static com.renribex.bobjesb.connector.impl.TcpChannelsTest.decimalHead;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.bob.front.cbod.msg.CBODMessageFactory;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.EBCDIC_ASCII;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TCP channels whose requests are unpacked, identified, served by the mock back-end and packed
 * back in the channel's own format: bank 8583, CBOD and the executor's own XML branch.
 */
public class TcpServedChannelsTest {

	/**
	 * One keyer both builds the keyed requests and unkeys the reply heads.
	 */
	private static final EncryptionKeyer KEYER = new EncryptionKeyer();

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	/** A keyed single bank-8583 message carrying only PP003 (bitmap bits 1 and 3). */
	static byte[] bj8583(String code, boolean ebcdic) throws Exception {
		byte[] bitmap = new byte[16];
		bitmap[0] = (byte) 0xA0;
		byte[] head = b("00000");
		byte[] field = b(String.format("%-6s", code));
		// The length head counts header, bitmap and PP003 only: 5 + 16 + 6 = 27 gives "+0027", not
		// including the head's own five bytes.
		byte[] len = b(String.format("+%04d", head.length + bitmap.length + field.length));
		// The EBCDIC variant converts only the character parts; the bitmap is binary and stays as
		// built.
		if (ebcdic) {
			head = EBCDIC_ASCII.asciiBytes2EbcdicBytes(head);
			field = EBCDIC_ASCII.asciiBytes2EbcdicBytes(field);
			len = EBCDIC_ASCII.asciiBytes2EbcdicBytes(len);
		}
		// Head and body are keyed as two separate blocks, which is why the test can unkey the
		// first five reply bytes on their own.
		return cat(KEYER.addKeyToByte(len), KEYER.addKeyToByte(cat(head, bitmap, field)));
	}

	static CompositeData unpack8583(byte[] reply) throws Exception {
		Identify id = IdentifyFactory.getInstance();
		id.setChannel("TCPBJ8583");
		id.setTranID("BJ8583TCP");
		return EsbTestServer.<MessageConverter>component("Convert").unpack(reply, id);
	}

	@Test
	public void bank8583FramesAreServedAndAnsweredIn8583OfTheirOwnCode() throws Exception {
		for (boolean ebcdic : new boolean[] { false, true }) {
			byte[] reply = send("esb.tcpbj8583.port", bj8583("HELLO", ebcdic));
			// A copy is unkeyed so the reply passed to unpack8583 keeps its keyed bytes.
			byte[] len = java.util.Arrays.copyOf(reply, 5);
			KEYER.subkey(len, 5);
			// The first head byte shows the reply kept the request's character set: 0x4E is the
			// EBCDIC plus sign.
			assertEquals(ebcdic ? 0x4E : '+', len[0] & 0xff);
			CompositeData res = unpack8583(reply);
			// PP039 carries the result code and PP044 the mock back-end's message, blank-padded,
			// hence the trim.
			assertEquals("0000", res.getField("PP039").strValue());
			assertEquals("hello", res.getField("PP044").strValue().trim());
		}
		// not identified and no destination: E402, still an 8583 reply
		assertEquals("E402", unpack8583(send("esb.tcpbj8583.port", bj8583("OTHER", false))).getField("PP039").strValue());
	}

	@Test
	public void cbodMessageIsServedAndAnsweredAsKeyedCbod() throws Exception {
		HashMap<String, String> sys = new HashMap<String, String>();
		HashMap<String, String> header = new HashMap<String, String>();
		HashMap<String, Object> opt = new HashMap<String, Object>();
		HashMap<String, String> body = new HashMap<String, String>();
		sys.put("TX_CODE", "C001");
		header.put("INM_TX_CODE", "C001");
		body.put("ACCT", "6222");
		// The OUTPUT parse below uses the same GBK, security flag, CCSID 935 and sender, and the
		// assertions on CBOD_CCSID_FLAG and CBOD_SECURITY_FLAG check that the reply carried them
		// back.
		byte[] frame = CBODMessageFactory.createMessage("INPUT", "GBK", true, 935, "ESB001").convertMessage(sys, header, opt, body);
		byte[] reply = send("esb.mbsd.cbodesb.port", frame);
		// The maps are emptied before parsing so each assertion can only see values read from the
		// reply.
		sys.clear();
		header.clear();
		body.clear();
		CBODMessageFactory.createMessage("OUTPUT", "GBK", true, 935, "ESB001").convertMessage(reply, sys, header, opt, body);
		assertEquals("935", sys.get("CBOD_CCSID_FLAG"));
		assertEquals("true", sys.get("CBOD_SECURITY_FLAG"));
		assertEquals("0", header.get("OPM_TX_STATUS"));
		assertEquals("hello", body.get("MSG"));
	}

	@Test
	public void xmlMessageTypeIsUnpackedByTheExecutorAndServed() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><standard><struct name=\"SYS_HEAD\">"
				+ "<field name=\"SERVICE_CODE\" type=\"string\" length=\"5\">HELLO</field></struct></standard>";
		// decimalHead puts a ten-character length head before the XML; the reply is read as one
		// string whose first ten characters are its own head.
		String res = s(send("esb.tcpxml.port", cat(decimalHead(xml, 10), b(xml))));
		// The head must equal the byte length of the rest, not its character count, zero-padded to
		// ten digits.
		assertEquals(String.format("%010d", b(res.substring(10)).length), res.substring(0, 10));
		// The answer is in the executor's XML form, with the mock's MSG as a data element.
		assertTrue(res, res.contains("<data name=\"MSG\"><field type=\"string\" length=\"5\" scale=\"0\">hello</field>"));
	}
}
