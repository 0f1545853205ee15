/*
 * Posts bank-8583 family messages to HTTP channels and sends one keyed EBCDIC batch over TCP, then
 * checks each reply at fixed byte offsets. Requests come from bj8583 (plain length head, header,
 * bitmap, PP003, then the details), from tcpBatch and keyed (head and body keyed separately) or
 * from xml8583. Replies are read back with latin, unkey and unkeyEbcdic. Several tests end with
 * journalRecord, which finds this run's journal entry by the random ACCT, so the server started in
 * the @BeforeClass hook must be up first.
 */
package com.renribex.bobjesb.conv.packconv;

import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.journalRecord;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.bob.front.new8583.utils.New8583Tools;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.EBCDIC_ASCII;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bank's 8583 family on channels of their own formats, served by ConsumerDispatchExt8583Impl
 * from the sample configuration: each request unpacked (main message, and details by the
 * "&lt;tranID&gt;_Details" rule), identified, answered by the channel's mock back-end and packed
 * back by the same converters. The account number of each run's requests is new, so the journal
 * check finds this run's unpacked fields.
 */
public class Bj8583ChannelsTest {

	private static final EncryptionKeyer KEYER = new EncryptionKeyer();

	/**
	 * "62" and an eight-digit number from 10000000 to 99999999, so the account is always ten
	 * characters, the width the fixed records below depend on.
	 */
	private static final String ACCT = "62" + (10000000 + new Random().nextInt(90000000));

	/** Header of a type-1 batch message with two detail records. */
	private static final String BATCH2 = "100002000000000000000";

	/** PP039 and PP044 of a successful reply (the mock's MSG). */
	private static final String OK = "0000hello               ";

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	/** A plain bank-8583 message: length head, header, bitmap (bits 1 and 3), PP003, then the details. */
	static byte[] bj8583(String head, String code, byte[] details) {
		// With no details the main message is 5 + 16 + 6 = 27 bytes.
		byte[] main = cat(b(head), bitmap(), b(String.format("%-6s", code)));
		// The length head counts the main message only; the details follow it uncounted.
		return cat(b(String.format("+%04d", main.length)), main, details);
	}

	static byte[] bitmap() {
		byte[] bitmap = new byte[16];
		// 0xA0 is 1010 0000, setting bits 1 and 3; the other fifteen bytes stay zero.
		bitmap[0] = (byte) 0xA0;
		return bitmap;
	}

	static byte[] ebcdic(String s) {
		return EBCDIC_ASCII.asciiBytes2EbcdicBytes(b(s));
	}

	static String latin(byte[] b) {
		// ISO-8859-1 maps each byte to one character, so string offsets equal byte offsets and
		// binary bytes such as the bitmap survive the round trip.
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** n keyed bytes at off, unkeyed and read as single-byte EBCDIC. */
	static String unkeyEbcdic(byte[] b, int off, int n) {
		return latin(EBCDIC_ASCII.ebcdicBytes2AsciiBytes(unkey(b, off, n)));
	}

	static byte[] unkey(byte[] b, int off, int n) {
		// A copy is unkeyed so the reply stays as received for reads at other offsets.
		byte[] part = Arrays.copyOfRange(b, off, off + n);
		// Unkeying has to start at the first byte of a block that was keyed on its own, as keyed()
		// and the server key head and body separately; the tests may read fewer bytes than the
		// block but always start at its beginning.
		KEYER.subkey(part, n);
		return part;
	}

	/** A keyed record: head and body keyed each on its own. */
	static byte[] keyed(byte[] head, byte[] body) {
		return cat(KEYER.addKeyToByte(head), KEYER.addKeyToByte(body));
	}

	/** The bank's XML 8583 with PP003=HELLO and the records as details. */
	static byte[] xml8583(String... records) {
		// batch_count holds the number of records passed, and each record becomes one mx element.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bob><pub><key><name>PP003</name>"
				+ "<value>HELLO</value></key><key><name>batch_count</name><value>" + records.length + "</value></key></pub><details>");
		for (String r : records) {
			sb.append("<mx><value>").append(r).append("</value></mx>");
		}
		return b(sb.append("</details></bob>").toString());
	}

	@Test
	public void bj8583HttpAnswersTheResultInPP039() throws Exception {
		// PP003, the last field, blank-padded
		String reply = latin(postChannel("BJ8583HTTP", bj8583("00000", "HELLO", new byte[0])));
		// The reply's length head counts everything after its own five bytes.
		assertEquals(String.format("+%04d", reply.length() - 5), reply.substring(0, 5));
		assertEquals("00000", reply.substring(5, 10));
		// From offset 26 (5 length + 5 header + 16 bitmap) the reply holds only PP039 and PP044.
		assertEquals(OK, reply.substring(26));
	}

	@Test
	public void bj8583HttpErrorsAnswerTheirCodeInPP039() throws Exception {
		// An unknown PP003 gives E402 and a body that is no 8583 gives E311, both still answered
		// in PP039 at offset 26.
		assertEquals("E402", latin(postChannel("BJ8583HTTP", bj8583("00000", "OTHER", new byte[0]))).substring(26));
		assertEquals("E311", latin(postChannel("BJ8583HTTP", b("no 8583"))).substring(26));
	}

	@Test
	public void tcpBj8583BatchDetailsAreUnpackedAndTheReplysPacked() throws Exception {
		byte[] reply = send("esb.tcpbj8583.port", tcpBatch(BATCH2, ACCT));
		// The head reads "+NNNN"; dropping the sign leaves the length of the main message.
		int len = Integer.parseInt(unkeyEbcdic(reply, 0, 5).substring(1));
		String main = unkeyEbcdic(reply, 5, len);
		// The reply keeps the first six characters of the batch header.
		assertEquals("100002", main.substring(0, 6));
		assertTrue(main, main.endsWith(OK));
		// the mock's two records, keyed EBCDIC [+0023][ACCT][AMT][NUM packed decimal]
		int at = 5 + len;
		assertEquals("+0023", unkeyEbcdic(reply, at, 5));
		assertEquals("62220000010000001050", unkeyEbcdic(reply, at + 5, 20));
		// The amount is the three packed-decimal bytes after the 20 characters; the whole 23-byte
		// body is unkeyed as one block before the last three are compared.
		assertArrayEquals(New8583Tools.formatP("12", 5, 0), Arrays.copyOfRange(unkey(reply, at + 5, 23), 20, 23));
		// The reply ends right after the two records of 5 + 23 bytes each.
		assertEquals(at + 2 * 28, reply.length);
		journalRecord("TCPBJ8583", "ACCT=" + ACCT);
	}

	/** A keyed EBCDIC batch frame with PP003=HELLO and two keyed records. */
	static byte[] tcpBatch(String head, String acct) throws Exception {
		// The main message is 21 + 16 + 6 = 43 bytes, so its head is "+0043".
		byte[] main = cat(ebcdic(head), bitmap(), ebcdic("HELLO "));
		// Each record head says 23: twenty EBCDIC characters (ten-character account, ten-digit
		// amount) plus a three-byte packed number.
		return cat(keyed(ebcdic(String.format("+%04d", main.length)), main),
				keyed(ebcdic("+0023"), cat(ebcdic(acct + "0000001050"), New8583Tools.formatP("12", 5, 0))),
				keyed(ebcdic("+0023"), cat(ebcdic("62220000020000000225"), New8583Tools.formatP("3", 5, 0))));
	}

	@Test
	public void batchWithFewerRecordsThanItsCountIsE331() throws Exception {
		// The header's count announces three records while only one follows.
		String reply = latin(postChannel("DELIMISO", bj8583("100003000000000000000", "HELLO", b("+0020" + ACCT + "0000001050"))));
		assertEquals("E331", reply.substring(26));
	}

	@Test
	public void delimIsoChannel() throws Exception {
		String reply = latin(postChannel("DELIMISO", bj8583(BATCH2, "HELLO", b("+0020" + ACCT + "0000001050+002062220000020000000225"))));
		// The answered records are the mock's, each with its own "+0023" head and its values
		// separated by '!'.
		assertTrue(reply, reply.endsWith(OK + "+00236222000001!0000001050!!+00236222000002!-000000225!!"));
		journalRecord("DELIMISO", "ACCT=" + ACCT);
	}

	@Test
	public void iso8583Channel() throws Exception {
		String reply = latin(postChannel("ISO8583", bj8583(BATCH2, "HELLO", b("+0020" + ACCT + "0000001050+002062220000020000000225"))));
		assertTrue(reply, reply.endsWith(OK + "+002062220000010000001050+002062220000020000000225"));
		// The journal shows the fixed "0000001050" unpacked as 10.5, two implied decimals.
		journalRecord("ISO8583", "DETAILS=" + ACCT + "|10.5");
	}

	@Test
	public void iso8583SpaceChannel() throws Exception {
		// Heads are EBCDIC and bodies ASCII, each keyed as its own block.
		byte[] details = cat(keyed(ebcdic("+0020"), b(ACCT + "0000001050")), keyed(ebcdic("+0020"), b("62220000020000000225")));
		byte[] reply = postChannel("ISO8583SPACE", bj8583(BATCH2, "HELLO", details));
		// Two records of 25 bytes (5 head + 20 body) end the reply.
		int at = reply.length - 50;
		assertTrue(latin(Arrays.copyOf(reply, at)).endsWith(OK));
		assertEquals("+0020", unkeyEbcdic(reply, at, 5));
		assertEquals("62220000010000001050", latin(unkey(reply, at + 5, 20)));
		// The second body starts at at + 25 + 5 = at + 30.
		assertEquals("62220000020000000225", latin(unkey(reply, at + 30, 20)));
		journalRecord("ISO8583SPACE", "DETAILS=" + ACCT + "|10.5");
	}

	@Test
	public void xmlDetailsChannel() throws Exception {
		String xml = "<bob><details><mx><value>" + ACCT + " 10.50</value></mx><mx><value>6222000002 2.25</value></mx></details></bob>";
		String reply = latin(postChannel("XMLDETAILS", bj8583(BATCH2, "HELLO", b(xml))));
		// The XML details come back right after PP039 and PP044.
		assertTrue(reply, reply.endsWith(OK + "<mx><value>6222000001 10.50</value></mx><mx><value>6222000002 2.25</value></mx>"));
		journalRecord("XMLDETAILS", ACCT + " 10.50");
	}

	@Test
	public void xmlNew8583ChannelWithFixedFieldRecords() throws Exception {
		// The records are read as fixed fields: a ten-character account and a ten-digit amount.
		String reply = latin(postChannel("XMLNEW8583", xml8583(ACCT + "0000001050", "62220000020000000225")));
		// The second amount comes back signed, as -000000225.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bob><pub><key><name>PP039</name><value>0000</value></key>"
				+ "<key><name>PP044</name><value>hello</value></key></pub><details><mx><value>62220000010000001050</value></mx>"
				+ "<mx><value>6222000002-000000225</value></mx></details></bob>", reply);
		journalRecord("XMLNEW8583", "ACCT=" + ACCT);
	}

	@Test
	public void xmlDetails8583ChannelWithDecimalPointRecords() throws Exception {
		// The same records, with a decimal point inside the amount field.
		String reply = latin(postChannel("XMLDETAILS8583", xml8583(ACCT + "0000010.50", "62220000020000002.25")));
		assertTrue(reply, reply.endsWith("<details><mx><value>62220000010000010.50</value></mx>"
				+ "<mx><value>6222000002-000002.25</value></mx></details></bob>"));
		journalRecord("XMLDETAILS8583", "ACCT=" + ACCT);
	}

	@Test
	public void new8583Channel() throws Exception {
		// NEW8583 has a five-character head and length-prefixed fields: "005HELLO" is a
		// three-digit length and then the value.
		String reply = latin(postChannel("NEW8583", cat(b("+AN83"), bitmap(), b("005HELLO"))));
		// The reply ends with PP039 as "004" + "0000" and PP044 as "005" + "hello".
		assertTrue(reply, reply.startsWith("+AN83") && reply.endsWith("0040000005hello"));
	}

	@Test
	public void new8583KeyedRequestIsAnsweredKeyed() throws Exception {
		// Only the part after the head is keyed, as one block.
		byte[] reply = postChannel("NEW8583", cat(b("+EN83"), KEYER.addKeyToByte(cat(bitmap(), b("005HELLO")))));
		assertEquals("+EN83", latin(Arrays.copyOf(reply, 5)));
		// Everything after the five-byte head is unkeyed as one block, matching the request's
		// layout.
		assertTrue(latin(unkey(reply, 5, reply.length - 5)).endsWith("0040000005hello"));
	}

	@Test
	public void isoDetailsChannel() throws Exception {
		String rec = ACCT + " 10.50";
		// Ten-character ACCT plus " 10.50" is 16 characters, hence "+0016".
		byte[] reply = postChannel("ISODETAILS", keyed(ebcdic("+0016"), ebcdic(rec)));
		assertEquals("+0016", unkeyEbcdic(reply, 0, 5));
		assertEquals("6222000001 10.50", unkeyEbcdic(reply, 5, 16));
		// The second reply record starts at 5 + 16 = 21 and is one character shorter, hence
		// "+0015".
		assertEquals("+0015", unkeyEbcdic(reply, 21, 5));
		assertEquals("6222000002 2.25", unkeyEbcdic(reply, 26, 15));
		journalRecord("ISODETAILS", "details0=" + rec);
	}

	@Test
	public void xml8583ToBjChannel() throws Exception {
		// Two "+0020" records, each a ten-character account followed by a name blank-padded to
		// ten.
		String reply = latin(postChannel("XML8583TOBJ", b("+0020" + ACCT + "bob       +00206222000002amy       ")));
		// The reply puts a space after the account and shortens the name's padding, so each record
		// stays twenty characters.
		assertEquals("+00206222000001 bob      +00206222000002 amy      ", reply);
		// The journal holds the first detail with account and name run together, the padding
		// trimmed.
		journalRecord("XML8583TOBJ", "details0=" + ACCT + "bob");
	}
}
