/*
 * Exercises connector plugins that work on the raw bytes of a channel. PLGCRYPT, and PLGTCP over
 * TCP, decrypt requests and encrypt replies with DESede, while PLGCODE transcodes GBK. The des
 * helper rebuilds the key from the channel name and today's date, so the test can encrypt what it
 * sends and decrypt what it gets. A reply that this key cannot decrypt makes doFinal throw, which
 * fails the test.
 */
package com.renribex.bobjesb.plugin;

import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.send;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Connector plugins on the sample HTTP channels PLGCRYPT and PLGCODE. */
public class ConnectorPluginTest {

	/**
	 * A request with only SERVICE_CODE in its head and an empty body.
	 */
	private static String request(String serviceCode) {
		return service(field("SERVICE_CODE", serviceCode), "");
	}

	private static byte[] des(int mode, byte[] data) throws Exception {
		return des("PLGCRYPT", mode, data);
	}

	/** DESede with the key channel + yyyyMMdd: padded to 24 bytes with the byte 8 - length % 8. */
	private static byte[] des(String channel, int mode, byte[] data) throws Exception {
		// Channel plus the eight-digit date, copied into 24 bytes with zeros beyond the text.
		byte[] key = Arrays.copyOf((channel + new SimpleDateFormat("yyyyMMdd").format(new Date())).getBytes("UTF-8"), 24);
		int n = (channel + "yyyyMMdd").length();
		// n uses the pattern, which has the length of the formatted date. For PLGCRYPT, n = 16 and
		// bytes 16 to 23 become 8 - 16 % 8 = 8. For PLGTCP, n = 14 and bytes 14 to 23 become 8 -
		// 14 % 8 = 2.
		Arrays.fill(key, n, 24, (byte) (8 - n % 8));
		// Plain "DESede" takes the provider's default mode and padding, which must match the
		// plugin's own.
		Cipher c = Cipher.getInstance("DESede");
		c.init(mode, new SecretKeySpec(key, "DESede"));
		return c.doFinal(data);
	}

	@Test
	public void encryptedRequestIsAnsweredEncrypted() throws Exception {
		byte[] reply = postChannel("PLGCRYPT", des(Cipher.ENCRYPT_MODE, request("HELLO").getBytes("UTF-8")));
		String xml = new String(des(Cipher.DECRYPT_MODE, reply), "UTF-8");
		// The decrypted reply must hold the greeting and the success status S.
		assertTrue(xml, xml.contains("hello") && xml.contains(">S<"));
	}

	@Test
	public void undecryptableRequestIsAnsweredWithEncryptedError() throws Exception {
		// The request is sent unencrypted, so the plugin cannot decrypt it, yet its reply still
		// decrypts with the channel key.
		byte[] reply = postChannel("PLGCRYPT", request("HELLO").getBytes("UTF-8"));
		String xml = new String(des(Cipher.DECRYPT_MODE, reply), "UTF-8");
		// the plugin puts its E001 reply in place of the request, which identifies no service
		assertTrue(xml, xml.contains(">F<") && !xml.contains("hello"));
	}

	@Test
	public void gbkRequestIsTranscodedAndGetsChannelIdAndGbkReply() throws Exception {
		String ok = new String(postChannel("PLGCODE", request("问候").getBytes("GBK")), "GBK");
		assertTrue(ok, ok.contains("hello") && ok.contains(">S<"));
		String failed = new String(postChannel("PLGCODE", request("再见").getBytes("GBK")), "GBK");
		// The first code is served. The second is not identified, and the failure text must come
		// back readable as GBK.
		assertTrue(failed, failed.contains("服务识别结果为空"));
	}

	@Test
	public void tcpFrameIsDecryptedAndAnsweredEncrypted() throws Exception {
		byte[] body = des("PLGTCP", Cipher.ENCRYPT_MODE, request("HELLO").getBytes("UTF-8"));
		// A frame is the body length as ten zero-padded digits, for example 48 bytes as
		// 0000000048, followed by the encrypted body. The port is looked up under the
		// esb.plugin.tcp.port key.
		byte[] reply = send("esb.plugin.tcp.port", cat(b(String.format("%010d", body.length)), body));
		// The reply uses the same framing: its first ten digits equal the number of bytes after
		// them.
		assertEquals(reply.length - 10, Integer.parseInt(new String(reply, 0, 10, "UTF-8")));
		String xml = new String(des("PLGTCP", Cipher.DECRYPT_MODE, Arrays.copyOfRange(reply, 10, reply.length)), "UTF-8");
		assertTrue(xml, xml.contains("hello") && xml.contains(">S<"));
	}
}
