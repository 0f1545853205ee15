package com.renribex.bobjesb.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import org.apache.activemq.ActiveMQConnectionFactory;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plugins at the pack/unpack and service hooks. PLGFIELD: after unpack (area code, currency), before and
 * after the service (proxy query, proxy batch count) and before pack (print); PLGDETAIL: detail
 * files. The back-end is a peer started here that keeps the request and answers a reply written
 * for the test.
 */
public class PackServicePluginTest {

	private static ServerSocket backend;

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
		backend = new ServerSocket(Integer.parseInt(System.getProperty("esb.plugin.backend.port")), 5,
				InetAddress.getLoopbackAddress());
		backend.setSoTimeout(20000);
	}

	@AfterClass
	public static void stop() throws Exception {
		backend.close();
	}

	static String data(String name, String value) {
		return "<data name=\"" + name + "\"><field type=\"string\" length=\"" + value.length() + "\">" + value
				+ "</field></data>";
	}

	static String struct(String name, String content) {
		return "<data name=\"" + name + "\"><struct>" + content + "</struct></data>";
	}

	static String array(String name, String... structs) {
		StringBuilder sb = new StringBuilder("<data name=\"" + name + "\"><array>");
		for (String s : structs) {
			sb.append("<struct>").append(s).append("</struct>");
		}
		return sb.append("</array></data>").toString();
	}

	static String message(String sysHead, String body) {
		return "<service><sys-header>" + struct("SYS_HEAD", sysHead) + "</sys-header><body>" + body + "</body></service>";
	}

	/** Runs the back-end for one call: keeps the request and answers the reply. */
	static Thread backend(final String reply, final StringBuilder request) {
		return backend(new Function<String, String>() {
			public String apply(String req) {
				return reply;
			}
		}, request);
	}

	/** Runs the back-end for one call: keeps the request and answers the reply made from it. */
	static Thread backend(final Function<String, String> replyOf, final StringBuilder request) {
		Thread t = new Thread() {
			public void run() {
				try (Socket s = backend.accept()) {
					s.setSoTimeout(10000);
					InputStream in = s.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					while (!new String(bos.toByteArray(), "UTF-8").contains("</service>")) {
						int n = in.read(b);
						if (n < 0) {
							break;
						}
						bos.write(b, 0, n);
					}
					request.append(new String(bos.toByteArray(), "UTF-8"));
					byte[] body = replyOf.apply(request.toString()).getBytes("UTF-8");
					OutputStream os = s.getOutputStream();
					os.write(String.format("%09d", body.length).getBytes("UTF-8"));
					os.write(body);
					os.flush();
				} catch (Exception e) {
					request.append(e);
				}
			}
		};
		t.start();
		return t;
	}

	@Test
	public void fieldPluginsChangeRequestAndReply() throws Exception {
		String req = message(data("SERVICE_CODE", "FIELD"),
				data("PP032", "62123")
				+ array("ACCTS", data("CCY", "01"), data("CCY", "14"))
				+ array("subServiceArr", struct("SYS_HEAD", array("RET", data("RET_CODE", "9999"))),
						struct("SYS_HEAD", array("RET", data("RET_CODE", "0000") + data("RET_MSG", "second")))));
		String reply = message(data("RET_STATUS", "S") + array("RET", data("RET_CODE", "0000")),
				array("subServiceArr", data("batch_count", "2"), data("batch_count", "3"))
				+ array("details", data("CONTENT1", "a@b") + data("CONTENT2", "c")));
		StringBuilder seen = new StringBuilder();
		Thread t = backend(reply, seen);
		String answer = (String) EsbTestServer.post("/PLGFIELD/action.do", req)[1];
		t.join(20000);
		String sent = seen.toString();
		assertTrue(sent, sent.contains("AREA_NO") && sent.contains(">0101<"));
		assertTrue(sent, sent.contains(">CNY<") && sent.contains(">USD<") && !sent.contains(">14<"));
		assertTrue(sent, sent.contains(">second<"));
		assertTrue(answer, answer.contains("batch_count") && answer.contains(">5<"));
		assertTrue(answer, answer.contains("a\nb") && !answer.contains("a@b"));
	}

	@Test
	public void detailPluginsWriteAndReadTheirFiles() throws Exception {
		String req = message(data("SERVICE_CODE", "DTL"),
				array("details", data("NAME", "first"), data("NAME", "second")));
		String detail = message("", data("AMT", "12.50")).replace("<", "&lt;").replace(">", "&gt;");
		String reply = message(data("SERVICE_CODE", "DTL") + data("SERVICE_SCENE", "01") + data("RET_STATUS", "S") + array("RET", data("RET_CODE", "0000")),
				data("batch_count", "2") + struct("details", data("details0", detail) + data("details1", detail.replace("12.50", "7.00"))));
		StringBuilder seen = new StringBuilder();
		Thread t = backend(reply, seen);
		String answer = (String) EsbTestServer.post("/PLGDETAIL/action.do", req)[1];
		t.join(20000);
		String sent = seen.toString();
		// the request's details went to a file named in its place
		Matcher m = Pattern.compile("name=\"details\"><field[^>]*>([^<]+)<").matcher(sent);
		assertTrue(sent, m.find());
		File requestFile = new File(m.group(1));
		String written = new String(Files.readAllBytes(requestFile.toPath()), "UTF-8");
		assertTrue(written, written.contains("first") && written.contains("second"));
		requestFile.delete();
		// the reply's details were unpacked into a file and read back into DTL, the file deleted
		assertTrue(answer, answer.contains("DTL") && answer.contains("12.50") && answer.contains("7.00"));
		assertFalse(answer, answer.contains("details0"));
		m = Pattern.compile("name=\"FILE_PATH\"><field[^>]*>([^<]+)<").matcher(answer);
		assertTrue(answer, m.find());
		assertFalse(new File(m.group(1)).exists());
	}

	static String image(String name, String xml) throws Exception {
		return "<data name=\"" + name + "\"><field type=\"image\" length=\"0\">"
				+ Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")) + "</field></data>";
	}

	static String list(String... values) {
		String[] entries = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			entries[i] = data("AMT", values[i]);
		}
		return message("", array("LIST", entries));
	}

	static final String HEAD = data("SERVICE_CODE", "ISO") + data("SERVICE_SCENE", "01");

	@Test
	public void byteDetailPluginsAroundUnpackAndPack() throws Exception {
		String req = message(HEAD, image("details", list("1.00", "2.00")) + data("batch_count", "2"));
		String reply = message(HEAD + data("RET_STATUS", "S") + array("RET", data("RET_CODE", "0000")),
				data("single", "1") + array("details", data("AMT", "3.00"), data("AMT", "4.00")));
		StringBuilder seen = new StringBuilder();
		Thread t = backend(reply, seen);
		String answer = (String) EsbTestServer.post("/PLGISO/action.do", req)[1];
		t.join(20000);
		String sent = seen.toString();
		Matcher m = Pattern.compile("name=\"details\"><field type=\"string\"[^>]*>([^<]+)<").matcher(sent);
		assertTrue(sent, m.find());
		File requestFile = new File(m.group(1));
		String written = new String(Files.readAllBytes(requestFile.toPath()), "UTF-8");
		assertTrue(written, written.contains("1.00") && written.contains("2.00"));
		requestFile.delete();
		m = Pattern.compile("name=\"details\"><field type=\"image\"[^>]*>([^<]+)<").matcher(answer);
		assertTrue(answer, m.find() && answer.contains("batch_count"));
		String packed = new String(Base64.getMimeDecoder().decode(m.group(1)), "UTF-8");
		assertTrue(packed, packed.contains("3.00") && packed.contains("4.00"));
	}

	@Test
	public void byteDetailPluginsAroundTheService() throws Exception {
		String req = message(HEAD, image("details", list("1.00", "2.00")) + data("batch_count", "2")
				+ data("details_name", "LIST"));
		String reply = message(HEAD + data("RET_STATUS", "S") + array("RET", data("RET_CODE", "0000")),
				image("details", list("5.00", "6.00")) + data("batch_count", "2"));
		StringBuilder seen = new StringBuilder();
		Thread t = backend(reply, seen);
		String answer = (String) EsbTestServer.post("/PLGISOSVC/action.do", req)[1];
		t.join(20000);
		String sent = seen.toString();
		// fewer details than noteCount: put inline as LIST before the service
		assertTrue(sent, sent.contains("LIST") && sent.contains("2.00") && !sent.contains("details_name"));
		// after the service into a file named in FILE_PATH, read back as LIST before pack
		assertTrue(answer, answer.contains("LIST") && answer.contains("5.00") && answer.contains("6.00"));
		Matcher m = Pattern.compile("name=\"FILE_PATH\"><field[^>]*>([^<]+)<").matcher(answer);
		assertTrue(answer, m.find());
		assertFalse(new File(m.group(1)).exists());
	}

	@Test
	public void detailFileWrittenAfterUnpackIsReadBeforePack() throws Exception {
		String req = message(HEAD, image("details", list("8.00", "9.00")) + data("batch_count", "2"));
		StringBuilder seen = new StringBuilder();
		Thread t = backend(new Function<String, String>() {
			public String apply(String sent) {
				Matcher m = Pattern.compile("name=\"details\"><field type=\"string\"[^>]*>([^<]+)<").matcher(sent);
				return message(HEAD + data("CHANNEL_ID", "details") + data("RET_STATUS", "S")
						+ array("RET", data("RET_CODE", "0000")), data("details", m.find() ? m.group(1) : "none"));
			}
		}, seen);
		String answer = (String) EsbTestServer.post("/PLGFILE/action.do", req)[1];
		t.join(20000);
		Matcher m = Pattern.compile("name=\"details\"><field type=\"string\"[^>]*>([^<]+)<").matcher(seen);
		assertTrue(seen.toString(), m.find());
		assertFalse(new File(m.group(1)).exists());
		assertTrue(answer, answer.contains("8.00") && answer.contains("9.00"));
	}

	@Test
	public void subServiceDetailsArePackedIntoOneDetails() throws Exception {
		String reply = message(HEAD + data("RET_STATUS", "S") + array("RET", data("RET_CODE", "0000")),
				data("batch_count", "3") + array("subServiceArr",
						data("SUBFLAG", "1") + struct("SYS_HEAD", HEAD) + array("details", data("AMT", "1.11"), data("AMT", "2.22")),
						data("SUBFLAG", "2") + struct("SYS_HEAD", HEAD) + array("details", data("AMT", "3.33"))));
		Thread t = backend(reply, new StringBuilder());
		String answer = (String) EsbTestServer.post("/PLGPROXY/action.do", message(HEAD, ""))[1];
		t.join(20000);
		Matcher m = Pattern.compile("name=\"details\"><field type=\"image\"[^>]*>([^<]+)<").matcher(answer);
		assertTrue(answer, m.find());
		String packed = new String(Base64.getMimeDecoder().decode(m.group(1)), "UTF-8");
		assertTrue(packed, packed.contains("1.11") && packed.contains("2.22") && packed.contains("3.33"));
	}

	@Test
	public void newContainerPluginsRunAfterIdentifyAndBeforePack() throws Exception {
		String head = data("SERVICE_CODE", "SPEC") + data("SERVICE_SCENE", "01");
		String reply = message(head + data("FILE_PATH", "reply.txt") + data("RET_STATUS", "S")
				+ array("RET", data("RET_CODE", "0000")), "");
		StringBuilder seen = new StringBuilder();
		Thread t = backend(reply, seen);
		String answer = (String) EsbTestServer.post("/PLGSPEC/action.do", message(head + data("FILE_PATH", "req.txt"), ""))[1];
		t.join(20000);
		String sent = seen.toString();
		assertTrue(sent, sent.contains("<body><data name=\"FILE_PATH\"") && sent.contains(">req.txt<")
				&& sent.contains("name=\"details\"><field type=\"image\""));
		assertTrue(answer, answer.contains(">reply.txt<") && answer.contains("name=\"details\"><field type=\"image\""));
	}

	@Test
	public void iso8583DetailPluginsAroundServiceAndPack() throws Exception {
		String head = data("SERVICE_CODE", "ISO8583") + data("SERVICE_SCENE", "01") + data("TRAN_ID", "T0001");
		String req = message(head, image("details", list("1.50", "2.50")) + data("batch_count", "2"));
		String replyDetails = message("", data("NOTE", "whole") + array("details", data("AMT", "7.50"), data("AMT", "8.50")));
		String reply = message(head + data("RET_STATUS", "S") + array("RET", data("RET_CODE", "0000")),
				image("details", replyDetails) + data("batch_count", "2"));
		StringBuilder seen = new StringBuilder();
		Thread t = backend(reply, seen);
		String answer = (String) EsbTestServer.post("/PLGSPEC/action.do", req)[1];
		t.join(20000);
		String sent = seen.toString();
		assertTrue(sent, sent.contains("LIST") && sent.contains(">1.50<") && sent.contains(">2.50<"));
		Matcher m = Pattern.compile("name=\"details\"><field type=\"image\"[^>]*>([^<]+)<").matcher(answer);
		assertTrue(answer, m.find() && answer.contains("batch_count"));
		String packed = new String(Base64.getMimeDecoder().decode(m.group(1)), "UTF-8");
		// unpacked after the service to the details array, packed again from it alone
		assertTrue(packed, packed.contains("7.50") && packed.contains("8.50") && !packed.contains("whole"));
	}

	static final String RET_OK = data("RET_STATUS", "S") + array("RET", data("RET_CODE", "0000"));

	@Test
	public void packedDetailsStringGoesToFileAfterUnpackAndBackBeforePack() throws Exception {
		String head = HEAD + data("CHANNEL_ID", "details");
		String req = message(head, data("details", list("8.00", "9.00").replace("<", "&lt;").replace(">", "&gt;"))
				+ data("batch_count", "2"));
		StringBuilder seen = new StringBuilder();
		Thread t = backend(new Function<String, String>() {
			public String apply(String sent) {
				Matcher m = Pattern.compile("name=\"details\"><field[^>]*>([^<]+)<").matcher(sent);
				return message(head + RET_OK, data("details", m.find() ? m.group(1) : "none"));
			}
		}, seen);
		String answer = (String) EsbTestServer.post("/PLGFSTR/action.do", req)[1];
		t.join(20000);
		Matcher m = Pattern.compile("name=\"details\"><field[^>]*>([^<]+)<").matcher(seen);
		assertTrue(seen.toString(), m.find() && !seen.toString().contains("8.00"));
		assertFalse(new File(m.group(1)).exists());
		assertTrue(answer, answer.contains("8.00") && answer.contains("9.00"));
	}

	static String standardFile(String value) throws Exception {
		File f = File.createTempFile("netbank", ".xml");
		Files.write(f.toPath(), ("<standard><array name=\"ACCTS\"><struct><field name=\"NO\" type=\"string\" length=\"3\">"
				+ value + "</field></struct></array></standard>").getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void netBankFilesAreReadIntoTwoArraysBeforePack() throws Exception {
		String head = data("SERVICE_CODE", "NB") + RET_OK;
		String f1 = standardFile("001"), f2 = standardFile("002");
		Thread t = backend(message(head + data("FILE_PATH", f1) + data("FILE_PATH_2", f2), ""), new StringBuilder());
		String answer = (String) EsbTestServer.post("/PLGNETBANK/action.do", message(data("SERVICE_CODE", "NB"), ""))[1];
		t.join(20000);
		assertTrue(answer, answer.matches(".*ACCTS\"><array>.*>001<.*ACCTS2\"><array>.*>002<.*"));
		assertFalse(new File(f1).exists() || new File(f2).exists());
		// a reply naming one file or none: only the named file is read
		f1 = standardFile("003");
		t = backend(message(head + data("FILE_PATH", f1), ""), new StringBuilder());
		answer = (String) EsbTestServer.post("/PLGNETBANK/action.do", message(data("SERVICE_CODE", "NB"), ""))[1];
		t.join(20000);
		assertTrue(answer, answer.contains(">003<") && !answer.contains("ACCTS2"));
		t = backend(message(head, ""), new StringBuilder());
		answer = (String) EsbTestServer.post("/PLGNETBANK/action.do", message(data("SERVICE_CODE", "NB"), ""))[1];
		t.join(20000);
		assertTrue(answer, answer.contains(">S<") && !answer.contains("ACCTS"));
	}

	@Test
	public void tiReplyIsSentInPartsOnTheQueueAfterPack() throws Exception {
		String tranOk = String.format("%-138s", "TRANOK") + "0001" + "00001     " + "cut off";
		Thread t = backend(message(data("SERVICE_CODE", "TI") + RET_OK, data("MSG", "first*" + tranOk)), new StringBuilder());
		Connection peer = null;
		for (int i = 0; peer == null; i++) {
			try {
				peer = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + System.getProperty("esb.mq.port")).createConnection();
			} catch (Exception e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		try {
			peer.start();
			Session session = peer.createSession(false, Session.AUTO_ACKNOWLEDGE);
			BytesMessage m = session.createBytesMessage();
			m.writeBytes(message(data("SERVICE_CODE", "TI"), "").getBytes("GBK"));
			m.setJMSCorrelationID("TI" + System.nanoTime());
			session.createProducer(session.createQueue("ESB.MQTIPLG.IN")).send(m);
			MessageConsumer c = session.createConsumer(session.createQueue("ESB.MQTIPLG.OUT"),
					"JMSCorrelationID='" + m.getJMSCorrelationID() + "'");
			String[] parts = new String[3];
			for (int i = 0; i < 3; i++) {
				BytesMessage r = (BytesMessage) c.receive(i < 2 ? 15000 : 1000);
				byte[] body = new byte[r == null ? 0 : (int) r.getBodyLength()];
				parts[i] = r == null ? null : r.readBytes(body) >= 0 ? new String(body, "GBK") : "";
			}
			t.join(20000);
			assertTrue(parts[0], parts[0].contains("<service>") && parts[0].endsWith("first"));
			assertTrue(parts[1], tranOk.substring(0, 152).equals(parts[1]));
			assertTrue(parts[2], parts[2] == null);
		} finally {
			peer.close();
		}
	}
}
