/*
 * Builds a temporary install root that holds a copy of the sample esbconfig.properties and a
 * generated security.properties, then constructs GlobalConfig while com.dc.install_path points
 * there. The tests then check that messages built by the CBOD and BEIS peer libraries arrive
 * encrypted and that the package converters decrypt them. A CBOD message altered to claim a system
 * with no registered key is refused with error code E311.
 */
package com.renribex.bobjesb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.bob.esb.beis.msg.BEISMessage;
import com.bob.esb.beis.msg.BEISMessageFactory;
import com.bob.front.cbod.msg.CBODMSG;
import com.bob.front.cbod.msg.CBODMessageFactory;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.conv.packconv.BEISPackageConverter;
import com.renribex.bobjesb.conv.packconv.CBODPackageConverter;
import com.renribex.bobjesb.exception.ExEsbException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GlobalConfig registers the keys of a security.properties made here, and the CBOD and BEIS
 * converters then read messages encrypted under them.
 */
public class GlobalConfigSecurityTest {

	@BeforeClass
	public static void loadKeys() throws Exception {
		EsbTestServer.start();
		File root = Files.createTempDirectory("esbroot").toFile();
		File conf = new File(root, "conf");
		conf.mkdirs();
		new File(root, "swap").mkdirs();
		Files.copy(new File("src/main/esbroot/conf/esbconfig.properties").toPath(),
				new File(conf, "esbconfig.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Each entry has the form CHANNEL:base64 key. The CBOD key is 16 ASCII bytes and the BEIS
		// key 24.
		String cbodKey = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes("US-ASCII"));
		String beisKey = Base64.getEncoder().encodeToString("beis-key-of-24-bytes-ok!".getBytes("US-ASCII"));
		Files.write(new File(conf, "security.properties").toPath(),
				("CBODVALUE=TCBOD1:" + cbodKey + "\nBEISVALUE=TBEIS1:" + beisKey + "\n").getBytes("US-ASCII"));
		// The property is changed only around the constructor and then restored, or cleared if it
		// had no value, so other tests keep the original install path.
		String old = System.getProperty("com.dc.install_path");
		System.setProperty("com.dc.install_path", root.getPath());
		try {
			new GlobalConfig();
		} finally {
			if (old == null) {
				System.clearProperty("com.dc.install_path");
			} else {
				System.setProperty("com.dc.install_path", old);
			}
		}
	}

	private static byte[] cbodRequest(String channel) throws Exception {
		// Builds an outgoing CBOD message for the given system channel with a single body field,
		// ACCT_NO, and empty maps for the other parts.
		CBODMSG peer = CBODMessageFactory.createMessage("OUTPUT", "GBK", true, 0, channel);
		HashMap<String, String> body = new HashMap<String, String>();
		body.put("ACCT_NO", "6222020200001111");
		return peer.convertMessage(new HashMap<String, String>(), new HashMap<String, String>(),
				new HashMap<String, Object>(), body);
	}

	private static CompositeData unpackCbod(byte[] request) {
		CBODPackageConverter converter = new CBODPackageConverter();
		converter.setMessageType("INPUT");
		// With security switched on, unpack has to decrypt the message before reading it. The
		// converter fills the passed CompositeData in place.
		converter.setSecurityFlag("true");
		converter.setCcsid("0");
		converter.setEncoding("GBK");
		CompositeData data = new CompositeData();
		converter.unpack(new InputPacket(request), data, new IOConfig());
		return data;
	}

	@Test
	public void cbodConverterDecryptsWithRegisteredKey() throws Exception {
		byte[] request = cbodRequest("TCBOD1");
		// ISO-8859-1 maps each byte to exactly one char, so the account number would show up here
		// if it were sent in plain text.
		assertFalse(new String(request, "ISO-8859-1").contains("6222020200001111"));
		CompositeData data = unpackCbod(request);
		assertEquals("6222020200001111",
				data.getStruct("CBOD").getStruct("CBOD_BODY").getField("ACCT_NO").strValue());
	}

	@Test
	public void cbodMessageOfUnknownSystemIsRejected() throws Exception {
		byte[] request = cbodRequest("TCBOD1");
		// the same message claiming a system that has no key
		byte[] forged = request.clone();
		// Overwrites six bytes at offset 23 with TCBODX, which is as long as TCBOD1, so the
		// message length stays the same.
		System.arraycopy("TCBODX".getBytes("US-ASCII"), 0, forged, 23, 6);
		try {
			unpackCbod(forged);
			fail("a message of a system without key must not unpack");
		} catch (ExEsbException e) {
			assertEquals("E311", e.getErrorCode());
		}
	}

	@Test
	public void beisConverterDecryptsWithRegisteredKey() throws Exception {
		BEISMessage peer = BEISMessageFactory.INSTANCE.createBEISMessage();
		peer.setAreaCode("0100");
		peer.setOrigSender("TBEIS1");
		peer.setXMLMSG("<Msg xmlns=\"abcd.01.000001.01.001\"><SYS_HEAD><CONSUMER_ID>TBEIS1</CONSUMER_ID></SYS_HEAD>"
				+ "<Name>bob</Name></Msg>");
		byte[] frame = peer.getBytesMessage();
		assertEquals("1", peer.getSecurityflag());
		assertFalse(new String(frame, "ISO-8859-1").contains("bob"));
		BEISPackageConverter converter = new BEISPackageConverter();
		converter.setmessageType("INPUT");
		CompositeData data = new CompositeData();
		converter.unpack(new InputPacket(frame), data, new IOConfig());
		assertEquals("bob", data.getField("Name").strValue());
		// SERVICE_CODE is not in the posted XML, so this value comes from the converter while
		// unpacking.
		assertEquals("ABCD0100000101", data.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue());
	}
}
