package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.conv.packconv.XmlCbodChannelsTest.beis;
import static com.renribex.bobjesb.conv.packconv.XmlCbodChannelsTest.journal;
import static com.renribex.bobjesb.conv.packconv.XmlCbodChannelsTest.tcxml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bob.esb.beis.msg.BEISMessage;
import com.bob.esb.beis.msg.BEISMessageFactory;
import com.renribex.bobjesb.EsbTestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BEISTCPAdapter and TCXmlTCPAdapter behind the pass-through channels ADPBEIS and ADPTCXML, each
 * calling the inbound channel of its format (BEIS, TCXML) of the same running application. A
 * request that channel refuses is answered with its error text, not a frame of its format.
 */
public class BeisTcxmlAdaptersTest {

	private static final String ID = String.valueOf(System.nanoTime());

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	@Test
	public void beisAdapterCallsTheBeisChannel() throws Exception {
		String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"bbbb.0100.1100.01.01\"><AcctNo>b" + ID
				+ "</AcctNo></Document>";
		BEISMessage reply = BEISMessageFactory.INSTANCE.createBEISMessage(postChannel("ADPBEIS", beis("BEISCLI", doc)));
		String xml = reply.getXMLStrMSG();
		assertEquals("BEISCLI", reply.getOrigSender());
		assertTrue(xml, xml.contains("<Document xmlns=\"bbbb.110.1100.01.01\"><SysHead><Ret><RetCode>0000</RetCode>"));
		assertTrue(xml, xml.endsWith("<MSG>hello</MSG></Document>"));
		// the BEIS channel unpacked and identified the request
		assertTrue(journal("BEIS", "AcctNo=b" + ID).contains("tranId=BEIS_1100"));
		// a length field that is no number: the library reads no reply frame, E703
		String res = postChannel("ADPBEIS", "0000000Xbad");
		assertTrue(res, res.contains(">E703</field>"));
	}

	@Test
	public void tcxmlAdapterCallsTheTcxmlChannel() throws Exception {
		String teller = "柜员" + ID;
		byte[] frame = tcxml("<?xml version=\"1.0\" encoding=\"GBK\"?><BCCB><PUB><TRXNO>T1001</TRXNO><TELLER>" + teller
				+ "</TELLER></PUB><BODY><ACCTNO>6222</ACCTNO></BODY></BCCB>");
		String xml = new String(postChannel("ADPTCXML", frame), "GBK");
		// the XML cut out of the answer frame, its GBK text kept
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"GBK\"?><BCCB><PUB><TRXNO>T1001</TRXNO>"
				+ "<RETCODE>90000</RETCODE><RETMSG>[接出服务组件]快速通道处理成功</RETMSG></PUB>"));
		assertTrue(xml, xml.endsWith("<MX><DATE>20261215</DATE><AMT>200</AMT></MX></BODY></BCCB>"));
		assertTrue(journal("TCXML", "TELLER=" + teller).contains("tranId=TCXML_T1001"));
		// a length of 2^31: the channel answers its error text, whose bytes 2-5 read as a length over the limit, E707
		String res = EsbTestServer.s(postChannel("ADPTCXML", new byte[] { 2, 0x16, (byte) 0x80, 0, 0, 0 }));
		assertTrue(res, res.contains(">E707</field>"));
	}
}
