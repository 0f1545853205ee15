package com.renribex.bobjesb.conv.packconv;

import static com.renribex.bobjesb.conv.packconv.ConvertSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.CompositeData;

import com.bob.esb.beis.msg.BEISMessageFactory;

import crc16.CRC16;

import org.junit.Test;

/**
 * The CBOD, BEIS and XML converters (TIPS and teller messages following the sample templates
 * under EAI_HOME), through "Convert" with the sample rules.
 */
public class XmlCbodConvertersTest {

	@Test
	public void cbodMessageAndDetails() throws Exception {
		CompositeData d = cd("SYS_HEAD", cd("RET_STATUS", "S", "RET", array(cd("RET_CODE", "0000", "RET_MSG", "ok"))), "CBOD",
				cd("SYSTEM_HEADER", cd("TX_CODE", "C001"), "CBOD_HEADER", cd("INM_TX_CODE", "C001"), "OPTIONAL_HEADER", cd(),
						"CBOD_BODY", cd("ACCT", "6222", "BAL", "12.50")));
		CompositeData back = unpack("CBOD", pack("CBOD", d));
		assertEquals("6222", v(back, "CBOD.CBOD_BODY.ACCT"));
		assertEquals("C001", v(back, "CBOD.CBOD_HEADER.INM_TX_CODE"));
		assertEquals("0", v(back, "CBOD.CBOD_HEADER.OPM_TX_STATUS")); // RET_CODE 0000 mapped on pack

		d = cd("batch_count", "2", "ACCTLIST", array(cd("ACCT", "A1", "BAL", 1.5), cd("ACCT", "A2", "BAL", 2.5)));
		byte[] out = pack("CBODDETAILS", d);
		assertEquals("000032ACCTLIST  A1        000000000150000032ACCTLIST  A2        000000000250", new String(out, "GBK"));
		back = unpack("CBODDETAILS", out);
		assertEquals("2.5", v(back, "ACCTLIST.1.BAL"));
		assertEquals("2", v(back, "batch_count"));
	}

	@Test
	public void beisRequestAndReply() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"bbbb.0100.110020.01.01\"><SysHead>"
				+ "<ConsumerId>ESB001</ConsumerId></SysHead><AppHead><BranchId>0101</BranchId></AppHead><AcctNo>6222</AcctNo></Document>";
		byte[] body = xml.getBytes("UTF-8");
		String head = String.format("%08d", body.length + 16) + "0000" + (char) 0x80 + "ESB001    " + "0";
		byte[] in = new byte[24 + body.length];
		System.arraycopy(head.getBytes("ISO-8859-1"), 0, in, 0, 24);
		System.arraycopy(body, 0, in, 24, body.length);
		CompositeData d = unpack("BEIS", in);
		assertEquals("6222", v(d, "AcctNo"));
		assertEquals("ESB001", v(d, "SYS_HEAD.CONSUMER_ID"));
		assertEquals("01", v(d, "SYS_HEAD.SERVICE_SCENE"));
		d.getStruct("SYS_HEAD").addField("RET_STATUS", com.renribex.bobjesb.util.DataTools.getStringField("S"));
		// the reply frame, read back with the BEIS library (its body is keyed for the sender)
		String reply = BEISMessageFactory.INSTANCE.createBEISMessage(pack("BEIS", d)).getXMLStrMSG();
		assertTrue(reply, reply.contains("xmlns=\"bbbb.110.110020.01.01\"") && reply.contains("<AcctNo>6222</AcctNo>"));
	}

	@Test
	public void tipsFollowsTemplate() throws Exception {
		CompositeData d = cd("SYS_HEAD", cd("X", "1"), "HEAD", cd("VER", "1.0", "SRC", "100", "DES", "200", "MsgNo", "1001", "MsgID",
				"M1", "WorkDate", "20261217"), "MSG", cd("Payment", cd("TraNo", "T1", "TraAmt", 12.5, "PayAcct", "6222", "Other", "x",
				"Tax", array(cd("TaxType", "VAT", "TaxAmt", 10.0), cd("TaxType", "CIT", "TaxAmt", 2.5)))));
		String xml = new String(pack("TIPS", d), "GBK");
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"GBK\"?><CFX><HEAD><VER>1.0</VER>"));
		// template order, template elements only
		assertTrue(xml, xml.contains("<Payment><TraNo>T1</TraNo><PayAcct>6222</PayAcct><TraAmt>12.5</TraAmt><Tax><TaxType>VAT"));
		assertTrue(xml, xml.indexOf("Other") < 0 && xml.indexOf("SYS_HEAD") < 0);
		CompositeData back = unpack("TIPS", xml.getBytes("GBK"));
		assertEquals("2.5", v(back, "MSG.Payment.Tax.1.TaxAmt"));
		assertEquals("12.5", v(back, "MSG.Payment.TraAmt"));
	}

	@Test
	public void tellerXmlFramedWithCrc() throws Exception {
		CompositeData d = unpack("TCXML", ("<?xml version=\"1.0\" encoding=\"GBK\"?><BCCB><PUB><TRXNO>T1001</TRXNO><TELLER>t01"
				+ "</TELLER><EXTRA>x</EXTRA></PUB><BODY><ACCTNO>6222</ACCTNO><AMT>100</AMT></BODY></BCCB>").getBytes("GBK"));
		assertEquals("t01", v(d, "BCCB.PUB.TELLER"));
		assertEquals(null, d.getStruct("BCCB").getStruct("PUB").getField("EXTRA"));
		assertEquals("100.0", v(d, "BCCB.BODY.AMT"));
		CompositeData reply = cd("SYS_HEAD", cd("RET_STATUS", "S", "RET", array(cd("RET_CODE", "0000", "RET_MSG", "ok"))), "BCCB",
				cd("PUB", cd("TRXNO", "T1001"), "BODY", cd("ACCTNO", "6222", "BAL", 99.0, "MX", array(cd("DATE", "20261201", "AMT", 5.0)))));
		byte[] out = pack("TCXML", reply);
		assertEquals(0x02, out[0]);
		assertEquals(0x16, out[1]);
		int len = ((out[2] & 0xff) << 24) | ((out[3] & 0xff) << 16) | ((out[4] & 0xff) << 8) | (out[5] & 0xff);
		assertEquals(out.length - 6, len);
		String xml = new String(out, 9, out.length - 11, "GBK");
		assertTrue(xml, xml.contains("<PUB><TRXNO>T1001</TRXNO><RETCODE>90000</RETCODE><RETMSG>ok</RETMSG></PUB>"));
		assertTrue(xml, xml.contains("<MX><DATE>20261201</DATE><AMT>5</AMT></MX>"));
		CRC16 crc = new CRC16();
		for (int i = 6; i < out.length - 2; i++) {
			crc.update(out[i]);
		}
		assertEquals(crc.value, ((out[out.length - 2] & 0xff) << 8) | (out[out.length - 1] & 0xff));
	}

	@Test
	public void genericXml() throws Exception {
		CompositeData d = unpack("PUBLICXML", "<?xml version=\"1.0\" encoding=\"GBK\"?><ROOT><TRAN_CODE>P001</TRAN_CODE><CUR><CCY>CNY</CCY></CUR><CUR><CCY>USD</CCY></CUR></ROOT>".getBytes("GBK"));
		assertEquals("USD", v(d, "CUR.1.CCY"));
		d.addStruct("SYS_HEAD", cd("X", "1"));
		assertTrue(new String(pack("PUBLICXML", d), "GBK").endsWith("<ROOT><TRAN_CODE>P001</TRAN_CODE><CUR><CCY>CNY</CCY></CUR><CUR><CCY>USD</CCY></CUR></ROOT>"));

		d = unpack("PHONEBANK", "<?xml version=\"1.0\" encoding=\"GBK\"?><root><TRAN_CODE>P001</TRAN_CODE><INFO><NAME>bob</NAME></INFO></root>".getBytes("GBK"));
		assertEquals("bob", v(d, "INFO.NAME"));
		assertTrue(new String(pack("PHONEBANK", d), "GBK").endsWith("<root><TRAN_CODE>P001</TRAN_CODE><INFO><NAME>bob</NAME></INFO></root>"));

		d = unpack("ENTNETBANK", "<?xml version=\"1.0\" encoding=\"GBK\"?><BCCBMBankData><retCode>E100</retCode><errMsg>no acct</errMsg></BCCBMBankData>".getBytes("GBK"));
		assertEquals("E100", v(d, "SYS_HEAD.RET.0.RET_CODE"));
		assertEquals("no acct", v(d, "SYS_HEAD.RET.0.RET_MSG"));
		String req = new String(pack("ENTNETBANK", cd("SYS_HEAD", cd("TRAN_CODE", "CBM1001"), "APP_HEAD", cd("BRANCH_ID", "0101"), "acctNo", "6222")), "GBK");
		assertTrue(req, req.startsWith("opName =CBM1001&reqData=") && req.contains("<opName>CBM1001</opName>") && req.contains("6222"));
	}
}
