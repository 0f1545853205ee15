/*
 * Stand-in for the SMS gateway client's single-message sender: hands one message with its
 * values to the configured endpoint (protocol in SmsClient) and answers the endpoint's result.
 */
package com.lansoft.sms.appinterface.client;

import java.io.IOException;

public class SingleSend extends SmsClient {

	public SingleSend(String host, int port, String user, String password) {
		this(host, port, user, password, 0);
	}

	public SingleSend(String host, int port, String user, String password, int appId) {
		super(host, port, user, password, appId);
	}

	/** Writes UTF "SINGLE" then the values in the order given (ints as int, texts as UTF). */
	public int sendSms(int appId, String userId, int clientType, String clientId, int sendMode,
			String sendTime, String message, int sendType, String sourceMobile, int globalType,
			String deptId, String destMobile, String theme) throws IOException {
		if (out == null) {
			throw new IOException("not connected");
		}
		out.writeUTF("SINGLE");
		out.writeInt(appId);
		out.writeUTF(userId);
		out.writeInt(clientType);
		out.writeUTF(clientId);
		out.writeInt(sendMode);
		out.writeUTF(sendTime);
		out.writeUTF(message);
		out.writeInt(sendType);
		out.writeUTF(sourceMobile);
		out.writeInt(globalType);
		out.writeUTF(deptId);
		out.writeUTF(destMobile);
		out.writeUTF(theme);
		return result();
	}
}
