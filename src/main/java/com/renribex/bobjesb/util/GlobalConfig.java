/*
 * Loads the esbconfig.properties settings found under the install path into a shared map,
 * registers base64-decoded per-system keys from security.properties with the CBOD and BEIS
 * security helpers, and keeps a rolling sequence number mirrored in a temp file. One instance is
 * built eagerly when the class loads. Its constructor must run loadConfig first, because the other
 * two steps read EAIHOME and the loaded settings. getSEQNO formats the current number, advances it
 * within the configured width and bounds, and rewrites the file under the map's lock, so callers
 * on different threads get distinct values.
 */
package com.renribex.bobjesb.util;

import com.bob.esb.beis.helper.impl.BEISHelperProvider;
import com.bob.front.cbod.utils.CBODSecurityTools;
import com.bob.front.cbod.utils.CBODTools;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlobalConfig {

	/**
	 * 日志对象
	 */
	private static Log log = LogFactory.getLog(GlobalConfig.class);

	/**
	 * Built during class initialization, so a missing install path or esbconfig.properties makes
	 * the first use of this class fail with the constructor's exception.
	 */
	private static GlobalConfig globalConfig = new GlobalConfig();

	/**
	 * 程序實例化ID
	 */
	public static final String instanceID = "com.renribex.esb.client.instanceid";

	/**
	 * 暫存檔檔名
	 */
	public static final String fileStorePath = "fileStorePath";
	
	/**
	 * 流水號生成個數預設值(默認6個)
	 */
	public static final String seqNOCountFlag = "SeqNOCount";
	/**
	 * 流水號生成個數預設值(默認6個)
	 */
	public static final int DefaultseqNOCount = 6;
	/**
	 * 流水號生成起始值
	 */
	public static final String seqNOMinFlag = "SeqNOMin";
	/**
	 * 流水號生成起始值
	 */
	public static final int DefaultSeqNOMin = 1;
	/**
	 * 流水號生成結束值
	 */
	public static final String seqNOMaxFlag = "SeqNOMax";
	/**
	 * 流水號生成結束值預設
	 */
	public static final int DefaultSeqNOMax = 999999;
	
	/**
	 * 當前流水號標識值
	 */
	public static final String currentSEQNOFlag = "currentSEQNO";
	
	
	/**
	 * 标识pack体系,CBOD报文拆组包配置参数
	 */
	private final static String SECURITY_DELIMITER = ";";
	/**
	 * 标识pack体系,CBOD报文拆组包配置参数
	 */
	private final static String SECURITY_KEY_VALUE_DELIMITER = ":";
	
	/**
	 * 全局参数配置
	 */
	private HashMap globalConfigMap = new HashMap();
	
	/**
	 * 标识pack体系,CBOD报文拆组包配置参数
	 */
	private HashMap securityMap = new HashMap();

	/**
	 * 存放前置流水文件中最大流水號的變數
	 */
	private Map<Integer, Long> seqNOMap = Collections.synchronizedMap(new HashMap<Integer, Long>());

	/**
	 * 流水號檔案名
	 */
	private String seqNOFileName = null;

	/**
	 * 系统环境变量
	 */
	private String EAIHOME;

	/**
	 * 配置文件
	 */
	private String configFilePath = "conf/";

	/**
	 * Order matters: loadConfig sets EAIHOME and fills globalConfigMap, initSEQNOConfig reads
	 * SeqNOMin from that map, and initSecurityMap builds its path from EAIHOME.
	 */
	public GlobalConfig() {
		// 加载配置文件
		loadConfig();
		// 初始化流水號
		initSEQNOConfig();
		// 初始化安全密钥
		initSecurityMap();
	}

	/**
	 * 取得单态全局参数配置
	 */
	public synchronized static GlobalConfig getInstance() {
		// The field is already set at class load, so this branch constructs only when it is null;
		// the synchronized modifier then keeps two callers from building two instances.
		if (globalConfig == null)
			globalConfig = new GlobalConfig();
		return globalConfig;
	}

	/**
	 * Returns the live map, so a caller's changes are seen by every later getGlobalConfig call.
	 */
	public HashMap getGlobalConfigMap() {
		return globalConfigMap;
	}

	/**
	 * 取得全局参数配置值
	 */
	public String getGlobalConfig(String key) {
		// Returns null when the key was absent from esbconfig.properties.
		return (String) globalConfigMap.get(key);
	}

	/**
	 * 取得流水文件名
	 */
	public String getSeqNOFileName() {
		return seqNOFileName;
	}

	/**
	 * 加载全局配置文件
	 */
	private void loadConfig() {
		// 读取系统安装目录
		EAIHOME = System.getProperty("com.dc.install_path");
		// A null or empty install path stops construction with ExEsbException code E999 before any
		// file is read.
		if (EAIHOME == null || EAIHOME.equals("")) {
			if (log.isErrorEnabled())
				log.error("系统配置信息缺少[EAI_HOME]");
			throw new ExEsbException("10",
					"E999", "系统缺少com.dc.install_path]配置信息", null);
		}
		// For an install path of /opt/esb and a "/" separator, this resolves to
		// /opt/esb/conf/esbconfig.properties.
		String propertiesFile = EAIHOME + File.separator + configFilePath
				+ "esbconfig.properties";
		loadProperties(propertiesFile, globalConfigMap);
	}

	/**
	 * 初始化安全密鑰
	 */
	public void initSecurityMap() {
		// 读取系统安装目录
		String propertiesFile = EAIHOME + File.separator + configFilePath
				+ "security.properties";
		File file = new File(propertiesFile);
		// A missing security.properties is not an error: no keys are registered and the method
		// returns quietly.
		if (!file.exists()) {
			// 不需要获取密钥,直接返回
			if (log.isDebugEnabled()) {
				log.debug("CBOD初始化配置security.properties文件不存在...,文件路径：propertiesFile["
						+ propertiesFile + "]");
			}
			return;
		}
		// 加载配置文件
		loadProperties(propertiesFile, securityMap);
		try {
			// When the file exists it must hold CBODVALUE; without it this call throws, and the
			// catch below rewraps the exception as ExEsbException E312.
			String securitys = securityMap.get("CBODVALUE")
					.toString();
			// A value such as A:k1;B:k2 splits into two entries, and each entry then splits into a
			// system id and a base64 key.
			if (null != securitys) {
				// 字符串格式: 系统标识:密钥;系统标识:密钥
				String[] strSecurityMap = securitys
						.split(SECURITY_DELIMITER);
				// 字符串格式: 系统标识:密钥
				String[] strSecurityKeyValue = null;
				// String Key标识
				String strSecurityKey = null;
				// String Value值-密钥
				String strSecurityValue = null;
				// 密钥字节描述
				byte[] bytesSecurityValue = null;
				if (null != strSecurityMap) {
					for (int i = 0; i < strSecurityMap.length; i++) {
						if (null != strSecurityMap[i]) {
							// With a limit of -1, the split keeps an empty trailing field, so
							// SYS1: gives an empty key value. An entry with no colon gives a
							// one-element array, and reading index 1 throws, which ends the whole
							// load through the catch below.
							strSecurityKeyValue = strSecurityMap[i].split(
									SECURITY_KEY_VALUE_DELIMITER, -1);
							strSecurityKey = strSecurityKeyValue[0];
							strSecurityValue = strSecurityKeyValue[1];
							// BASE64解码
							bytesSecurityValue = CBODTools.base64Decoder(strSecurityValue);
							if (log.isDebugEnabled()) {
								log.debug(new StringBuffer()
										.append("CBOD报文拆组包,密钥配置设置,系统标识:[")
										.append(strSecurityKey)
										.append("],密钥:[")
										.append("******").append("]..."));
							}

							// 添加[系统标识]
							CBODSecurityTools.setKey(strSecurityKey,
									bytesSecurityValue);
							// Each CBODVALUE key goes to both CBODSecurityTools and the BEIS
							// helper, while BEISVALUE entries below go only to the BEIS helper.
							BEISHelperProvider.getBEISSecurityHelper().setSystemKey(strSecurityKey, bytesSecurityValue);
						}
					}
				}
			}
			// BEISVALUE is optional, unlike CBODVALUE; it is parsed by the same rules.
			if(securityMap.get("BEISVALUE")!= null){
				String securitybeis = securityMap.get("BEISVALUE").toString();
				if(null != securitybeis){
					String[] strSecurityMap = securitybeis
							.split(SECURITY_DELIMITER);
					String[] strSecurityKeyValue = null;
					String strSecurityKey = null;
					String strSecurityValue = null;
					byte[] bytesSecurityValue = null;
					if (null != strSecurityMap) {
						for (int i = 0; i < strSecurityMap.length; i++) {
							if (null != strSecurityMap[i]) {
								strSecurityKeyValue = strSecurityMap[i].split(
										SECURITY_KEY_VALUE_DELIMITER, -1);
								strSecurityKey = strSecurityKeyValue[0];
								strSecurityValue = strSecurityKeyValue[1];
								// BASE64解码
								bytesSecurityValue = CBODTools.base64Decoder(strSecurityValue);
								if (log.isDebugEnabled()) {
									log.debug(new StringBuffer()
											.append("BEIS报文拆组包,密钥配置设置,系统标识:[")
											.append(strSecurityKey)
											.append("],密钥:[")
											.append("******").append("]..."));
								}

								BEISHelperProvider.getBEISSecurityHelper().setSystemKey(strSecurityKey, bytesSecurityValue);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure while parsing, decoding or registering a key ends here as E312 and
			// propagates to the caller, which is the constructor during startup.
			throw new ExEsbException("30",
					"E312",
					"[CBODPackageConverter] UNPACK CONFIG Catch [Exception]!",
					null, e);
		}
	}

	/**
	 * 初始化流水號
	 **/
	private void initSEQNOConfig() {

		// The file name is built once from two ESBConfig client properties: with a swap path of
		// /tmp/swap and an instance id of N1, it is /tmp/swap.N1SEQNO.tmp.
		if (seqNOFileName == null) {
			String systemLocation = ESBConfig.getConfig().getProperty(
					GlobalConfig.instanceID);
			String filePath = ESBConfig.getConfig().getProperty(
					"com.renribex.esb.client.swapfilepath");
			// 設置流水號檔案名(包括當前流水檔名)
			seqNOFileName = filePath + "." + systemLocation + "SEQNO.tmp";
		}

		if (seqNOMap == null)
			seqNOMap = Collections.synchronizedMap(new HashMap<Integer, Long>());

		// Only the minimum matters here, as the starting value written when no sequence file
		// exists yet.
		long seqNOMin = DefaultSeqNOMin;
		String tmpStr = getGlobalConfig(seqNOMinFlag);
		if (tmpStr != null && !tmpStr.trim().equals(""))
			seqNOMin = Long.parseLong(tmpStr);
		try {
			File file = new File(seqNOFileName);
			// An existing file takes precedence over SeqNOMin, so numbering resumes after a
			// restart from the value getSEQNO last wrote.
			if (file != null && file.exists()) {

				synchronized (seqNOMap) {

					FileInputStream fileIn = new FileInputStream(file);

					Properties properties = new Properties();
					try {
						properties.load(fileIn);
					} finally {
						fileIn.close();
					}

					tmpStr = properties.getProperty(currentSEQNOFlag);
					// Key 0 is the single slot holding the number the next getSEQNO call hands
					// out; a missing or non-numeric currentSEQNO throws NumberFormatException,
					// which is handled below.
					seqNOMap.put(0, Long.parseLong(tmpStr));
				}

			} else {

				synchronized (seqNOMap) {

					// The file uses properties syntax, currentSEQNO=<n>, so the load branch above
					// can read it back.
					tmpStr = currentSEQNOFlag + "=" + String.valueOf(seqNOMin);

					FileOutputStream fileOut = new FileOutputStream(
							seqNOFileName);
					try {
						fileOut.write(tmpStr.getBytes());
						fileOut.flush();
					} finally {
						fileOut.close();
					}

					seqNOMap.put(0, seqNOMin);
				}
			}

		} catch (FileNotFoundException e) {
			// All three failures are only logged, so construction continues.
			if (log.isErrorEnabled())
				log.error("When init seq NO., synchronize file catch FileNotFoundException!",e);
		} catch (IOException e) {
			if (log.isErrorEnabled())
				log.error("When init seq NO., synchronize file catch IOException!",e);
		} catch (NumberFormatException e) {
			if (log.isErrorEnabled())
				log.error("When init seq NO., sequence file content is not a number!",e);
		}
	}

	/**
	 * Exposes the synchronized map so the static getSEQNO can both read it and lock on it.
	 */
	private Map getSeqNOMap() {
		return seqNOMap;
	}

	/**
	 * 加载Properties方式保存的配置信息
	 * 
	 * @param filePath
	 *            配置文件路径
	 * @param configMap
	 *            存放配置项的Map
	 */
	private void loadProperties(String filePath, HashMap configMap) {

		Properties properties = new Properties();
		String name = null;		
		FileInputStream file = null;
		try {
			file = new FileInputStream(filePath);
			properties.load(file);
			Set item = properties.keySet();
			Iterator it = item.iterator();
			Object obj = null;
			String value = null;
			// Every key from the file is copied into configMap, replacing any earlier value under
			// the same key.
			while (it.hasNext()) {
				name = (String) it.next();
				obj = properties.getProperty(name);
				if (obj instanceof String) {
					value = (String) obj;
					configMap.put(name, value);
				}
			}
		} catch (FileNotFoundException e) {
			if (log.isErrorEnabled())
				log.error("MQ适配器读取属性配置文件失败,文件路径错误或者文件不存在！",e);
			// A missing or unreadable file is fatal to the caller, unlike security.properties,
			// whose existence is checked first.
			throw new ExEsbException("10",
					"E021",
					"ESB读取属性配置文件失败,文件路径错误或者文件不存在！", null, e);
		} catch (IOException e) {
			if (log.isErrorEnabled())
				log.error("MQ适配器加载配置文件捕获IO异常",e);
			throw new ExEsbException("10",
					"E022", "ESB加载配置文件捕获IO异常！",
					null, e);
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
				// A failure while closing is only printed, so it never replaces an earlier
				// exception or discards the loaded values.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 取得流水號並把下一個流水號寫回流水檔
	 * 
	 * @return 流水號
	 */
	public static String getSEQNO() {

		// This value is always replaced inside the synchronized block from the map value.
		String seqNO = "000001";
		long seqNOCountLen = DefaultseqNOCount;
		long seqNOMin = DefaultSeqNOMin;
		long seqNOMax = DefaultSeqNOMax;

		Map tmpMap = getInstance().getSeqNOMap();
		// Width, minimum and maximum are reread from the settings on every call; each falls back
		// to 6, 1 or 999999 when its key is absent or blank.
		String tmpStr = getInstance().getGlobalConfig(seqNOCountFlag);
		if (tmpStr != null && !tmpStr.trim().equals(""))
			seqNOCountLen = Long.parseLong(tmpStr);

		tmpStr = getInstance().getGlobalConfig(seqNOMinFlag);
		if (tmpStr != null && !tmpStr.trim().equals(""))
			seqNOMin = Long.parseLong(tmpStr);

		tmpStr = getInstance().getGlobalConfig(seqNOMaxFlag);
		if (tmpStr != null && !tmpStr.trim().equals(""))
			seqNOMax = Long.parseLong(tmpStr);

		// Reading, formatting, advancing and writing all happen under one lock, so two threads in
		// this process never get the same number.
		synchronized (tmpMap) {

			long fileCount = (Long) tmpMap.get(0);
			seqNO = String.valueOf(fileCount);
			// Pads with leading zeros up to the width: with a width of 6 and a value of 42, this
			// returns 000042. A value already at least that wide is returned unpadded.
			if (seqNO.length() < seqNOCountLen) {
				for (int i = seqNO.length(); i < seqNOCountLen; i++) {
					seqNO = "0" + seqNO;
				}
			}

			fileCount++;
			// The value wraps to the minimum when the next one would exceed the width or the
			// maximum. With width 6, max 999999 and min 1, handing out 999999 makes the next value
			// 1000000, which has 7 digits, so 1 is stored.
			if (String.valueOf(fileCount).length() > seqNOCountLen
					|| fileCount > seqNOMax) {
				fileCount = seqNOMin;
			}

			try {

				// 文件重新寫入= 全局流水號 plus 1
				// 做好多線程同步
				tmpStr = currentSEQNOFlag + "=" + String.valueOf(fileCount);
				String fileName = getInstance().getSeqNOFileName();
				File file = new File(fileName);
				// 清除上次的流水log
				if (tmpMap != null && file.exists()) {
					// If the write below fails after this delete, the file is gone; the map
					// still advances.
					file.delete();
				}

				FileOutputStream fileOut = new FileOutputStream(fileName);
				try {
					fileOut.write(tmpStr.getBytes());
					fileOut.flush();
				} finally {
					fileOut.close();
				}

				// The map advances whether or not the file was written.
				tmpMap.put(0, fileCount);

			} catch (IOException e) {
				if (log.isErrorEnabled())
					log.error("When get seq NO., synchronize file catch IOException!",e);
				tmpMap.put(0, fileCount);
			}
		}

		return seqNO;
	}
}
