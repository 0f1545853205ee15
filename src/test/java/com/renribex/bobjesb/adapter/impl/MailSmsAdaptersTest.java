/*
 * Drives the mail adapter through the ADPMAIL HTTP channel against a GreenMail SMTP server on the
 * port named by the esb.adp.smtp.port system property. It calls the SMS adapter's doComm directly
 * against a gateway peer that records each command it receives into a list. data builds a request
 * from name/value pairs, and xml packs a reply to UTF-8 text for substring checks. Each SMS case
 * starts its own gateway peer and closes it in a finally.
 */
package com.renribex.bobjesb.adapter.impl;

import static com.renribex.bobjesb.EsbTestPeer.smsGateway;
import static com.renribex.bobjesb.EsbTestServer.adapter;
import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.postChannel;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.data.CompositeData;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renribex.bobjesb.EsbTestPeer;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MAILAdapter (channel ADPMAIL) against a GreenMail SMTP server and SMSAdapter against an SMS
 * gateway endpoint started here (EsbTestPeer.smsGateway), both on 127.0.0.1.
 */
public class MailSmsAdaptersTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	private static String xml(Object cd) throws Exception {
		return new String(DataTools.pack((CompositeData) cd), "UTF-8");
	}

	/**
	 * Both arrays are read as alternating name, value pairs, so an odd length throws
	 * ArrayIndexOutOfBoundsException on the last name; {"SERVICE_SCENE", "02"} gives one SYS_HEAD
	 * field SERVICE_SCENE=02.
	 */
	private static CompositeData data(String[] sysHead, String... fields) {
		CompositeData head = new CompositeData();
		for (int i = 0; i < sysHead.length; i += 2) {
			head.addField(sysHead[i], DataTools.getStringField(sysHead[i + 1]));
		}
		CompositeData cd = new CompositeData();
		cd.addStruct("SYS_HEAD", head);
		for (int i = 0; i < fields.length; i += 2) {
			cd.addField(fields[i], DataTools.getStringField(fields[i + 1]));
		}
		return cd;
	}

	@Test
	public void mailChannelSendsTheMailWithAttachmentAndServerDownIsE703() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(System.getProperty("esb.adp.smtp.port")), "127.0.0.1", "smtp"));
		smtp.setUser("esb@bank.test", "esb", "esbpwd");
		smtp.start();
		File attachment = File.createTempFile("statement", ".txt");
		Files.write(attachment.toPath(), "attached text".getBytes("UTF-8"));
		String mail = service(field("SERVICE_CODE", "MAIL0001") + field("FILE_PATH", attachment.getPath()),
				field("RECEIVE_MAIL_ADDRESS", "a@bank.test;b@bank.test") + field("SEND_MAIL_ADDRESS", "esb@bank.test")
						+ field("MAIL_TITLE", "Statement") + field("MAIL_CONTENT", "see attachment"));
		try {
			String res = postChannel("ADPMAIL", mail);
			assertTrue(res, res.contains(">0000<") && res.contains(">S<"));
			// RECEIVE_MAIL_ADDRESS lists two addresses separated by ';', so the test waits up to
			// 5000 ms for two delivered messages.
			assertTrue(smtp.waitForIncomingEmail(5000, 2));
			MimeMessage got = smtp.getReceivedMessages()[0];
			assertEquals("Statement", got.getSubject());
			// The mail is multipart: part 0 holds MAIL_CONTENT, and part 1 is the attachment named
			// after the temp file given in FILE_PATH.
			Multipart parts = (Multipart) got.getContent();
			assertEquals("see attachment", parts.getBodyPart(0).getContent());
			assertEquals(attachment.getName(), parts.getBodyPart(1).getFileName());
		} finally {
			smtp.stop();
			attachment.delete();
		}
		// With the server stopped and the attachment deleted in the finally, the same request must
		// come back with E703 rather than throw.
		assertTrue(postChannel("ADPMAIL", mail).contains(">E703<"));
	}

	@Test
	public void smsSingleAndBatchReachTheGateway() throws Exception {
		Adapter adapter = adapter("AdpSmsAdapter");
		List<String> got = new ArrayList<String>();
		EsbTestPeer peer = smsGateway(got);
		try {
			CompositeData single = data(new String[] { "SERVICE_SCENE", "02" }, "APP_ID", "9", "SEND_USER_ID", "u1",
					"CLIENT_TYPE", "1", "CLIENT_ID", "c1", "SEND_MODE", "0", "SEND_TIME", "", "MESSAGE", "hello",
					"SEND_TYPE", "1", "GLOBAL_TYPE", "0", "OBJECT_MOBILE", "13800000000");
			String res = xml(adapter.doComm(single));
			assertTrue(res, res.contains("RET_SMSCODE") && res.contains(">0<") && res.contains(">0000<"));
			// The gateway first saw a LOGIN and then a SINGLE command carrying APP_ID,
			// SEND_USER_ID, CLIENT_TYPE, CLIENT_ID, SEND_MODE, the empty SEND_TIME (hence the
			// double space) and MESSAGE, in that order.
			assertEquals("[LOGIN 7, SINGLE 9 u1 1 c1 0  hello]", got.toString());
		} finally {
			peer.close();
		}
		File batch = File.createTempFile("sms", ".txt");
		Files.write(batch.toPath(), "13800000000,hello".getBytes("UTF-8"));
		got.clear();
		// The first gateway was closed, so a fresh one is started on the same recorder, which is
		// cleared first.
		peer = smsGateway(got);
		try {
			String res = xml(adapter.doComm(data(new String[] { "SERVICE_SCENE", "01", "FILE_PATH", batch.getPath() })));
			assertTrue(res, res.contains(">0000<"));
			// Scene 01 sends the FILE_PATH file as a batch: the BATCH command carries the file's
			// name and its content line.
			assertEquals("[LOGIN 7, BATCH 7 " + batch.getName() + " 0 esb 13800000000,hello]", got.toString());
		} finally {
			peer.close();
			batch.delete();
		}
	}

	@Test
	public void smsRefusedLoginAndUnknownSceneGiveErrorReplies() throws Exception {
		Adapter adapter = adapter("AdpSmsAdapter");
		List<String> got = new ArrayList<String>();
		EsbTestPeer peer = smsGateway(got);
		// setConfig is called again after the attribute change so the adapter rereads it. The
		// finally restores "esbpwd" the same way, so later requests can log in.
		adapter.getConfig().getAttributes().put("pwd", "wrong");
		adapter.setConfig(adapter.getConfig());
		try {
			adapter.doComm(data(new String[] { "SERVICE_SCENE", "01", "FILE_PATH", "x" }));
			fail("sent without login");
		} catch (ExEsbException e) {
			assertEquals("E999", e.getErrorCode());
			// The refused login surfaces as E999, with the E703 exception kept as its cause.
			assertEquals("E703", ((ExEsbException) e.getCause()).getErrorCode());
		} finally {
			peer.close();
			adapter.getConfig().getAttributes().put("pwd", "esbpwd");
			adapter.setConfig(adapter.getConfig());
		}
		// Scene 03 is answered without the gateway, whose peer is already closed: code 0005 and
		// status F in a reply, not an exception.
		String res = xml(adapter.doComm(data(new String[] { "SERVICE_SCENE", "03" })));
		assertTrue(res, res.contains(">0005<") && res.contains(">F<"));
	}
}
