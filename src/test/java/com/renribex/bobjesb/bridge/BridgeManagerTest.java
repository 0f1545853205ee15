package com.renribex.bobjesb.bridge;

import static org.junit.Assert.assertTrue;

import com.renribex.bobjesb.EsbTestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BridgeManager.dispatch after OutBridgeServlet has started: the dispatcher and service system
 * come from the service's composite in EAI_HOME/../upload/<code>_AppBaseService.jar, made here.
 */
public class BridgeManagerTest {

	private static File jar;

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
		jar = new File(System.getProperty("EAI_HOME") + "/../upload/BUSB0001_AppBaseService.jar");
		jar.getParentFile().mkdirs();
		byte[] composite = ("<composite name=\"AppBaseService\"><component name=\"AppBaseService\">"
				+ "<property name=\"dispatcher\">ApplicationDispatchImpl</property>"
				+ "<property name=\"servicesystem\">BUSPROV</property></component></composite>").getBytes("UTF-8");
		ZipEntry entry = new ZipEntry("META-INF/sca-deployables/AppBaseService.composite");
		// stored, not deflated: OutBridge reads the entry in one read of available() bytes
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(composite.length);
		CRC32 crc = new CRC32();
		crc.update(composite);
		entry.setCrc(crc.getValue());
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(entry);
		out.write(composite);
		out.close();
	}

	@AfterClass
	public static void removeJar() {
		jar.delete();
		jar.getParentFile().delete();
	}

	private static String request(String code) {
		return "<service><sys-header><data name=\"SYS_HEAD\"><struct><data name=\"SERVICE_CODE\">"
				+ "<field type=\"string\" length=\"8\">" + code + "</field></data></struct></data></sys-header>"
				+ "<body/></service>";
	}

	@Test
	public void dispatchesThroughTheDispatcherOfTheUploadedComposite() throws Exception {
		byte[] res = (byte[]) new BridgeManager().dispatch(request("BUSB0001").getBytes("UTF-8"), "BUSB0001");
		String xml = new String(res, "UTF-8");
		assertTrue(xml, xml.contains(">20260001<") && xml.contains(">0000<"));
	}

	@Test
	public void serviceCodeOutsideUploadOrWithoutJarGetsTheErrorReply() throws Exception {
		for (String code : new String[] { "../BUSB0001", "BUSX0001" }) {
			byte[] res = (byte[]) new BridgeManager().dispatch(request("BUSB0001").getBytes("UTF-8"), code);
			assertTrue(code, new String(res, "UTF-8").contains(">EEEE<"));
		}
	}
}
