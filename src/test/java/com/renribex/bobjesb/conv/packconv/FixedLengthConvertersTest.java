package com.renribex.bobjesb.conv.packconv;

import static com.renribex.bobjesb.conv.packconv.ConvertSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.JMSThreadLocal;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * The fixed-length and delimited front-end converters, each through "Convert" with the layout
 * of its sample rule (channel CONV, tranID = converter).
 */
public class FixedLengthConvertersTest {

	private static final String S = "\u0001";

	private static String text(byte[] b) throws Exception {
		return new String(b, "GBK");
	}

	@Test
	public void fixGrid() throws Exception {
		CompositeData d = unpack("FIX", ("R00900030" + "3" + S + "2" + S + "ACCT" + S + "AMT" + S + "CNT" + S + "A1" + S
				+ "1.5" + S + "3" + S + "A2" + S + "2.25" + S + "4").getBytes());
		assertEquals("A2", v(d, "BODY.details.1.ACCT"));
		assertEquals("2.25", v(d, "BODY.details.1.AMT"));
		assertEquals("3", v(d, "BODY.details.0.CNT"));
		String body = "3" + S + "2" + S + "ACCT" + S + "AMT" + S + "CNT" + S + "A1" + S + "1.5" + S + "3" + S + "A2" + S
				+ "2.25" + S + "4" + S;
		assertEquals("R009" + String.format("%05d", body.length()) + body, text(pack("FIX", d)));
	}

	@Test
	public void splitAndSplitAS400() throws Exception {
		CompositeData d = unpack("SPLIT", "R00900040|T001|0000|ok|2|A1|1.5|A2|2.5|".getBytes());
		assertEquals("ok", v(d, "RET_MSG"));
		assertEquals("2.5", v(d, "DETAILS.1.AMT"));
		d = cd("TRAN_CODE", "T001", "ROWS", "1", "DETAILS", array(cd("ACCT", "A1", "AMT", 1.5)));
		assertEquals("R00900017|T001|||1|A1|1.5|", text(pack("SPLIT", d)));
		// a failed reply is read only up to its message
		d = unpack("SPLIT", "R00900020|T001|E001|bad|".getBytes());
		assertEquals("bad", v(d, "RET_MSG"));
		assertEquals(null, d.getField("ROWS"));

		d = unpack("SPLIT400", "+0030|T001|0000|ok|12.5|".getBytes());
		assertEquals("12.5", v(d, "BAL"));
		assertEquals("+0012|T001|||3.5|", text(pack("SPLIT400", cd("TRAN_CODE", "T001", "BAL", 3.5))));
	}

	@Test
	public void fundGrids() throws Exception {
		CompositeData d = unpack("FUND", ("5" + S + "2" + S + "TRAN_CODE" + S + "SERIAL" + S + "RET_CODE" + S + "FUND" + S
				+ "AMT" + S + "T1" + S + "S1" + S + "0000" + S + "F1" + S + "1.5" + S + S + S + S + "F2" + S + "2.5").getBytes());
		assertEquals("S1", v(d, "SERIAL"));
		assertEquals("F2", v(d, "DETAILS.1.FUND"));
		assertEquals("2.5", v(d, "DETAILS.1.AMT"));
		String out = text(pack("FUND", d));
		assertTrue(out, out.startsWith("F009") && out.contains("TRAN_CODE" + S + "SERIAL" + S + "RET_CODE" + S + "FUND"));

		d = unpack("FUNDSELF", ("2" + S + "2" + S + "FUND" + S + "AMT" + S + "F1" + S + "1.5" + S + "F2" + S + "2.5").getBytes());
		assertEquals("F2", v(d, "DETAILS.1.FUND"));
		assertEquals("1.5", v(d, "DETAILS.0.AMT"));
		out = text(pack("FUNDSELF", d));
		assertTrue(out, out.startsWith("F009") && out.contains("FUND" + S + "AMT" + S + "TRAN_CODE" + S + "F1" + S + "1.5"));
	}

	@Test
	public void callCenterSegments() throws Exception {
		String msg = "T00001000000001250\rA1        0000000150\rA2        0000000250";
		CompositeData d = unpack("CALLCENTER", msg.getBytes());
		assertEquals("12.5", v(d, "BAL"));
		assertEquals("2.5", v(d, "DETAILS.1.AMT"));
		assertEquals(msg + "\r", text(pack("CALLCENTER", d)));
	}

	@Test
	public void callMachineReply() throws Exception {
		CompositeData d = unpack("CALLMACHINE", "B01,Q1_W1,5*W2,7".getBytes());
		assertEquals("B01", v(d, "BRANCH"));
		assertEquals("Q1", v(d, "QUEUE"));
		assertEquals("W2", v(d, "DETAILS.1.WIN"));
		assertEquals("0000", v(d, "SYS_HEAD.RET.0.RET_CODE"));
		assertTrue(text(pack("CALLMACHINE", d)).startsWith("B01,Q1,"));
	}

	@Test
	public void creditCardKeyedFixedLength() throws Exception {
		CompositeData d = cd("TRAN_CODE", "Q001", "RET_CODE", "0000", "CARD", "6222000011112222", "DETAILS",
				array(cd("DATE", "20260101", "AMT", 1.5), cd("DATE", "20260102", "AMT", 2.5)));
		byte[] out = pack("CREDITCARD", d);
		assertEquals(String.format("%04d", out.length - 4), new String(out, 0, 4));
		assertTrue(text(out).indexOf("6222000011112222") < 0); // keyed
		// a reply is the keyed body alone: return code 0000 at bytes 4-7, then the records
		CompositeData back = unpack("CREDITCARD", Arrays.copyOfRange(out, 4, out.length));
		assertEquals("6222000011112222", v(back, "CARD"));
		assertEquals("20260102", v(back, "DETAILS.1.DATE"));
		assertEquals("2.5", v(back, "DETAILS.1.AMT"));
	}

	@Test
	public void hdfcFixedLength() throws Exception {
		String out = text(pack("HDFC", cd("HEAD", "H", "TRAN_CODE", "T001", "DETAILS", array(cd("ACCT", "A1", "AMT", 1.5)))));
		assertEquals(72, out.length());
		assertEquals("000022", out.substring(42, 48));
		CompositeData d = unpack("HDFC", out.getBytes());
		assertEquals("T001", v(d, "TRAN_CODE"));
		assertEquals("1.5", v(d, "DETAILS.0.AMT"));
	}

	@Test
	public void netBank() throws Exception {
		String out = text(pack("NETBANK", cd("TRAN_CODE", "NB01", "REQ_1", "u1", "REQ_2", 12.34, "REQ_NUM", "2")));
		assertEquals(String.format("%05d", out.length() - 5), out.substring(0, 5));
		assertTrue(out, out.substring(5).startsWith("NB01u1&1234"));
		assertEquals("ok", v(unpack("NETBANK", "0000&ok&x".getBytes()), "RES_2"));
		CompositeData d = unpack("NETBANK", "1&0".getBytes());
		assertEquals("1", v(d, "SIGN_STATUS"));
		assertEquals("0", v(d, "USER_STATUS"));
	}

	@Test
	public void tiQuery() throws Exception {
		JMSThreadLocal.set(new Properties());
		StringBuilder head = new StringBuilder("INQ001");
		while (head.length() < 138) {
			head.append(' ');
		}
		head.append("Q000000001");
		CompositeData d = unpack("TI", (head + "[[NAME:bob::AMT:1.5::]][[NAME:amy::AMT:::]]").getBytes("GBK"));
		assertEquals("Q000000001", JMSThreadLocal.get().getProperty("ENQID"));
		assertEquals("Q000000001", v(d, "ENQID"));
		assertEquals("amy", v(d, "details.1.NAME"));
		assertEquals("1.5", v(d, "details.0.AMT"));
		d.addStruct("SYS_HEAD", cd("SERVICE_CODE", "INBZ1400000300", "RET", array(cd("RET_CODE", "0000"))));
		String out = text(pack("TI", d));
		assertTrue(out, out.startsWith(head.toString()) && out.contains("bob       0000000015*"));
	}
}
