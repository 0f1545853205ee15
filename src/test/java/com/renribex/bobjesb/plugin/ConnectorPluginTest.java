package com.renribex.bobjesb.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Connector plugins on the sample HTTP channels PLGCRYPT and PLGCODE. */
public class ConnectorPluginTest {

	static String request(String serviceCode) {
		return "<service><sys-header><data name=\"SYS_HEAD\"><struct><data name=\"SERVICE_CODE\">"
				+ "<field type=\"string\" length=\"5\">" + serviceCode + "</field></data></struct></data>"
				+ "</sys-header><body/></service>";
	}

	static byte[] post(String channel, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(EsbTestServer.start() + "/" + channel + "/action.do")
				.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		OutputStream os = conn.getOutputStream();
		os.write(body);
		os.close();
		assertEquals(200, conn.getResponseCode());
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = is.read(b)) > 0;) {
			bos.write(b, 0, n);
		}
		return bos.toByteArray();
	}

	private static byte[] des(int mode, byte[] data) throws Exception {
		return des("PLGCRYPT", mode, data);
	}

	/** DESede with the key channel + yyyyMMdd: padded to 24 bytes with the byte 8 - length % 8. */
	private static byte[] des(String channel, int mode, byte[] data) throws Exception {
		byte[] key = Arrays.copyOf((channel + new SimpleDateFormat("yyyyMMdd").format(new Date())).getBytes("UTF-8"), 24);
		int n = (channel + "yyyyMMdd").length();
		Arrays.fill(key, n, 24, (byte) (8 - n % 8));
		Cipher c = Cipher.getInstance("DESede");
		c.init(mode, new SecretKeySpec(key, "DESede"));
		return c.doFinal(data);
	}

	@Test
	public void encryptedRequestIsAnsweredEncrypted() throws Exception {
		byte[] reply = post("PLGCRYPT", des(Cipher.ENCRYPT_MODE, request("HELLO").getBytes("UTF-8")));
		String xml = new String(des(Cipher.DECRYPT_MODE, reply), "UTF-8");
		assertTrue(xml, xml.contains("hello") && xml.contains(">S<"));
	}

	@Test
	public void undecryptableRequestIsAnsweredWithEncryptedError() throws Exception {
		byte[] reply = post("PLGCRYPT", request("HELLO").getBytes("UTF-8"));
		String xml = new String(des(Cipher.DECRYPT_MODE, reply), "UTF-8");
		// the plugin puts its E001 reply in place of the request, which identifies no service
		assertTrue(xml, xml.contains(">F<") && !xml.contains("hello"));
	}

	@Test
	public void gbkRequestIsTranscodedAndGetsChannelIdAndGbkReply() throws Exception {
		String ok = new String(post("PLGCODE", request("问候").getBytes("GBK")), "GBK");
		assertTrue(ok, ok.contains("hello") && ok.contains(">S<"));
		String failed = new String(post("PLGCODE", request("再见").getBytes("GBK")), "GBK");
		assertTrue(failed, failed.contains("服务识别结果为空"));
	}

	@Test
	public void tcpFrameIsDecryptedAndAnsweredEncrypted() throws Exception {
		EsbTestServer.start();
		byte[] body = des("PLGTCP", Cipher.ENCRYPT_MODE, request("HELLO").getBytes("UTF-8"));
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("esb.plugin.tcp.port")))) {
			s.setSoTimeout(20000);
			s.getOutputStream().write(String.format("%010d", body.length).getBytes("UTF-8"));
			s.getOutputStream().write(body);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = s.getInputStream().read(b)) > 0;) {
				bos.write(b, 0, n);
			}
			byte[] reply = bos.toByteArray();
			assertEquals(reply.length - 10, Integer.parseInt(new String(reply, 0, 10, "UTF-8")));
			String xml = new String(des("PLGTCP", Cipher.DECRYPT_MODE, Arrays.copyOfRange(reply, 10, reply.length)), "UTF-8");
			assertTrue(xml, xml.contains("hello") && xml.contains(">S<"));
		}
	}
}
