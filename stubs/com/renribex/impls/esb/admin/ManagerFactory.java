package com.renribex.impls.esb.admin;

import com.dc.esb.container.ServiceContainer;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the bus node's management endpoint. An admin message (MXSD_MSG_TYPE=ADMIN_MESSAGE)
 * is logged with its sub type and answered with what this node has deployed on the bus: one line
 * per SCA service and listener, "sca CODE" / "listener CODE" (UTF-8).
 */
public class ManagerFactory {

	private static final Log log = LogFactory.getLog(ManagerFactory.class);

	private static final Manager manager = new Manager();

	public static Manager getManager() {
		return manager;
	}

	public static class Manager {

		public byte[] process(byte[] msg, Properties headers) {
			log.info("admin message [" + headers.getProperty("MXSD_ADMIN_SUB_TYPE") + "] of "
					+ (msg == null ? 0 : msg.length) + " bytes");
			StringBuilder sb = new StringBuilder();
			for (String code : ServiceContainer.getInstance().getServiceCodes()) {
				sb.append(code).append('\n');
			}
			try {
				return sb.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
