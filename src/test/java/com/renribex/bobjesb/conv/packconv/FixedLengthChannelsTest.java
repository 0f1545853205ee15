package com.renribex.bobjesb.conv.packconv;

import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.dc.eai.config.AdapterConfig;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;

import java.io.File;
import java.nio.file.Files;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.junit.Test;

/**
 * The fixed-length and split converters, each on its sample channel of the running web
 * application: a request in the converter's format is unpacked (the journal's unpack step shows
 * its fields), identified, served by the channel's mock back-end and answered packed by the same
 * converter.
 */
public class FixedLengthChannelsTest {

	private static final String S = "\u0001";

	private static byte[] gbk(String s) throws Exception {
		return s.getBytes("GBK");
	}

	private static String post(String channel, String request) throws Exception {
		return new String(postChannel(channel, gbk(request)), "GBK");
	}

	private static String pad(String s, int n) {
		return String.format("%-" + n + "s", s);
	}

	/**
	 * Waits for the journal of the transaction (its file is named after the first 14 characters of
	 * the tranID) whose unpack step holds all the lines.
	 */
	private static void assertUnpacked(String tranId, String... lines) throws Exception {
		String last = "";
		String name = tranId.length() > 14 ? tranId.substring(0, 14) : tranId;
		for (int i = 0; i < 100; i++) {
			File[] files = EsbTestServer.journalDir().listFiles();
			for (int f = 0; files != null && f < files.length; f++) {
				if (!files[f].getName().startsWith(name)) {
					continue;
				}
				for (String step : new String(Files.readAllBytes(files[f].toPath()), "UTF-8").split("STEP-0")) {
					boolean all = step.startsWith("2 ");
					for (String line : lines) {
						all &= step.contains("  " + line + "\n");
					}
					if (all) {
						return;
					}
					last = step;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no unpack step of " + tranId + " with the lines, last step: " + last);
	}

	@Test
	public void fixGrid() throws Exception {
		String body = "3" + S + "1" + S + "TRAN_CODE" + S + "ACCT" + S + "AMT" + S + "FIX01" + S + "6222000055556666" + S + "12.5";
		String answer = post("FIXHTTP", "R009" + String.format("%05d", body.length()) + body);
		String out = "3" + S + "2" + S + "TRAN_CODE" + S + "ACCT" + S + "AMT" + S + "FIX01" + S + "6222000011112222" + S
				+ "1500.25" + S + "FIX01" + S + "6222000033334444" + S + "88.5" + S;
		assertEquals("R009" + String.format("%05d", out.length()) + out, answer);
		assertUnpacked("FIX_FIX01", "ACCT=6222000055556666", "AMT=12.5");
	}

	@Test
	public void splitHttpReadsGbk() throws Exception {
		assertEquals("R00900010||||hello|", post("SPLITHTTP", "R00900018|HELLO|0000|6222|张三|"));
		assertUnpacked("SPLIT_HELLO", "MSG=张三");
	}

	@Test
	public void as400Split() throws Exception {
		String req = "Q400|6222000077778888|||";
		EsbTestServer.start();
		byte[] answer = EsbTestServer.send("esb.mbsd.as400.port", gbk(String.format("X%09d", req.length() + 1) + req));
		assertEquals("+0045Q400|6222000011112222|0000|查询成功|12345.67|", new String(answer, "GBK"));
		assertUnpacked("AS400_Q400", "ACCT=6222000077778888");
	}

	@Test
	public void fundGridKeepsEveryDetailRow() throws Exception {
		String req = "5" + S + "1" + S + "TRAN_CODE" + S + "SERIAL" + S + "RET_CODE" + S + "FUND" + S + "AMT" + S + "FD01" + S
				+ "S0001" + S + "0000" + S + "000001" + S + "500.0";
		String body = "5" + S + "4" + S + "TRAN_CODE" + S + "SERIAL" + S + "RET_CODE" + S + "FUND" + S + "AMT" + S + "FD01" + S
				+ "S20261217001" + S + "0000" + S + "000001" + S + "1000.0" + S + S + S + S + "000002" + S + "2500.5" + S + S
				+ S + S + "110011" + S + "300.0" + S;
		assertEquals("F009" + String.format("%05d", body.length()) + body, post("FUNDHTTP", req));
		assertUnpacked("FUND_FD01", "SERIAL=S0001", "FUND=000001", "AMT=500.0");
	}

	@Test
	public void fundSelfGrid() throws Exception {
		String body = "4" + S + "3" + S + "TRAN_CODE" + S + "FUND" + S + "NAME" + S + "NAV" + S + "FS01" + S + "000001" + S
				+ "华夏成长" + S + "1.0234" + S + "FS01" + S + "110011" + S + "易方达中小盘" + S + "5.6789" + S;
		String answer = post("FUNDSELFHTTP", "2" + S + "1" + S + "TRAN_CODE" + S + "FUND" + S + "FS01" + S + "000002");
		assertEquals("F009" + String.format("%05d", gbk(body).length) + body, answer);
		assertUnpacked("FUNDSELF_FS01", "FUND=000002");
	}

	@Test
	public void callCenterSegments() throws Exception {
		String answer = post("CALLCENTERHTTP", "CC0001" + pad("6222000099990000", 20) + "000000000000");
		assertEquals("CC0001" + pad("6222000011112222", 20) + "000001234567\r" + "202612010000010000\r"
				+ "202612050000200050\r", answer);
		assertUnpacked("CALLCENTER_CC0001", "ACCT=6222000099990000");
	}

	@Test
	public void callMachineJoinsEveryValue() throws Exception {
		assertEquals("CM01,0101,13800138000,A,3,B,5", post("CALLMACHINEHTTP", "CM01,0102,13900139000_C,1"));
		assertUnpacked("CALLMACHINE_CM01", "PHONE=13900139000", "BIZ=C");
	}

	@Test
	public void callMachineTakesEmptyLastValuesAndNoDetails() throws Exception {
		assertEquals("CM01,0101,13800138000,A,3,B,5", post("CALLMACHINEHTTP", "CM01,0102,13900139001_C,"));
		assertUnpacked("CALLMACHINE_CM01", "PHONE=13900139001", "BIZ=C");
		assertEquals("CM01,0101,13800138000,A,3,B,5", post("CALLMACHINEHTTP", "CM01,0102,13900139002_"));
		assertUnpacked("CALLMACHINE_CM01", "PHONE=13900139002");
	}

	@Test
	public void creditCardKeyedBody() throws Exception {
		EncryptionKeyer keyer = new EncryptionKeyer();
		byte[] answer = postChannel("CREDITCARDHTTP", keyer.addKeyToByte(gbk("Q001    6222000012345678")));
		assertEquals(String.format("%04d", answer.length - 4), new String(answer, 0, 4));
		byte[] body = java.util.Arrays.copyOfRange(answer, 4, answer.length);
		keyer.subkey(body, body.length);
		assertEquals("Q0010000" + "6222000011112222" + "202612010000015000" + "202612020000000250", new String(body, "GBK"));
		assertUnpacked("CREDITCARD_Q001", "CARD=6222000012345678");
	}

	@Test
	public void hdfcHeadCarriesBodyLength() throws Exception {
		String answer = post("HDFCHTTP", pad("HDFCCLI0120261217000009", 42) + "000020" + "01" + "H001" + "6222000044445555");
		assertEquals(pad("HDFCESB0120261217000001", 42) + "000060" + "01" + "H001" + "6222000011112222" + "20261201"
				+ "000000015000" + "20261202" + "000000000250", answer);
		assertUnpacked("HDFC_H001", "ACCT=6222000044445555");
	}

	@Test
	public void netBankAmpersandValues() throws Exception {
		String answer = post("NETBANKHTTP", "NB01&6222000011112222&张三");
		assertEquals("00025NB010000&签约成功&1250.0&", answer);
		assertUnpacked("NETBANK_NB01", "RES_2=6222000011112222", "RES_3=张三");
	}

	@Test
	public void tiEnquiryOnMq() throws Exception {
		Connection peer = EsbTestServer.mqConnection();
		try {
			Session session = peer.createSession(false, Session.AUTO_ACKNOWLEDGE);
			String id = "TIQ" + System.nanoTime();
			EsbTestServer.put(session, "ESB.MQTI.IN", id, gbk(pad("BALCRE", 138) + "Q000000009" + "[[ACCT:6222000066667777::]]"));
			BytesMessage r = (BytesMessage) session.createConsumer(session.createQueue("ESB.MQTI.OUT"),
					"JMSCorrelationID='" + id + "'").receive(15000);
			assertEquals(pad("BALCREOUT", 138) + "Q000000001" + pad("6222000011112222", 20) + "张三      " + "000000000123450*",
					new String(EsbTestServer.body(r), "GBK"));
			assertUnpacked("TI_BALCRE", "ENQID=Q000000009", "ACCT=6222000066667777");
		} finally {
			peer.close();
		}
	}

	/** Puts a TI posting (2 postings of TRANID 0001) on MQTIPLG; the parts answered on its queue. */
	private static String[] posting() throws Exception {
		Connection peer = EsbTestServer.mqConnection();
		try {
			Session session = peer.createSession(false, Session.AUTO_ACKNOWLEDGE);
			String id = "TIP" + System.nanoTime();
			String req = pad("GZH971", 148) + "0001" + "00000" + "00002" + ":EXT:::EVENT:PAY::ACCT:6222000011112222::AMT:100.00::";
			EsbTestServer.put(session, "ESB.MQTIPLG.IN", id, gbk(req));
			MessageConsumer c = session.createConsumer(session.createQueue("ESB.MQTIPLG.OUT"), "JMSCorrelationID='" + id + "'");
			String[] parts = new String[3];
			for (int i = 0; i < 3; i++) {
				BytesMessage r = (BytesMessage) c.receive(i < 2 ? 15000 : 1000);
				parts[i] = r == null ? null : new String(EsbTestServer.body(r), "GBK");
			}
			return parts;
		} finally {
			peer.close();
		}
	}

	@Test
	public void tiPostingRepliesRecordByRecordInGbk() throws Exception {
		String[] parts = posting();
		// a TRANOK record cut to 152 characters, the TRANERR record whole, its Chinese intact
		assertEquals(pad("TRANOK", 138) + "0001" + pad("00001", 10), parts[0]);
		assertEquals(pad("TRANERR", 138) + "0001" + pad("00002", 10) + "余额不足" + pad("", 124), parts[1]);
		assertNull(parts[2]);
		assertUnpacked("MQTIPLG_TI", "EVENT=PAY", "AMT=100.00");
	}

	@Test
	public void tiPostingAnsweredWithoutRecordsGivesOneErrorPerPostingOfTheRequest() throws Exception {
		String xml = "<service><body/></service>";
		System.setProperty("esb.test.tiplg.port", String.valueOf(EsbTestServer.freePort()));
		EsbTestPeer backend = EsbTestPeer.answering("esb.test.tiplg.port", gbk(String.format("%09d", xml.length()) + xml));
		AdapterConfig conf = EsbTestServer.adapter("TiPlgTcpAdapter").getConfig();
		String port = conf.getAttribute("commport");
		conf.getAttributes().put("commport", System.getProperty("esb.test.tiplg.port"));
		String[] parts;
		try {
			parts = posting();
		} finally {
			conf.getAttributes().put("commport", port);
			backend.close();
		}
		// TRANID and the count of postings (TRTOT) come from the request, the code from SYS_HEAD.RET
		assertEquals(pad("TRANERR", 138) + "0001" + "00001" + pad("", 5) + pad("0000", 132), parts[0]);
		assertEquals(pad("TRANERR", 138) + "0001" + "00002" + pad("", 5) + pad("0000", 132), parts[1]);
		assertNull(parts[2]);
	}
}
