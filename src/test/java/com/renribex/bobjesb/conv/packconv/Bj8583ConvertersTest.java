package com.renribex.bobjesb.conv.packconv;

import static com.renribex.bobjesb.conv.packconv.ConvertSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.BobjPackageDef;
import com.renribex.bobjesb.util.FieldDef;

import org.junit.Test;

/**
 * The bank's 8583-style converters (main message, new 8583, XML 8583, detail records and the
 * field converters they use), through "Convert" with the sample rules.
 */
public class Bj8583ConvertersTest {

	private static CompositeData message() {
		return cd("single", "0", "PP003", "T10001", "PP004", 12.34, "PP011", "SEQ1", "PP013", "20261217");
	}

	@Test
	public void nonStd8583FollowsTheBobjLayout() throws Exception {
		byte[] out = pack("NONSTD8583", message());
		String text = new String(out, "GBK");
		assertEquals("+" + String.format("%04d", out.length - 5), text.substring(0, 5));
		assertEquals("00000", text.substring(5, 10)); // 5-byte header of a single message
		// bitmap: bits 1, 3, 4, 11 and 13 set
		assertEquals(0xB0, out[10] & 0xff);
		assertEquals(0x28, out[11] & 0xff);
		// fields in bit order at the widths of the layout, the amount with implied decimals
		FieldDef[] body = BobjPackageDef.getInstance().getBodyDesc();
		int width = body[2].getLength() + body[3].getLength() + body[10].getLength() + body[12].getLength();
		assertEquals(26 + width, out.length);
		assertTrue(text, text.substring(26).startsWith("T10001000000000001234SEQ1 "));
		CompositeData back = unpack("NONSTD8583", out);
		assertEquals("T10001", v(back, "PP003"));
		assertEquals("12.34", v(back, "PP004"));
		assertEquals("SEQ1", v(back, "PP011"));
		assertEquals("0", v(back, "single"));
	}

	@Test
	public void nonStd8583BatchCarriesCountAndDetails() throws Exception {
		CompositeData d = message();
		d.addField("single", com.renribex.bobjesb.util.DataTools.getStringField("1"));
		d.addField("batch_count", com.renribex.bobjesb.util.DataTools.getStringField("2"));
		com.dc.eai.data.Field details = new com.dc.eai.data.Field(new com.dc.eai.data.FieldAttr(com.dc.eai.data.FieldType.FIELD_IMAGE, 0));
		details.setValue("+0003abc+0003def".getBytes());
		d.addField("details", details);
		byte[] out = pack("NONSTD8583", d);
		String text = new String(out, "GBK");
		assertEquals("100002", text.substring(5, 11)); // type 1, count 2 in the 21-byte header
		assertTrue(text, text.endsWith("+0003abc+0003def"));
		CompositeData back = unpack("NONSTD8583", out);
		assertEquals("00002", v(back, "batch_count"));
		assertEquals("T10001", v(back, "PP003"));
		assertArrayEquals("+0003abc+0003def".getBytes(), back.getField("details").imageValue());
	}

	@Test
	public void nonStd8583EncryptedEbcdicRoundTrip() throws Exception {
		byte[] out = pack("NONSTD8583E", message());
		assertTrue(out[0] != '+');
		CompositeData back = unpack("NONSTD8583E", out);
		assertEquals("20261217", v(back, "PP013"));
		assertEquals("12.34", v(back, "PP004"));
	}

	@Test
	public void new8583AndXmlNew8583() throws Exception {
		CompositeData back = unpack("NEW8583", pack("NEW8583", message()));
		assertEquals("T10001", v(back, "PP003"));
		assertEquals("12.34", v(back, "PP004"));
		String xml = new String(pack("XMLNEW8583", message()), "GBK");
		assertTrue(xml, xml.contains("<key><name>PP003</name><value>T10001</value></key>"));
		back = unpack("XMLNEW8583", xml.getBytes("GBK"));
		assertEquals("SEQ1", v(back, "PP011"));
		assertEquals("0", v(back, "batch_count"));
	}

	@Test
	public void isoDetailRecordsKeyedEbcdicWithPackedDecimal() throws Exception {
		CompositeData d = cd("details", array(cd("ACCT", "A1", "AMT", 1.5, "NUM", "123"), cd("ACCT", "A2", "AMT", -2.5, "NUM", "45")));
		CompositeData back = unpack("ISO", pack("ISO", d));
		assertEquals("A2", v(back, "details.1.ACCT"));
		assertEquals("-2.5", v(back, "details.1.AMT"));
		assertEquals("123.0", v(back, "details.0.NUM"));

		assertEquals("+0023A1        !0000000150!!+0023A2        !-000000250!!", new String(pack("DELIMISO", d), "GBK"));
	}

	@Test
	public void iso8583DetailLines() throws Exception {
		byte[] out = pack("ISO8583", cd("details", array(cd("DETAILS", "A1|1.50"), cd("DETAILS", "A2|2.50"))));
		assertEquals("+0020A1        0000000150+0020A2        0000000250", new String(out, "GBK"));
		CompositeData back = unpack("ISO8583", out);
		assertEquals("A2|2.50", v(back, "details.1.DETAILS"));

		out = pack("ISO8583SPACE", cd("details", array(cd("DETAILS", "A1|1.50"))));
		assertTrue(new String(out, "GBK").indexOf("A1") < 0); // keyed EBCDIC
		assertEquals("A1|1.50", v(unpack("ISO8583SPACE", out), "details.0.DETAILS"));
	}

	@Test
	public void detailStringsAndRecords() throws Exception {
		CompositeData d = cd("batch_count", "2", "details", cd("details0", "A1 1.50", "details1", "A2 2.50"));
		assertEquals("A2 2.50", v(unpack("ISODETAILS", pack("ISODETAILS", d)), "details.details1"));

		CompositeData rows = cd("details", array(cd("ACCT", "A1", "AMT", 1.5), cd("ACCT", "A2", "AMT", 2.5)));
		assertEquals("A1        0000000150A2        0000000250", new String(pack("XML8583DETAILS", rows), "GBK"));
		assertEquals("1.5", v(unpack("XML8583DETAILS", "A1        0000000150".getBytes()), "AMT"));

		// pack turns the details struct into one image field of [+LLLL][record] entries
		d = cd("details", cd("details0", "A1 bob", "details1", "A2 amy"));
		pack("XML8583TOBJ", d);
		byte[] image = d.getField("details").imageValue();
		assertArrayEquals("+0020A1 bob              ".getBytes(), java.util.Arrays.copyOf(image, 25));
		assertEquals("A2 amy", v(unpack("XML8583TOBJ", image), "details.details1").trim());

		rows = cd("DETAILS", array(cd("ACCT", "A1", "AMT", 1.5), cd("ACCT", "A2", "AMT", 2.5)));
		assertEquals("A1        0000001.50A2        0000002.50", new String(pack("XMLDETAILS8583", rows), "GBK"));
		assertEquals("1.5", v(unpack("XMLDETAILS8583", "A1        0000001.50".getBytes()), "AMT"));
	}

	@Test
	public void xmlDetailsRecords() throws Exception {
		CompositeData rows = cd("details", array(cd("ACCT", "A1", "AMT", 1.5), cd("ACCT", "A2", "AMT", 2.5)));
		String xml = new String(pack("XMLDETAILS", rows), "UTF-8");
		assertEquals("<mx><value>A1        0000001.50</value></mx><mx><value>A2        0000002.50</value></mx>", xml);
		CompositeData back = unpack("XMLDETAILS", ("<?xml version=\"1.0\"?><root><details>" + xml + "</details></root>").getBytes("UTF-8"));
		assertEquals("A2", v(back, "details.2.ACCT"));
		assertEquals("A2        0000002.50", v(back, "details.3"));
	}
}
