/*
 * Sends an SMTP mail with optional file attachments, built from fields of a CompositeData request,
 * and returns a CompositeData status. setConfig reads the host, credentials, timeout and optional
 * port. Each doComm call builds a new Session through the no-argument init, connects a Transport
 * with the configured credentials, sends through sendMail, and closes the Transport in finally
 * through disConnMail. sendMail reports a MessagingException as false, which is mapped to a
 * "9999"/"F" result. Session and connection failures instead surface as ExEsbException codes E703,
 * E704 or E999.
 */
package com.renribex.bobjesb.adapter.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.util.DataTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 邮件通讯适配器实现
 */
public class MAILAdapter implements Adapter {

	private static Log log = LogFactory.getLog(SMSAdapter.class);

	private AdapterConfig config;
	// 通讯地址
	private String address = "";
	// 用户名
	private String userName = "";
	// 连接超时时间
	private String timeOut = "";
	// 密码
	private String password = "";
	// 端口(未配置时为SMTP默认端口)
	private String port = null;

	/**
	 * Attribute keys read from AdapterConfig by init(AdapterConfig).
	 */
	private static final String ADDRESS = "address", USERNAME = "username",
			PASSWORD = "pwd", TIMEOUT = "timeout", PORT = "port";

	/**
	 * 报文处理
	 */
	public Object doComm(Object obj) {
		List lstFile = new ArrayList();
		Session sessionMail = null;
		Transport transport = null;
		CompositeData data = new CompositeData();
		if (log.isDebugEnabled()) {
			log.debug("邮件适配器执行开始");
		}

		// The request must be a CompositeData. Missing fields read as "" through getValue, so
		// absent values never appear as null.
		data = (CompositeData) obj;

		String receiveMailAddr = getValue(data, "RECEIVE_MAIL_ADDRESS");
		String sendMailAddr = getValue(data, "SEND_MAIL_ADDRESS");
		String mailTitle = getValue(data, "MAIL_TITLE");
		String mailContent = getValue(data, "MAIL_CONTENT");

		if (log.isDebugEnabled()) {
			log.debug("邮件Adapter接受数据为：" + "\n[" + data + "]");
		}

		// Attachment paths come from FILE_PATH inside the SYS_HEAD struct and are separated by
		// ';'. For example, "/tmp/a.txt;/tmp/b.pdf" yields two attachments, and an empty value
		// yields none.
		String strFileName = getValue(data.getStruct("SYS_HEAD"), "FILE_PATH");

		if (!"".equals(strFileName)) {
			String[] filenames = strFileName.split(";");
			for (String file : filenames) {
				if (file != null) {
					lstFile.add(file);
				}
			}
		}

		CompositeData retData = new CompositeData();
		try {
			JournalLogger.addJournalProp("destIp", receiveMailAddr);
			JournalLogger.addJournalProp("destPort", sendMailAddr);
			JournalLogger.addJournalProp("destReqTime",
					JournalLogger.getCurrentTime());

			// The Session must exist before connMail, and the Transport returned here is the one
			// sendMail uses and disConnMail closes.
			sessionMail = init();
			transport = connMail(sessionMail);
			boolean is_success = sendMail(sessionMail, transport, mailTitle,
					mailContent, receiveMailAddr, sendMailAddr, lstFile);

			JournalLogger.addJournalProp("destResTime",
					JournalLogger.getCurrentTime());
			// is_success is false only when sendMail caught a MessagingException while building or
			// sending the message.
			if (is_success) {
				// 成功
				retData = DataTools.getRetData(
						"0000",
						"邮件平台调用完成", "S");
			} else {
				// 失败
				retData = DataTools.getRetData("9999", "邮件发送失败",
						"F");
			}

			return retData;

		} catch (MessagingException e) {
			throw new ExEsbException("70",
					"E703", "邮件适配器异常，发送邮件异常", data, e);
		} catch (IOException e) {
			throw new ExEsbException("70",
					"E704", "邮件适配器IO异常", data, e);
		} catch (Exception e) {
			throw new ExEsbException("70",
					"E999", "邮件适配器异常", data, e);
		} finally {
			// The finally block runs after the return as well, so the Transport is closed on
			// success too. It is null when connMail failed before returning.
			disConnMail(transport);
		}
	}

	@Override
	public void setConfig(AdapterConfig config) {
		this.config = config;
		init(config);
	}

	/**
	 * 获取适配器配置
	 * 
	 * @return AdapterConfig
	 */
	@Override
	public AdapterConfig getConfig() {
		return this.config;
	}

	/**
	 * 初始化
	 * 
	 * @param config
	 *            配置
	 */
	private void init(AdapterConfig config) {
		// Any attribute absent from the config leaves the matching field null.
		address = config.getAttribute(ADDRESS);
		userName = config.getAttribute(USERNAME);
		password = config.getAttribute(PASSWORD);
		timeOut = config.getAttribute(TIMEOUT);
		port = config.getAttribute(PORT);
	}

	/**
	 * 1、定义发送邮件的服务器名称 2、向邮件服务器发出配置信息 3、设置用户信息
	 * 
	 * @return 用户信息
	 * @throws IOException
	 * @throws Exception
	 */
	private Session init() throws IOException, Exception {

		Properties propsMail = new Properties();
		// Properties is a Hashtable and rejects null values, so address and timeout must be
		// configured or this step throws a NullPointerException.
		propsMail.put("mail.smtp.host", address);
		// Enabling SMTP authentication makes the server require the user name and password passed
		// to connMail.
		propsMail.put("mail.smtp.auth", "true");
		// The timeout string is passed as is; JavaMail reads it as a socket read timeout in
		// milliseconds.
		propsMail.put("mail.smtp.timeout", timeOut);
		if (port != null) {
			propsMail.put("mail.smtp.port", port);
		}

		Session sessionMail = Session.getInstance(propsMail);
		sessionMail.setDebug(false);

		return sessionMail;
	}

	/**
	 * 连接邮件服务器 授权密码
	 * 
	 * @param sessionMail
	 *            用户信息
	 * @return Transport
	 * @throws Exception
	 * @throws IOException
	 * @throws MessagingException
	 */
	public Transport connMail(Session sessionMail)
			throws MessagingException, IOException, Exception {

		Transport transport = sessionMail.getTransport("smtp");
		// The configured address is used as the host, and the port comes from the session's
		// mail.smtp.port if it was set.
		transport.connect(address, userName, password);
		return transport;
	}

	/**
	 * 关闭邮件服务器
	 * 
	 * @param transport
	 */
	public void disConnMail(Transport transport) {

		// A failure while closing is swallowed, so it cannot mask the result or the exception from
		// doComm.
		try {
			if (transport != null) {
				transport.close();
			}

		} catch (MessagingException msgEx) {
		}
	}

	public boolean sendMail(Session sessionMail, Transport transport,
			String asMailTitle, String asMailContent, String asReviceMailAddr,
			String sendMailAddr, List lstFile) {

		boolean flag = false;
		MimeMessage message = new MimeMessage(sessionMail);

		try {

			// 发件人地址
			message.setFrom(new InternetAddress(sendMailAddr));
			String[] revicemailaddress = asReviceMailAddr.split(";");// 拆分收件人地址字符串
			InternetAddress[] ReviceMailAddr = new InternetAddress[revicemailaddress.length];
			int j=0;
			for (String mailaddress:revicemailaddress){
				if (j>revicemailaddress.length){
					break;
				}
				if (mailaddress!=null){
					ReviceMailAddr[j] = new InternetAddress(mailaddress);
					j++;
				}
			}

			message.addRecipients(Message.RecipientType.TO,// 收件人
					ReviceMailAddr);
			message.setSubject(asMailTitle);// 主题

			Multipart mpMail = new MimeMultipart();

			MimeBodyPart mbpText = new MimeBodyPart();// 邮件正文
			mbpText.setText(asMailContent);
			mpMail.addBodyPart(mbpText);

			// Each attachment becomes its own body part backed by a FileDataSource, and the file's
			// base name is used as the attachment name.
			for (int i = 0; i < lstFile.size(); i++) {

				String strFileName = (String) lstFile.get(i);// 附件

				MimeBodyPart mbpFile = new MimeBodyPart();
				FileDataSource fdsMail = new FileDataSource(strFileName);

				mbpFile.setDataHandler(new DataHandler(fdsMail));
				mbpFile.setFileName(fdsMail.getName());

				mpMail.addBodyPart(mbpFile);
			}

			// The caller's list is emptied once all attachment parts have been built.
			lstFile.clear();

			message.setContent(mpMail);
			// saveChanges updates the MIME headers to match the content before sending.
			message.saveChanges();
			// The message goes to every address added as TO above.
			transport.sendMessage(message, message.getAllRecipients());// 发送邮件
			flag = true;
			
		} catch (MessagingException msgEx) {
			log.error("MessagingException",msgEx);
		}

		return flag;
	}

	/**
	 * A missing field returns "" rather than null, which lets callers compare with "" and call
	 * split safely.
	 */
	private String getValue(CompositeData cd, String name) {
		Field field = cd.getField(name);
		if (field == null) {
			return "";
		}
		return field.strValue();
	}
}
