/*
 * Talks to the file connector on the esb.file.port port with raw frames. A frame of "+P", a
 * three-digit name length, the name, a ten-digit body length and the body stores a file under
 * src/main/esbroot/files. A frame of "+G" plus the name length and name reads it back as 0000, the
 * ten-digit length and the content.
 */
package com.renribex.bobjesb.connector.impl;

import static com.renribex.bobjesb.EsbTestServer.b;
import static com.renribex.bobjesb.EsbTestServer.cat;
import static com.renribex.bobjesb.EsbTestServer.s;
import static com.renribex.bobjesb.EsbTestServer.send;
import static org.junit.Assert.assertEquals;

import com.renribex.bobjesb.EsbTestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sample file connector: +P stores a file under its filepath, +G sends it back. */
public class ESBTCPFileConnectorImplTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	@Test
	public void putStoresFileAndGetFetchesIt() throws Exception {
		String name = "put-" + System.nanoTime() + ".txt";
		String content = "file content 文件";
		byte[] data = b(content);
		// The body length counts the bytes from b, not characters, because the content holds
		// non-ASCII text.
		String head = String.format("+P%03d", name.length()) + name + String.format("%010d", data.length);
		assertEquals("0000", s(send("esb.file.port", cat(b(head), data))));
		File stored = new File("src/main/esbroot/files/" + name);
		try {
			assertEquals(content, s(Files.readAllBytes(stored.toPath())));
			assertEquals("0000" + String.format("%010d", data.length) + content,
					s(send("esb.file.port", b(String.format("+G%03d", name.length()) + name))));
		} finally {
			stored.delete();
		}
	}

	@Test
	public void badRequestsGetTheirCodes() throws Exception {
		// Each malformed frame gets its own four-digit code: wrong leading sign, unknown operation
		// letter, a name containing "../", and a file that does not exist.
		assertEquals("9001", s(send("esb.file.port", b("-P003abc"))));
		assertEquals("9002", s(send("esb.file.port", b("+X003abc"))));
		assertEquals("9004", s(send("esb.file.port", b("+G006../abc"))));
		assertEquals("9011", s(send("esb.file.port", b("+G011nosuch.file"))));
	}
}
