/*
 * Loads every file ending in .xml (any letter case) from a directory under the EAI_HOME system
 * property, parses each with dom4j, and keeps the documents in one static map keyed by the file
 * name without its extension. Creating an instance, directly or through getInstance, runs init,
 * which builds the directory path and calls the loader. The static lookup reads that same map, so
 * it finds documents only after some instance has been built. A file that fails to parse is logged
 * and skipped, and a missing directory is logged with nothing loaded, but an unset EAI_HOME
 * throws.
 */
package com.renribex.bobjesb.config;

import com.renribex.bobjesb.exception.ExEsbException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class TCXMLConfigStore {
	/* 公用日志操作 */
	private static Log log = LogFactory.getLog(TCXMLConfigStore.class);
	/* 已加载的XML报文，按报文代码索引 */
	private static Map<String, Document> xmlMap = Collections.synchronizedMap(new HashMap<String, Document>());
	public static String xmlMsgPath = "shared/idov/xmlmsg/";
	public static TCXMLConfigStore tcXMLConfigStore = null;
	public static final String EAIHOME = "EAI_HOME";

	public TCXMLConfigStore(String xmlmsgpath) {
		init(xmlmsgpath);
	}

	/**
	 * Only the first call's path is used; later calls ignore their argument and return the same
	 * instance.
	 */
	public synchronized static TCXMLConfigStore getInstance(String xmlmsgpath) {
		if (tcXMLConfigStore == null) {
			tcXMLConfigStore = new TCXMLConfigStore(xmlmsgpath);
		}
		return tcXMLConfigStore;
	}

	/**
	 * 初始化ConfigStore
	 */
	public void init(String xmlmsgpath) {
		String strDirectory = null;
		String eaiHome = System.getProperty(EAIHOME);
		if (eaiHome == null || eaiHome.equals("")) {
			throw new ExEsbException("30", "E312", "Can't find system property:[EAI_HOME]!", null);
		} else {
			// For example, EAI_HOME=/opt/eai with "shared/idov/xmlmsg/" gives
			// /opt/eai/shared/idov/xmlmsg/ on Unix.
			strDirectory = eaiHome + File.separator + xmlmsgpath;
		}
		if (log.isDebugEnabled()) {
			log.debug("Load XML Message by directory:[" + strDirectory + "]...");
		}
		loadXMLMessageByDirectory(strDirectory);

	}

	/**
	 * 通过messageCode返回xml文档
	 * 
	 * @param msgCode
	 * @return
	 */
	public static Document getXMLMessageByMessageCode(String msgCode) {
		Document doc = null;
		synchronized (xmlMap) {
			doc = xmlMap.get(msgCode);
			// An unknown code throws rather than returning null, so callers get either a document
			// or an exception.
			if (doc == null) {
				throw new ExEsbException("30", "E312", "Can't find msg:[" + msgCode + "]'s  xml!", null);
			}
		}
		return doc;
	}

	/**
	 * 取XMl文件
	 * 
	 * @param directory
	 */
	private static void loadXMLMessageByDirectory(String directory) {
		File file = null;
		File[] fileList = null;
		File everyFile = null;
		String fileName = "";
		String msgCode = "";
		try {
			file = new File(directory);
			if (!file.exists() || !file.isDirectory()) {
				// This is caught by the outer handler and only logged, so init returns normally
				// with no documents added.
				throw new Exception("[" + directory + "]is not exists or not a directory!");
			}
			fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				try {
					everyFile = fileList[i];
					fileName = everyFile.getName();
					if (fileName.toUpperCase().endsWith(".XML")) {
						// 去掉扩展名（不区分大小写）作为报文代码
						msgCode = fileName.substring(0, fileName.length() - ".xml".length());
						if (log.isDebugEnabled()) {
							log.debug("Load XML Message:[" + msgCode + "] being...");
						}
						synchronized (xmlMap) {
							SAXReader saxreader = new SAXReader();
							// 不解析外部实体
							saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
							saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							saxreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							Document doc = saxreader.read(everyFile);
							xmlMap.put(msgCode, doc);
						}
						if (log.isDebugEnabled()) {
							log.debug("Load XML Message:[" + msgCode + "] end...");
						}
					}
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("Load XML Message for msgCode:[" + msgCode + "] catch exception!", e);
					}
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Load XML Message catch exception!", e);
			}
		}
	}
}
