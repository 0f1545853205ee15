/*
 * Stand-in for the SMS gateway client's batch sender: hands the content of a batch file to the
 * configured endpoint (protocol in SmsClient) and answers the endpoint's result.
 */
package com.lansoft.sms.appinterface.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class BatchSend extends SmsClient {

	public BatchSend(String host, int port, String user, String password) {
		this(host, port, user, password, 0);
	}

	public BatchSend(String host, int port, String user, String password, int appId) {
		super(host, port, user, password, appId);
	}

	/**
	 * Writes UTF "BATCH", int appId, UTF file name, int type, UTF user, int length and the file
	 * content. logFlag and result are taken for the library's own logging and are not used here.
	 * A missing file throws FileNotFoundException.
	 */
	public int sendSms(int appId, String fileName, int type, String user, int logFlag, Object result)
			throws IOException {
		File file = new File(fileName);
		if (!file.isFile()) {
			throw new java.io.FileNotFoundException(fileName);
		}
		byte[] content = Files.readAllBytes(file.toPath());
		if (out == null) {
			throw new IOException("not connected");
		}
		out.writeUTF("BATCH");
		out.writeInt(appId);
		out.writeUTF(file.getName());
		out.writeInt(type);
		out.writeUTF(user);
		out.writeInt(content.length);
		out.write(content);
		return result();
	}
}
