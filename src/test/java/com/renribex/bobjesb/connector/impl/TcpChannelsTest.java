/*
 * Sends frames to the TCP channels' ports on the running application and compares the answers with
 * the text from mockReply, converting with b and s. decimalHead, int4 and frame8583 build the
 * length heads, and the 8583 frames pass through EncryptionKeyer.addKeyToByte. Two tests build
 * their own endpoints instead of using a configured port: a ChequeImageTCPConnection on a local
 * socket pair with an 8-byte head, and a ConnectExecutorExtendImpl listener on a free port. That
 * listener gets an unknown dispatch first and an unknown protocol class after.
 */
package com.renribex.bobjesb.connector.impl;

import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.s;
import static com.renribex.bobjesb.EsbTestServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.EBCDIC_ASCII;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.exception.app.ConnectorException;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample TCP channels of urn-conf.xml, each through its configured port on the running web
 * application: a frame in the channel's format is answered with the mock back-end's reply
 * (pass-through dispatch) in the channel's framing.
 */
public class TcpChannelsTest {

	private static final EncryptionKeyer KEYER = new EncryptionKeyer();

	private static String reply;

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
		reply = EsbTestServer.mockReply();
	}

	/**
	 * Zero-padded decimal byte length of the body; "any request" (11 bytes) with width 10 gives
	 * "0000000011".
	 */
	static byte[] decimalHead(String body, int width) throws Exception {
		return b(String.format("%0" + width + "d", b(body).length));
	}

	static byte[] int4(int n) {
		// Big-endian four-byte length, highest byte first; 5 gives the bytes 00 00 00 05.
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	/** An in-house 8583 frame: scrambled "+NNNN" then the scrambled data, in EBCDIC when asked. */
	static byte[] frame8583(String data, boolean ebcdic) throws Exception {
		// The head counts the characters of data, so "DETAIL1" gives "+0007". Head and body are
		// scrambled separately, after any EBCDIC conversion.
		byte[] head = b(String.format("+%04d", data.length()));
		byte[] body = b(data);
		if (ebcdic) {
			head = EBCDIC_ASCII.asciiBytes2EbcdicBytes(head);
			body = EBCDIC_ASCII.asciiBytes2EbcdicBytes(body);
		}
		return cat(KEYER.addKeyToByte(head), KEYER.addKeyToByte(body));
	}

	@Test
	public void tcpProtocolAnswersWithDecimalLengthHead() throws Exception {
		String req = "any request";
		assertEquals(String.format("%010d", b(reply).length) + reply,
				s(send("esb.tcp.port", cat(decimalHead(req, 10), b(req)))));
		// a header that is not a number: E203, packed by the channel's converter and framed
		String err = s(send("esb.tcp.port", b("ABCDEFGHIJxyz")));
		// The error answer still has the ten-digit length head, with E203 somewhere after it.
		assertTrue(err, err.matches("\\d{10}.*E203.*"));
	}

	@Test
	public void ext8583AnswersAsciiAndEbcdicSingleAndBatchFrames() throws Exception {
		// ASCII single message (kind '0')
		assertEquals(reply, s(send("esb.tcp8583.port", frame8583("0000000000000SINGLE", false))));
		// EBCDIC batch: kind '1' with 2 details, each its own +NNNN frame
		byte[] batch = cat(frame8583("100002000000000000000MAIN", true), frame8583("DETAIL1", true),
				frame8583("DETAIL2", true));
		assertEquals(reply, s(send("esb.tcp8583.port", batch)));
		// batch with a hexadecimal count (kind '4', 0x0000A = 10 details) whose details never come
		String err = s(send("esb.tcp8583.port", frame8583("40000A000000000000000MAIN", false)));
		assertTrue(err, err.contains("E203"));
		// a frame not starting with '+'
		err = s(send("esb.tcp8583.port", KEYER.addKeyToByte(b("-0005ABCDE"))));
		assertTrue(err, err.contains("E203"));
	}

	@Test
	public void ext8583XmlAnswersScrambledWithLengthHead() throws Exception {
		String req = "<req>8583 xml</req>";
		byte[] res = send("esb.tcp8583xml.port", cat(KEYER.addKeyToByte(decimalHead(req, 10)), KEYER.addKeyToByte(b(req))));
		// The first ten bytes are the scrambled head and the rest the scrambled body. subkey
		// undoes each in place over the given length, and only then can the head be read as
		// digits.
		byte[] head = Arrays.copyOf(res, 10);
		byte[] body = Arrays.copyOfRange(res, 10, res.length);
		KEYER.subkey(head, 10);
		KEYER.subkey(body, body.length);
		assertEquals(String.format("%010d", body.length), s(head));
		assertEquals(reply, s(body));
	}

	@Test
	public void shzdTakesLengthFromHeaderCharacters10To13() throws Exception {
		String req = "SHZD request";
		// "SHZD000000" fills characters 0 to 9 and the four-digit length fills 10 to 13, while the
		// answer carries a fourteen-digit length head.
		byte[] frame = cat(b("SHZD000000"), decimalHead(req, 4), b(req));
		assertEquals(String.format("%014d", b(reply).length) + reply, s(send("esb.shzd.port", frame)));
	}

	@Test
	public void mbsdDefaultConnectorIgnoresFirstHeaderCharacter() throws Exception {
		String req = "MBSD request";
		// The single leading character is ignored and a nine-digit length follows, yet the answer
		// gets a ten-digit head.
		byte[] frame = cat(b("X"), decimalHead(req, 9), b(req));
		assertEquals(String.format("%010d", b(reply).length) + reply, s(send("esb.mbsd.port", frame)));
	}

	@Test
	public void mbsdConnectionsEachReadTheirFraming() throws Exception {
		String req = "<req>x</req>";
		// CBOD: 23-byte system header, whole-message length at 15..22
		String cbod = "CBODSYS" + "ABCDEFGH" + String.format("%08d", 23 + req.length()) + req;
		// With the 12-character request, the whole-message length field reads 00000035 (23 + 12).
		assertEquals(reply, s(send("esb.mbsd.cbod.port", b(cbod))));
		// cheque image: 4-byte big-endian length, both ways
		assertEquals(s(int4(b(reply).length)) + reply, s(send("esb.mbsd.cheque.port", cat(int4(req.length()), b(req)))));
		// buffer: the raw bytes as they come
		assertEquals(reply, s(send("esb.mbsd.buff.port", b(req))));
	}

	@Test
	public void chequeImageWithEightByteLengthFieldAnswersInTheSameFraming() throws Exception {
		ConnectorConfig cc = new ConnectorConfig();
		cc.setChannel("CHEQUE8");
		cc.setAttributes("headlength", "8");
		cc.setAttributes("timeout", "10");
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket peer = new Socket("127.0.0.1", server.getLocalPort());
		ChequeImageTCPConnection conn = new ChequeImageTCPConnection(server.accept(), cc);
		try {
			byte[] zeros = new byte[4];
			// The 8-byte head is the 4-byte length 5 followed by four zero bytes, then the body
			// "image"; recieveData must return just the five body bytes.
			peer.getOutputStream().write(cat(int4(5), zeros, b("image")));
			assertEquals("image", s(conn.recieveData()));
			conn.responseData(b(reply));
			// Shutting down output ends the request side, and the 20000 ms socket timeout keeps
			// readFully from blocking without end.
			peer.shutdownOutput();
			peer.setSoTimeout(20000);
			byte[] res = new byte[8 + b(reply).length];
			new DataInputStream(peer.getInputStream()).readFully(res);
			// The answer uses the same 8-byte framing: the reply's length, four zero bytes, then
			// the reply.
			assertEquals(s(cat(int4(b(reply).length), zeros, b(reply))), s(res));
		} finally {
			conn.destroy();
			peer.close();
			server.close();
		}
	}

	@Test
	public void unknownDispatchAnswersE999AndBadProtocolStopsTheListener() throws Exception {
		int port = EsbTestServer.freePort();
		ConnectorConfig cc = new ConnectorConfig();
		cc.setChannel("NODISPATCH");
		cc.setProtocolClass("com.renribex.bobjesb.connector.impl.TCPProtocol");
		cc.setAttributes("port", String.valueOf(port));
		cc.setAttributes("dispatch", "NoSuchDispatch");
		ConnectExecutorExtendImpl cei = new ConnectExecutorExtendImpl();
		cei.setConfig(cc);
		Thread t = new Thread(cei);
		// As a daemon, the listener thread cannot keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		byte[] res = null;
		// Up to 50 tries, 100 ms apart (about 5 s), give the listener time to bind; a
		// ConnectException means it is not listening yet.
		for (int i = 0; i < 50 && res == null; i++) {
			try {
				// The frame "0000000001x" is a ten-digit length of 1 followed by the one-byte body
				// "x".
				res = send(port, b("0000000001x"));
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		// no packagetype: the reply is the exception message itself
		assertTrue(s(res), s(res).matches("\\d{10}\\[NODISPATCH_UnkownService#ESB01_0120_E999\\].*"));

		// With an unknown protocol class, run on the test thread throws ConnectorException with
		// message 2104 instead of serving.
		cc.setProtocolClass("com.renribex.bobjesb.connector.impl.NoSuchProtocol");
		cei.setConfig(cc);
		try {
			cei.run();
			fail();
		} catch (ConnectorException e) {
			assertEquals("2104", e.getMessage());
		}
	}
}
