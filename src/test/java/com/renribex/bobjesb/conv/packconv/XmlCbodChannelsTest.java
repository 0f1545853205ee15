/*
 * Drives the teller and BEIS TCP ports and the TIPS, enterprise net bank and CBOD details channels
 * through postChannel, checking each reply in its format and then the journal. tcxml and beis
 * build the two TCP framings; the other requests are GBK text. ID, from System.nanoTime, is
 * written into each request so that journal can find this run's record. journal then cuts that
 * record down to its unpack and identification steps. The @BeforeClass start must run before any
 * send.
 */
package com.renribex.bobjesb.conv.packconv;

import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bob.esb.beis.msg.BEISMessage;
import com.bob.esb.beis.msg.BEISMessageFactory;
import com.renribex.bobjesb.EsbTestServer;

import crc16.CRC16;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The teller XML, BEIS, TIPS, enterprise net bank and CBOD details converters, each on its sample
 * channel of the running web application: a request in the channel's format is unpacked,
 * identified, served (mock back-ends) and answered in the same format.
 */
public class XmlCbodChannelsTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	/** A value of this run, to find its journal entry by. */
	static final String ID = String.valueOf(System.nanoTime());

	/**
	 * The unpacked data and the identification (steps 02 and 03) of today's journal record of the
	 * channel whose request holds the text (waits for it to be written).
	 */
	public static String journal(String channel, String text) throws Exception {
		// journalRecord waits until the channel's record containing the text is written.
		String record = EsbTestServer.journalRecord(channel, text);
		// Keeps the text from STEP-02 up to but not including STEP-04, that is steps 02 and 03;
		// substring throws if either marker is missing.
		return record.substring(record.indexOf("STEP-02"), record.indexOf("STEP-04"));
	}

	/** A teller frame: 02 16, the 4-byte length of what follows, 01 00 00, the XML, its CRC16. */
	public static byte[] tcxml(String xml) throws Exception {
		// The three bytes 01 00 00 come before the XML and are covered by the CRC.
		byte[] body = cat(new byte[] { 1, 0, 0 }, xml.getBytes("GBK"));
		CRC16 crc = new CRC16();
		for (byte b : body) {
			crc.update(b);
		}
		// The length counts the body and the two CRC bytes: a 100-byte GBK XML gives a body of 103
		// and n of 105.
		int n = body.length + 2;
		// The length is big-endian, and the CRC is written high byte first.
		return cat(new byte[] { 2, 0x16, (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n }, body,
				new byte[] { (byte) (crc.value >> 8), (byte) crc.value });
	}

	@Test
	public void tellerXmlIsAnsweredInTheResponseTemplateWithCrc() throws Exception {
		// a GBK teller name, made so that the frame's CRC holds a '>' byte
		String teller;
		byte[] frame;
		// Tries teller names until either CRC byte equals '>', the XML's last character, so the
		// frame ends in a byte the XML could also end with.
		for (int i = 0;; i++) {
			teller = "柜员t" + ID + i;
			frame = tcxml("<?xml version=\"1.0\" encoding=\"GBK\"?><BCCB><PUB><TRXNO>T1001</TRXNO><TELLER>" + teller + "</TELLER>"
					+ "<EXTRA>x</EXTRA></PUB><BODY><ACCTNO>6222020200001</ACCTNO><AMT>100</AMT></BODY></BCCB>");
			if (frame[frame.length - 1] == '>' || frame[frame.length - 2] == '>') {
				break;
			}
		}
		byte[] out = send("esb.mbsd.tcxml.port", frame);
		// The XML starts after 6 header bytes and 3 prefix bytes and leaves out the 2 CRC bytes,
		// so it is out.length - 11 bytes long.
		String xml = new String(out, 9, out.length - 11, "GBK");
		// Reframing the reply's XML with tcxml and comparing as ISO-8859-1 checks the reply's
		// header, length and CRC byte for byte.
		assertEquals(xml, new String(tcxml(xml), "ISO-8859-1"), new String(out, "ISO-8859-1"));
		assertTrue(xml, xml.contains("<PUB><TRXNO>T1001</TRXNO><RETCODE>90000</RETCODE>"));
		assertTrue(xml, xml.contains("<BODY><ACCTNO>6222020200001</ACCTNO><BAL>1000</BAL><MX><DATE>20261201</DATE><AMT>500</AMT></MX>"
				+ "<MX><DATE>20261215</DATE><AMT>200</AMT></MX></BODY>"));
		// unpacked along the request template: EXTRA dropped, AMT a double
		String j = journal("TCXML", teller.substring(2));
		// The full GBK teller name must be in the unpacked data, though the search used only its
		// ASCII tail.
		assertTrue(j, j.contains("TELLER=" + teller) && j.contains("AMT=100.0") && !j.contains("EXTRA"));
	}

	public static byte[] beis(String sender, String xml) throws Exception {
		BEISMessage m = BEISMessageFactory.INSTANCE.createBEISMessage();
		m.setEncoding("UTF-8");
		m.setOrigSender(sender);
		m.setCtrlBits("10000000");
		m.setXMLMSG(xml);
		return m.getBytesMessage();
	}

	@Test
	public void beisRequestIsAnsweredInTheReplyNamespace() throws Exception {
		String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"bbbb.0100.1100.01.01\"><AcctNo>a" + ID
				+ "</AcctNo></Document>";
		// The reply bytes are parsed back with the same factory.
		BEISMessage reply = BEISMessageFactory.INSTANCE.createBEISMessage(send("esb.mbsd.beis.port", beis("BEISCLI", doc)));
		String xml = reply.getXMLStrMSG();
		assertEquals("BEISCLI", reply.getOrigSender());
		// The reply's Document namespace differs from the request's and opens with SysHead.
		assertTrue(xml, xml.contains("<Document xmlns=\"bbbb.110.1100.01.01\"><SysHead><Ret><RetCode>0000</RetCode>"));
		assertTrue(xml, xml.contains("<RetStatus>0</RetStatus></SysHead>") && xml.endsWith("<MSG>hello</MSG></Document>"));
		// Identification joins the channel and the number from the request namespace into
		// BEIS_1100.
		assertTrue(journal("BEIS", "a" + ID).contains("tranId=BEIS_1100"));
		// a keyed sender (ESB001) with an unknown service: E402, answered keyed with RetStatus 1
		reply = BEISMessageFactory.INSTANCE.createBEISMessage(send("esb.mbsd.beis.port",
				beis("ESB001", doc.replace("1100", "1199").replace("<AcctNo>", "<SysHead><ConsumerId>ESB001</ConsumerId></SysHead><AcctNo>"))));
		assertEquals("1", reply.getSecurityflag());
		xml = reply.getXMLStrMSG();
		assertTrue(xml, xml.contains("<RetCode>E402</RetCode>") && xml.contains("<RetStatus>1</RetStatus>"));
	}

	@Test
	public void tipsMessageIsAnsweredAlongItsTemplate() throws Exception {
		String req = "<?xml version=\"1.0\" encoding=\"GBK\"?><CFX><HEAD><VER>1.0</VER><SRC>100</SRC><DES>200</DES><MsgNo>1001</MsgNo>"
				+ "<MsgID>m" + ID + "</MsgID><WorkDate>20261217</WorkDate></HEAD><MSG><Payment><TraNo>T0001</TraNo><PayAcct>6222020200001"
				+ "</PayAcct><TraAmt>12.50</TraAmt><Tax><TaxType>增值税</TaxType><TaxAmt>10.00</TaxAmt></Tax><Tax><TaxType>CIT</TaxType>"
				+ "<TaxAmt>2.50</TaxAmt></Tax></Payment></MSG></CFX>";
		String xml = new String(postChannel("TIPS", req.getBytes("GBK")), "GBK");
		// The reply's SRC is the request's DES, 200.
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"GBK\"?><CFX><HEAD><VER>1.0</VER><SRC>200</SRC>"));
		// template order and elements only (Result and the heads left out)
		assertTrue(xml, xml.endsWith("<Payment><TraNo>T0001</TraNo><PayAcct>6222020200001</PayAcct><TraAmt>12.5</TraAmt><Tax>"
				+ "<TaxType>VAT</TaxType><TaxAmt>10.0</TaxAmt></Tax><Tax><TaxType>CIT</TaxType><TaxAmt>2.5</TaxAmt></Tax></Payment></MSG></CFX>"));
		String j = journal("TIPS", "m" + ID);
		// The journal keeps the GBK tax type and the amount as 12.5, while the reply above carries
		// VAT.
		assertTrue(j, j.contains("TaxType=增值税") && j.contains("TraAmt=12.5"));
	}

	@Test
	public void enterpriseNetBankDataIsAnsweredAsItsRequestForm() throws Exception {
		String req = "<?xml version=\"1.0\" encoding=\"GBK\"?><BCCBMBankData><SysHead><opName>CBM1001</opName><serialNo>n" + ID
				+ "</serialNo></SysHead><retCode>0000</retCode><errMsg>成功</errMsg><acctNo>6222</acctNo></BCCBMBankData>";
		String res = new String(postChannel("ENTNETBANK", req.getBytes("GBK")), "GBK");
		// The answer is a form with opName and the XML in reqData, not bare XML.
		assertTrue(res, res.startsWith("opName =CBM1001&reqData=<?xml"));
		// SysHead comes back with the template's elements, empty, and does not echo the request's
		// serialNo.
		assertTrue(res, res.endsWith("<BCCBMBankData><SysHead><opName>CBM1001</opName><serialNo></serialNo><reqTime></reqTime>"
				+ "<tellerNo></tellerNo><orgCode></orgCode></SysHead><MSG>hello</MSG></BCCBMBankData>"));
		String j = journal("ENTNETBANK", "n" + ID);
		// The tranId joins the channel and the request's opName.
		assertTrue(j, j.contains("errMsg=成功") && j.contains("tranId=ENTNETBANK_CBM1001"));
	}

	@Test
	public void enterpriseNetBankDataWithoutRetCodeIsAnswered() throws Exception {
		String req = "<?xml version=\"1.0\" encoding=\"GBK\"?><BCCBMBankData><SysHead><opName>CBM1001</opName><serialNo>r" + ID
				+ "</serialNo></SysHead><acctNo>6222</acctNo></BCCBMBankData>";
		String res = new String(postChannel("ENTNETBANK", req.getBytes("GBK")), "GBK");
		// A request with neither retCode nor errMsg is identified and answered all the same.
		assertTrue(res, res.startsWith("opName =CBM1001&reqData=<?xml") && res.endsWith("<MSG>hello</MSG></BCCBMBankData>"));
		assertTrue(journal("ENTNETBANK", "r" + ID).contains("tranId=ENTNETBANK_CBM1001"));
	}

	@Test
	public void cbodDetailRecordsAreAnsweredAsRecords() throws Exception {
		// The last ten digits of ID fill the ten-character account field, so this run's record can
		// be found in the journal.
		String acct = ID.substring(ID.length() - 10);
		// Each record is a six-digit length of what follows and then its body: "HEAD      D001" is
		// 14, and each ACCTLIST record is 10 + 22 = 32.
		String req = "000014HEAD      D001" + "000032ACCTLIST  6222000011000000001250" + "000032ACCTLIST  " + acct + "000000000300";
		String res = new String(postChannel("CBODDETAILS", req.getBytes("GBK")), "GBK");
		String note = String.format("%-60s", "<key><name>NOTE</name><value>balance</value></key>");
		// Each reply record is 92: a ten-character name, 22 characters of data and a NOTE key
		// padded to 60.
		assertEquals("000014HEAD      D001" + "000092ACCTINFO  6222000011000000100050" + note + "000092ACCTINFO  6222000012000000002000"
				+ String.format("%-60s", "<key><name>NOTE</name><value>closed</value></key>"), res);
		String j = journal("CBODDETAILS", "ACCT=" + acct);
		// The amount "000000000300" is unpacked as 3.0 (two implied decimals), and the request's
		// three length-prefixed records give batch_count=3.
		assertTrue(j, j.contains("BAL=3.0") && j.contains("batch_count=3"));
	}
}
