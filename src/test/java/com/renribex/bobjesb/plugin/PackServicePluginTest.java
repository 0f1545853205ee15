/*
 * Tests plugins that run at unpack, around the service and at pack. Each test posts to a plugin
 * channel while a short-lived back-end peer on esb.plugin.backend.port records the request it got
 * and answers a reply. The reply is either fixed by the test or computed from that request.
 * exchange opens this peer for exactly one call and closes it in finally, so calls must not
 * overlap. The struct, array, image and list helpers compose the bus's XML layout, with image
 * carrying a whole packed document as one base64 field. Checks look at what the back-end saw after
 * the inbound plugins, at the answer after the outbound plugins, and at the detail files named in
 * either.
 */
package com.renribex.bobjesb.plugin;

import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Plugins at the pack/unpack and service hooks. PLGFIELD: after unpack (area code, currency), before and
 * after the service (proxy query, proxy batch count) and before pack (print); PLGDETAIL: detail
 * files. The back-end is a peer started here on esb.plugin.backend.port that keeps the request
 * and answers a reply written for the test.
 */
public class PackServicePluginTest {

	private static String struct(String name, String content) {
		return "<data name=\"" + name + "\"><struct>" + content + "</struct></data>";
	}

	/**
	 * Each argument becomes one struct element, so calling it with only a name gives an empty
	 * array.
	 */
	private static String array(String name, String... structs) {
		StringBuilder sb = new StringBuilder("<data name=\"" + name + "\"><array>");
		for (String s : structs) {
			sb.append("<struct>").append(s).append("</struct>");
		}
		return sb.append("</array></data>").toString();
	}

	/** Posts the request to the channel while the back-end answers the reply; what it got goes to seen. */
	private static String exchange(String channel, String request, String reply, StringBuffer seen) throws Exception {
		return exchange(channel, request, constant(reply), seen);
	}

	/**
	 * The returned function ignores what the back-end received and always answers the same reply.
	 */
	private static Function<String, String> constant(final String reply) {
		return new Function<String, String>() {
			public String apply(String req) {
				return reply;
			}
		};
	}

	/** Posts the request to the channel while the back-end answers the reply made from what it got. */
	private static String exchange(String channel, String request, Function<String, String> replyOf, StringBuffer seen)
			throws Exception {
		// The back-end is listening before the post, so the bus can reach it when it forwards the
		// request.
		EsbTestPeer backend = backend(replyOf, seen);
		try {
			// The reply text is taken from index 1 of post's result array.
			return (String) EsbTestServer.post("/" + channel + "/action.do", request)[1];
		} finally {
			// Closing in finally frees the back-end port for the next exchange even when the post
			// fails.
			backend.close();
		}
	}

	private static EsbTestPeer backend(final Function<String, String> replyOf, final StringBuffer seen) throws Exception {
		return new EsbTestPeer("esb.plugin.backend.port", new EsbTestPeer.Handler() {
			public void handle(Socket s) throws Exception {
				// Reads one packed service from the connection and records it before answering, so
				// seen holds the request exactly as the plugins left it.
				String req = EsbTestPeer.readService(s.getInputStream());
				seen.append(req);
				EsbTestPeer.answer(s, replyOf.apply(req));
			}
		});
	}

	@Test
	public void fieldPluginsChangeRequestAndReply() throws Exception {
		// PP032 feeds the area-code plugin and ACCTS carries currency codes 01 and 14.
		// subServiceArr holds two sub-heads, the first with 9999 and the second with 0000 and
		// "second".
		String req = service(field("SERVICE_CODE", "FIELD"),
				field("PP032", "62123")
				+ array("ACCTS", field("CCY", "01"), field("CCY", "14"))
				+ array("subServiceArr", struct("SYS_HEAD", array("RET", field("RET_CODE", "9999"))),
						struct("SYS_HEAD", array("RET", field("RET_CODE", "0000") + field("RET_MSG", "second")))));
		// The sub-service batch counts 2 and 3 are for the batch-count plugin, and a@b in CONTENT1
		// is for the print plugin.
		String reply = service(field("RET_STATUS", "S") + array("RET", field("RET_CODE", "0000")),
				array("subServiceArr", field("batch_count", "2"), field("batch_count", "3"))
				+ array("details", field("CONTENT1", "a@b") + field("CONTENT2", "c")));
		StringBuffer seen = new StringBuffer();
		String answer = exchange("PLGFIELD", req, reply, seen);
		String sent = seen.toString();
		// After unpack, AREA_NO with 0101 was added to what the back-end saw.
		assertTrue(sent, sent.contains("AREA_NO") && sent.contains(">0101<"));
		// The currency codes were rewritten to CNY and USD, and 14 no longer appears.
		assertTrue(sent, sent.contains(">CNY<") && sent.contains(">USD<") && !sent.contains(">14<"));
		// The proxy-query plugin passed on the second sub-service's message.
		assertTrue(sent, sent.contains(">second<"));
		// The batch counts were summed: 2 + 3 = 5.
		assertTrue(answer, answer.contains("batch_count") && answer.contains(">5<"));
		// The print plugin turned @ into a newline before pack.
		assertTrue(answer, answer.contains("a\nb") && !answer.contains("a@b"));
	}

	@Test
	public void requestWithoutTheCurrencyArrayIsServed() throws Exception {
		// There is no ACCTS array here, yet the area code is still added and the request is
		// served.
		String sub = array("subServiceArr", struct("SYS_HEAD", array("RET", field("RET_CODE", "0000"))));
		String req = service(field("SERVICE_CODE", "FIELD"), field("PP032", "62123") + sub);
		String reply = service(field("RET_STATUS", "S") + array("RET", field("RET_CODE", "0000")),
				array("subServiceArr", field("batch_count", "1")));
		StringBuffer seen = new StringBuffer();
		String answer = exchange("PLGFIELD", req, reply, seen);
		assertTrue(seen.toString(), seen.toString().contains(">0101<"));
		assertTrue(answer, answer.contains(">0000<"));
	}

	@Test
	public void detailPluginsWriteAndReadTheirFiles() throws Exception {
		String req = service(field("SERVICE_CODE", "DTL"),
				array("details", field("NAME", "first"), field("NAME", "second")));
		// One detail is itself a packed service, escaped so that it sits as text inside a single
		// field.
		String detail = service("", field("AMT", "12.50")).replace("<", "&lt;").replace(">", "&gt;");
		// The reply holds two escaped details with amounts 12.50 and 7.00, under details0 and
		// details1, plus batch_count 2.
		String reply = service(field("SERVICE_CODE", "DTL") + field("SERVICE_SCENE", "01") + field("RET_STATUS", "S") + array("RET", field("RET_CODE", "0000")),
				field("batch_count", "2") + struct("details", field("details0", detail) + field("details1", detail.replace("12.50", "7.00"))));
		StringBuffer seen = new StringBuffer();
		String answer = exchange("PLGDETAIL", req, reply, seen);
		String sent = seen.toString();
		// the request's details went to a file named in its place
		Matcher m = Pattern.compile("name=\"details\"><field[^>]*>([^<]+)<").matcher(sent);
		assertTrue(sent, m.find());
		File requestFile = new File(m.group(1));
		String written = new String(Files.readAllBytes(requestFile.toPath()), "UTF-8");
		assertTrue(written, written.contains("first") && written.contains("second"));
		// Removes the written file so repeated runs do not leave files behind.
		requestFile.delete();
		// the reply's details were unpacked into a file and read back into DTL, the file deleted
		assertTrue(answer, answer.contains("DTL") && answer.contains("12.50") && answer.contains("7.00"));
		assertFalse(answer, answer.contains("details0"));
		// The reply still names its details file in FILE_PATH, and that file must already be
		// deleted.
		m = Pattern.compile("name=\"FILE_PATH\"><field[^>]*>([^<]+)<").matcher(answer);
		assertTrue(answer, m.find());
		assertFalse(new File(m.group(1)).exists());
	}

	private static String image(String name, String xml) throws Exception {
		// Base64 of the UTF-8 XML, with the length written as 0 whatever the content.
		return "<data name=\"" + name + "\"><field type=\"image\" length=\"0\">"
				+ Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")) + "</field></data>";
	}

	/**
	 * Builds a packed service whose body is a LIST array with one AMT struct per value.
	 */
	private static String list(String... values) {
		String[] entries = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			entries[i] = field("AMT", values[i]);
		}
		return service("", array("LIST", entries));
	}

	/**
	 * The head shared by the ISO tests: service code ISO, scene 01.
	 */
	private static final String HEAD = field("SERVICE_CODE", "ISO") + field("SERVICE_SCENE", "01");

	@Test
	public void byteDetailPluginsAroundUnpackAndPack() throws Exception {
		String req = service(HEAD, image("details", list("1.00", "2.00")) + field("batch_count", "2"));
		String reply = service(HEAD + field("RET_STATUS", "S") + array("RET", field("RET_CODE", "0000")),
				field("single", "1") + array("details", field("AMT", "3.00"), field("AMT", "4.00")));
		StringBuffer seen = new StringBuffer();
		String answer = exchange("PLGISO", req, reply, seen);
		String sent = seen.toString();
		// After unpack, the image details were written to a file, and the back-end got its path as
		// a string field.
		Matcher m = Pattern.compile("name=\"details\"><field type=\"string\"[^>]*>([^<]+)<").matcher(sent);
		assertTrue(sent, m.find());
		File requestFile = new File(m.group(1));
		String written = new String(Files.readAllBytes(requestFile.toPath()), "UTF-8");
		assertTrue(written, written.contains("1.00") && written.contains("2.00"));
		requestFile.delete();
		m = Pattern.compile("name=\"details\"><field type=\"image\"[^>]*>([^<]+)<").matcher(answer);
		assertTrue(answer, m.find() && answer.contains("batch_count"));
		// The MIME decoder also accepts base64 split across lines.
		String packed = new String(Base64.getMimeDecoder().decode(m.group(1)), "UTF-8");
		assertTrue(packed, packed.contains("3.00") && packed.contains("4.00"));
	}

	@Test
	public void byteDetailPluginsAroundTheService() throws Exception {
		// details_name names the array, LIST, that the details should take inside the request.
		String req = service(HEAD, image("details", list("1.00", "2.00")) + field("batch_count", "2")
				+ field("details_name", "LIST"));
		String reply = service(HEAD + field("RET_STATUS", "S") + array("RET", field("RET_CODE", "0000")),
				image("details", list("5.00", "6.00")) + field("batch_count", "2"));
		StringBuffer seen = new StringBuffer();
		String answer = exchange("PLGISOSVC", req, reply, seen);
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
		String req = service(HEAD, image("details", list("8.00", "9.00")) + field("batch_count", "2"));
		StringBuffer seen = new StringBuffer();
		// The back-end echoes the path it received back in details with CHANNEL_ID details, so the
		// pack-side plugin reads the same file.
		String answer = exchange("PLGFILE", req, new Function<String, String>() {
			public String apply(String sent) {
				Matcher m = Pattern.compile("name=\"details\"><field type=\"string\"[^>]*>([^<]+)<").matcher(sent);
				return service(HEAD + field("CHANNEL_ID", "details") + field("RET_STATUS", "S")
						+ array("RET", field("RET_CODE", "0000")), field("details", m.find() ? m.group(1) : "none"));
			}
		}, seen);
		Matcher m = Pattern.compile("name=\"details\"><field type=\"string\"[^>]*>([^<]+)<").matcher(seen);
		assertTrue(seen.toString(), m.find());
		// The file was deleted once it had been read back into the answer.
		assertFalse(new File(m.group(1)).exists());
		assertTrue(answer, answer.contains("8.00") && answer.contains("9.00"));
	}

	@Test
	public void subServiceDetailsArePackedIntoOneDetails() throws Exception {
		// The first sub-service has two details and the second has one, so batch_count 3 = 2 + 1.
		String reply = service(HEAD + field("RET_STATUS", "S") + array("RET", field("RET_CODE", "0000")),
				field("batch_count", "3") + array("subServiceArr",
						field("SUBFLAG", "1") + struct("SYS_HEAD", HEAD) + array("details", field("AMT", "1.11"), field("AMT", "2.22")),
						field("SUBFLAG", "2") + struct("SYS_HEAD", HEAD) + array("details", field("AMT", "3.33"))));
		// An empty request body is enough, and what the back-end saw is not checked.
		String answer = exchange("PLGPROXY", service(HEAD, ""), reply, new StringBuffer());
		Matcher m = Pattern.compile("name=\"details\"><field type=\"image\"[^>]*>([^<]+)<").matcher(answer);
		assertTrue(answer, m.find());
		String packed = new String(Base64.getMimeDecoder().decode(m.group(1)), "UTF-8");
		// The details of both sub-services end up in one packed image.
		assertTrue(packed, packed.contains("1.11") && packed.contains("2.22") && packed.contains("3.33"));
	}

	@Test
	public void newContainerPluginsRunAfterIdentifyAndBeforePack() throws Exception {
		// SPEC moves FILE_PATH from the head into the body and adds an image details field, both
		// for the request and for the reply.
		String head = field("SERVICE_CODE", "SPEC") + field("SERVICE_SCENE", "01");
		String reply = service(head + field("FILE_PATH", "reply.txt") + field("RET_STATUS", "S")
				+ array("RET", field("RET_CODE", "0000")), "");
		StringBuffer seen = new StringBuffer();
		String answer = exchange("PLGSPEC", service(head + field("FILE_PATH", "req.txt"), ""), reply, seen);
		String sent = seen.toString();
		assertTrue(sent, sent.contains("<body><data name=\"FILE_PATH\"") && sent.contains(">req.txt<")
				&& sent.contains("name=\"details\"><field type=\"image\""));
		assertTrue(answer, answer.contains(">reply.txt<") && answer.contains("name=\"details\"><field type=\"image\""));
	}

	@Test
	public void iso8583DetailPluginsAroundServiceAndPack() throws Exception {
		// TRAN_ID T0001 joins the head alongside the ISO8583 service code and scene.
		String head = field("SERVICE_CODE", "ISO8583") + field("SERVICE_SCENE", "01") + field("TRAN_ID", "T0001");
		String req = service(head, image("details", list("1.50", "2.50")) + field("batch_count", "2"));
		// NOTE lies outside the details array, so it must not survive the repacking.
		String replyDetails = service("", field("NOTE", "whole") + array("details", field("AMT", "7.50"), field("AMT", "8.50")));
		String reply = service(head + field("RET_STATUS", "S") + array("RET", field("RET_CODE", "0000")),
				image("details", replyDetails) + field("batch_count", "2"));
		StringBuffer seen = new StringBuffer();
		String answer = exchange("PLGSPEC", req, reply, seen);
		String sent = seen.toString();
		// The request's image details reached the back-end inline as LIST with both amounts.
		assertTrue(sent, sent.contains("LIST") && sent.contains(">1.50<") && sent.contains(">2.50<"));
		Matcher m = Pattern.compile("name=\"details\"><field type=\"image\"[^>]*>([^<]+)<").matcher(answer);
		assertTrue(answer, m.find() && answer.contains("batch_count"));
		String packed = new String(Base64.getMimeDecoder().decode(m.group(1)), "UTF-8");
		// unpacked after the service to the details array, packed again from it alone
		assertTrue(packed, packed.contains("7.50") && packed.contains("8.50") && !packed.contains("whole"));
	}

	/**
	 * The success status and return code 0000 that every successful reply carries.
	 */
	private static final String RET_OK = field("RET_STATUS", "S") + array("RET", field("RET_CODE", "0000"));

	@Test
	public void packedDetailsStringGoesToFileAfterUnpackAndBackBeforePack() throws Exception {
		// CHANNEL_ID details rides in the head of both the request and the reply.
		String head = HEAD + field("CHANNEL_ID", "details");
		// Here details is an escaped packed list as plain text, not an image field.
		String req = service(head, field("details", list("8.00", "9.00").replace("<", "&lt;").replace(">", "&gt;"))
				+ field("batch_count", "2"));
		StringBuffer seen = new StringBuffer();
		String answer = exchange("PLGFSTR", req, new Function<String, String>() {
			public String apply(String sent) {
				Matcher m = Pattern.compile("name=\"details\"><field[^>]*>([^<]+)<").matcher(sent);
				// Echoes the received details path back, so the pack-side plugin reads the file
				// the unpack side wrote.
				return service(head + RET_OK, field("details", m.find() ? m.group(1) : "none"));
			}
		}, seen);
		Matcher m = Pattern.compile("name=\"details\"><field[^>]*>([^<]+)<").matcher(seen);
		// The back-end saw a path in place of the amounts.
		assertTrue(seen.toString(), m.find() && !seen.toString().contains("8.00"));
		assertFalse(new File(m.group(1)).exists());
		assertTrue(answer, answer.contains("8.00") && answer.contains("9.00"));
	}

	/**
	 * Writes a temporary file in the <standard> layout with one struct holding NO=value and
	 * returns its path.
	 */
	private static String standardFile(String array, String value) throws Exception {
		File f = File.createTempFile("netbank", ".xml");
		Files.write(f.toPath(), ("<standard><array name=\"" + array + "\"><struct><field name=\"NO\" type=\"string\" length=\"3\">"
				+ value + "</field></struct></array></standard>").getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void netBankFilesAreReadIntoTwoArraysBeforePack() throws Exception {
		String head = field("SERVICE_CODE", "NB") + RET_OK;
		String f1 = standardFile("ACCTS", "001"), f2 = standardFile("ACCTS2", "002");
		String request = service(field("SERVICE_CODE", "NB"), "");
		// The reply names two files, through FILE_PATH and FILE_PATH_2.
		String answer = exchange("PLGNETBANK", request, service(head + field("FILE_PATH", f1) + field("FILE_PATH_2", f2), ""),
				new StringBuffer());
		// Both arrays must appear in the answer, ACCTS with 001 before ACCTS2 with 002, and both
		// files must be deleted after reading.
		assertTrue(answer, answer.matches(".*ACCTS\"><array>.*>001<.*ACCTS2\"><array>.*>002<.*"));
		assertFalse(new File(f1).exists() || new File(f2).exists());
		// a reply naming one file or none: only the named file is read
		f1 = standardFile("ACCTS", "003");
		answer = exchange("PLGNETBANK", request, service(head + field("FILE_PATH", f1), ""), new StringBuffer());
		assertTrue(answer, answer.contains(">003<") && !answer.contains("ACCTS2"));
		// With neither path present, the reply passes through with no ACCTS array.
		answer = exchange("PLGNETBANK", request, service(head, ""), new StringBuffer());
		assertTrue(answer, answer.contains(">S<") && !answer.contains("ACCTS"));
	}
}
