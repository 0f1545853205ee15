/*
 * Converts in both directions between CBOD byte messages and the platform's CompositeData tree.
 * unpack has a CBODMSG split the bytes into system, header, optional and body maps. It stores the
 * message's CCSID, security and channel settings in the shared SessionManager, copies each map
 * under data.CBOD and, for OUTPUT messages, derives SYS_HEAD.RET from the CBOD status fields. pack
 * reads those session settings back and, for INPUT messages, reconciles SYS_HEAD.RET with
 * CBOD_HEADER.OPM_TX_STATUS and OPTIONAL_HEADER.OPM_MSG_GRP. It then flattens the CBOD subtrees
 * into maps for CBODMSG to encode, with field types, scales and lengths taken from the shared
 * DataDictionary.
 */
package com.renribex.bobjesb.conv.packconv;

import com.bob.esb.beis.helper.impl.BEISHelperProvider;
import com.bob.front.cbod.msg.CBODMSG;
import com.bob.front.cbod.msg.CBODMessageFactory;
import com.bob.front.cbod.msg.field.CBODArray;
import com.bob.front.cbod.msg.field.CBODAtomData;
import com.bob.front.cbod.msg.field.CBODField;
import com.bob.front.cbod.msg.field.CBODStruct;
import com.bob.front.cbod.utils.CBODSecurityTools;
import com.bob.front.cbod.utils.CBODTools;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CBODPackageConverter implements PackageConverter {
	private static Log log = LogFactory.getLog(CBODPackageConverter.class);
	/**
	 * Joins OPM_MSG_DB_TXT and OPM_MSG_TXT into RET_MSG as "db::txt"; pack splits RET_MSG on the
	 * same text through strSplitByIndex to get the two parts back.
	 */
	private static final String RET_MSG_DELIMITER = "::";
	/**
	 * Separates the entries of the key configuration parsed by setSecurityMap; each entry is then
	 * split on the colon below, part 0 being the system id and part 1 the Base64 key.
	 */
	private static final String SECURITY_DELIMITER = ";";

	private static final String SECURITY_KEY_VALUE_DELIMITER = ":";

	/**
	 * One dictionary shared by every converter instance; looked up by field name (plus prefix on
	 * unpack) to choose string or double type, scale and length.
	 */
	private static DataDictionary dataDict = DataDictionary.instance();

	/**
	 * "INPUT" makes pack move RET into the OPM fields and use the INPUT_* session keys; any other
	 * value uses the OUTPUT_* keys, and "OUTPUT" also makes unpack build SYS_HEAD.RET.
	 */
	private String messageType = "INPUT"; // INPUT为输入报文，OUTPUT为输出报文
	private String encoding = "GBK"; // 报文/加密KEY字符集
	private boolean securityFlag = true; // 是否加密
	/**
	 * Passed to createMessage on unpack and used by getSecurityConfig when the session holds no
	 * CCSID; a value above 0 selects the "E" flag for zero handling, otherwise "A".
	 */
	private int ccsid = 935; // 报文字符集编码(CCSID)
	/**
	 * Name of the top-level image field holding the decoded batch details; unpack writes it and
	 * pack reads it back.
	 */
	private String detailsName = "details"; // 大字段名称
	private String securityMap = null;
	private boolean isTransactionFixFieldDeal = false;
	/**
	 * Passed to createMessage on unpack and used by getSecurityConfig when the session has no
	 * channel value.
	 */
	private String channel = "ESB001";
	/**
	 * Looked up lazily by initSessionManager; it carries settings from an unpack to a later pack
	 * in the same session.
	 */
	private SessionManager sessionManager = null;

	public void setMessageType(String messageType) {
		this.messageType = messageType;
		CBODMSG.init();
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other text, null
	 * included, turns encryption off.
	 */
	public void setSecurityFlag(String securityFlag) {
		this.securityFlag = Boolean.parseBoolean(securityFlag);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null or non-numeric text, so a bad setting
	 * fails when the converter is configured.
	 */
	public void setCcsid(String ccsid) {
		this.ccsid = Integer.parseInt(ccsid);
	}

	public void setdetailsName(String detailsName) {
		this.detailsName = detailsName;
	}

	/**
	 * Parses the key configuration and registers each decoded key under its system id with both
	 * CBODSecurityTools and the BEIS security helper, so both use the same key per system. Any
	 * failure while parsing, decoding or registering ends in an ExEsbException with code E312.
	 */
	public void setSecurityMap(String securityMap) {

		this.securityMap = securityMap;
		if (log.isDebugEnabled()) {
			log.debug("CBOD报文拆组包中获取到的密钥配置为：[" + "******"
					+ "]...");
		}

		try {
			// A null configuration registers no keys at all.
			if (null != this.securityMap) {
				// 配置格式: 系统标识:Base64密钥;系统标识:Base64密钥;...

				String[] strSecurityMap = this.securityMap
						.split(SECURITY_DELIMITER);

				
				String[] strSecurityKeyValue = null;
				String strSecurityKey = null;
				String strSecurityValue = null;
				byte[] bytesSecurityValue = null;
				
				if(null != strSecurityMap){

					// String.split drops trailing empty strings, so "A:k1;B:k2;" yields two
					// entries, not three.
					for (int i = 0; i < strSecurityMap.length; i++) {
						if (null != strSecurityMap[i]) {
							// With limit -1, "A:k1" gives ["A","k1"]; an entry without a colon, or
							// an empty one from ";;", gives a one-element array, so the [1] access
							// throws and the catch below reports E312.
							strSecurityKeyValue = strSecurityMap[i]
									.split(SECURITY_KEY_VALUE_DELIMITER
											, -1);

							// 系统标识
							strSecurityKey = strSecurityKeyValue[0];
							// Base64格式的密钥
							strSecurityValue = strSecurityKeyValue[1];

							// Both registries receive the decoded bytes, not the Base64 text.
							bytesSecurityValue = CBODTools
									.base64Decoder(strSecurityValue);

							if (log.isDebugEnabled()) {
								log.debug(new StringBuffer()
									.append("CBOD报文拆组包,密钥配置设置,系统标识:[")
									.append(strSecurityKey)
									.append("],密钥:[")
									.append("******")
									.append("]...")
								);
							}

							CBODSecurityTools.setKey(strSecurityKey,
									bytesSecurityValue);

							BEISHelperProvider.getBEISSecurityHelper()
																.setSystemKey(
																		strSecurityKey,
																		bytesSecurityValue);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new ExEsbException(
					"30",
					"E312",
					"[CBODPackageConverter] UNPACK CONFIG Catch [Exception]!",
					null, e);
		}
	}

	public void setIsTransactionFixFieldDeal(String isTransactionFixFieldDeal) {
		this.isTransactionFixFieldDeal = Boolean
				.parseBoolean(isTransactionFixFieldDeal);
	}

	/**
	 * CBOD报文拆包，解析CBOD报文并把其内容赋给复合数据的相应域，使得后续处理能正确的调用到相应的字段。
	 * 
	 * @param ipk
	 *            CBOD报文
	 * @param data
	 *            转换后的复合数据
	 * @param ioc
	 *            拆包时的IO配置
	 */
	public void unpack(InputPacket ipk, CompositeData data, IOConfig ioc) {
		// inBytes.length is read at once, outside the try block, so a null buffer throws
		// NullPointerException without being wrapped.
		byte[] inBytes = ipk.getBuff();

		if (log.isInfoEnabled()) {
			log.info("CBOD报文解析,开始拆包处理,获取到的数据长度为:[" + inBytes.length
					+ "]...");
		}

		try {

			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,报文内容按照Base64格式显示为:["

				+ CBODTools.base64Encoder(inBytes) + "]...");
			}

			// The parser uses this converter's configured flag, CCSID and channel; session values
			// only come into play after parsing.
			CBODMSG cbodmsg = CBODMessageFactory.createMessage(messageType,
					encoding, securityFlag, ccsid, channel);

			// 创建解报文时，需要的容器
			HashMap<String, String> systemmessage = new HashMap<String, String>();
			HashMap<String, String> headermessage = new HashMap<String, String>();
			HashMap<String, Object> optionalmessage = new HashMap<String, Object>();
			// convertMessage fills these four maps in place; optional header values may be String,
			// CBODArray or CBODStruct, which is why that map holds Object.
			HashMap<String, String> transactionmessage = new HashMap<String, String>();

			// 调动CBOD的解析方法,进行解报文处理
			cbodmsg.convertMessage(inBytes, systemmessage, headermessage,
					optionalmessage, transactionmessage);

			// 设置安全容器
			setSecurityConfig(systemmessage);

			// 返回的EBCDIC码报文，和返回的ASCII码报文，区分标志
			String ebcdicAsciiFlag = "A";

			// 获取加解密安全配置容器
			HashMap<String, String> securityConfigMap = new HashMap<String, String>();
			// setSecurityConfig has to run first: it stores this message's CCSID, security flag,
			// key and channel in the session, and getSecurityConfig reads them back with the
			// configured fields as fallback.
			getSecurityConfig(securityConfigMap, true);

			// 取得输入报文的域编码方式
			int tmpccsid = Integer.parseInt(securityConfigMap
					.get("CBOD_MESSAGE_INPUT_CCSID"));

			// Example: a stored CCSID of "935" gives "E"; "0" or a negative value keeps "A". The
			// flag is handed to CBODTools.delZero for body fields only.
			if (tmpccsid > 0) {
				ebcdicAsciiFlag = "E";
			}

			// 创建一个复合数据
			CompositeData cbod = new CompositeData();
			// All four parts sit under data.CBOD with the same names pack reads back, so the
			// struct names here and in pack must stay in step.
			data.addStruct("CBOD", cbod);

			// 复合数据中添加SYSTEM_HEADER信息
			CompositeData systemHeader = new CompositeData();
			cbod.addStruct("SYSTEM_HEADER",
					systemHeader);

			// 复合数据中添加HEADER信息
			CompositeData cbodHeader = new CompositeData();
			cbod.addStruct("CBOD_HEADER", cbodHeader);

			// 复合数据中添加OPTIONAL信息
			CompositeData optionalHeader = new CompositeData();
			cbod.addStruct("OPTIONAL_HEADER",
					optionalHeader);

			// 复合数据中添加BODY信息
			CompositeData cbodBody = new CompositeData();
			cbod.addStruct("CBOD_BODY", cbodBody);

			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至CD,处理CD["
						+ "SYSTEM_HEADER" + "]开始...");
			}

			// 处理系统头对象
			dealMessageForMapToCD(systemHeader, systemmessage,
					"");

			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至CD,处理CD["
						+ "CBOD_HEADER" + "]开始...");
			}

			// 处理基本头对象
			dealMessageForMapToCD(cbodHeader, headermessage,
					"");

			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至CD,处理CD["
						+ "OPTIONAL_HEADER" + "]开始...");
			}

			// 处理可选头对象
			dealMessageForMapToCDByObject(optionalHeader, optionalmessage,
					"");

			// Only the body is copied with zero handling and the E/A flag; the headers above use
			// the three-argument overload, which passes false and null.
			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至CD,处理CD["
						+ "CBOD_BODY" + "]开始...");
			}

			// 处理业务报文体
			dealMessageForMapToCD(cbodBody, transactionmessage,
					"", true, ebcdicAsciiFlag);

			// 处理批模式数据大字段
			Field cbodBatchCountField = (Field) cbodBody
					.getField("CBOD_BATCH_COUNT");

			// Batch handling needs CBOD_BATCH_COUNT in the body; a blank count skips decoding, but
			// both batch entries are still removed from the body.
			if (cbodBatchCountField != null) {

				String cbodBatchCountStr = cbodBatchCountField.strValue();

				if (!cbodBatchCountStr.trim().equals("")) {

					int cbodBatchCount = Integer.parseInt(cbodBatchCountStr);

					if (log.isDebugEnabled()) {
						log.debug("CBOD报文解析,主包拆包完成后明细笔数为:[" + cbodBatchCount
								+ "]...");
					}

					// A count of 0 or less leaves the details undecoded; for a count of "3" the
					// Base64 text of CBOD_DETAILS becomes an image field under detailsName and "3"
					// is copied to batch_count at the top of data, where pack looks for both.
					if (cbodBatchCount > 0) {

						Field cbodDetailsField = (Field) cbodBody
								.getField("CBOD_DETAILS");

						String cbodDetailsStr = cbodDetailsField.strValue();

						if (log.isDebugEnabled()) {
							log.debug("CBOD报文解析,主包拆包完成后明细内容以Base64格式显示为:["
									+ cbodDetailsStr + "]...");
						}

						byte[] cbodDetailsBytes = CBODTools
								.base64Decoder(cbodDetailsStr);

						data.addField(detailsName,
								DataTools.getImageField(cbodDetailsBytes)); // 添加CBOD大字段
						data.addField("batch_count",
								DataTools.getStringField(cbodBatchCountStr));
					}
				}
				
				// Removed so the body struct holds only transaction fields; pack rebuilds both
				// entries from batch_count and detailsName.
				cbodBody.removeObject("CBOD_BATCH_COUNT");
				cbodBody.removeObject("CBOD_DETAILS");
			}

			// 若是返回报文,则需额外处理,设置返回码.
			if (messageType.equals("OUTPUT")) {

				if (log.isDebugEnabled()) {
					log.debug("CBOD报文解析,添加返回头和返回码字段...");
				}

				// 增加CBOD返回报文特有的返回头
				// SYS_HEAD
				CompositeData sysHead = new CompositeData();
				data.addStruct("SYS_HEAD", sysHead);

				// RET
				Array retArray = new Array();
				sysHead.addArray("RET", retArray);
				CompositeData ret = new CompositeData();
				retArray.addStruct(ret);

				// 报文调用结果字段,拆包处理时该字段初始值即为"1",如拆包出错,则保持初始值.
				String retStatus = "1";
				// 返回码字段值初始化为接收端拆包失败对应的返回码.
				String retCode = "E311";
				// 返回信息字段值初始化为接收端拆包失败对应的返回信息.
				String retMsg = "拆包错误";

				String strTemp = null;
				Field opmTxStatusField = null;
				Array opmMsgGrpArray = null;
				CompositeData opmMsgGrpStruct = null;
				String opmTxStatus = null;
				String opmMsgCode = null;
				String opmMsgTxt = null;
				String opmMsgDbTxt = null;

				// 拿基本头处理结果字段:CBOD_HEADER.OPM_TX_STATUS.
				opmTxStatusField = (Field) cbodHeader
						.getField("OPM_TX_STATUS");

				// The defaults stand when OPM_TX_STATUS is absent, null or anything but "0"/"1":
				// status 1, code E311 and the unpack-error text.
				if (null != opmTxStatusField) {
					strTemp = opmTxStatusField.strValue();
					if (null != strTemp) {
						// 能获取到基本头处理结果字段
						opmTxStatus = strTemp;
						// Status "0" sets 0000 and an empty message, but the group lookup below
						// still runs, and a non-blank OPM_MSG_CODE replaces 0000; status "0" with
						// code "M001" yields RET_STATUS 0 and RET_CODE M001.
						if ("0".equals(opmTxStatus)) {
							// 若基本头处理结果字段为"0"：成功,则直接给接收端返回成功的返回码和返回信息
							// 返回码为接收端成功对应的返回码.
							retCode = "0000";
							// 返回信息字段为空串.
							retMsg = "";
						}
						if ("0".equals(opmTxStatus)
								|| "1".equals(opmTxStatus)) {
							// 若基本头处理结果字段为"0"成功或"1"：失败，则将CBOD_HEADER.OPM_TX_STATUS字段值赋值给字段RET_STATUS.
							retStatus = opmTxStatus;
							// 拿可选头对象OPTIONAL_HEADER.OPM_MSG_GRP
							opmMsgGrpArray = (Array) optionalHeader
									.getArray("OPM_MSG_GRP");

							// An absent or empty group keeps the code and message chosen so far.
							if (null != opmMsgGrpArray
									&& opmMsgGrpArray.size() > 0) {
								// 若能取到可选头OPM_MSG_GRP,则遍历其结构元素中的OPM_MSG_SEQ,找出OPM_MSG_SEQ最大的循环结构元素.
								Field opmMsgSeqField = null;
								// maxSeq starts at 0 and only a strictly larger OPM_MSG_SEQ moves
								// maxIndex, so sequences 2,5,5 pick index 1, and if none is above
								// 0 index 0 is used. Each element needs OPM_MSG_SEQ, as
								// doubleValue is called on it directly.
								double seq = 0;
								double maxSeq = 0;
								int maxIndex = 0;

								for (int i = 0; i < opmMsgGrpArray.size(); i++) {
									opmMsgGrpStruct = opmMsgGrpArray
											.getStruct(i);
									opmMsgSeqField = (Field) opmMsgGrpStruct
											.getField("OPM_MSG_SEQ");
									seq = opmMsgSeqField.doubleValue();
									if (maxSeq < seq) {
										maxSeq = seq;
										maxIndex = i;
									}
								}
								// 拿OPM_MSG_SEQ最大的OPM_MSG_GRP中的OPM_MSG_CODE,OPM_MSG_TXT,OPM_MSG_DB_TXT.
								CompositeData opmMsgGrpStructMax = opmMsgGrpArray
										.getStruct(maxIndex);
								Field opmMsgCodeField = (Field) opmMsgGrpStructMax
										.getField("OPM_MSG_CODE");
								Field opmMsgTxtField = (Field) opmMsgGrpStructMax
										.getField("OPM_MSG_TXT");

								Field opmMsgDbTxtField = (Field) opmMsgGrpStructMax
										.getField("OPM_MSG_DB_TXT");

								if (null != opmMsgTxtField) {
									opmMsgTxt = opmMsgTxtField.strValue();
								}

								if (null != opmMsgDbTxtField) {
									opmMsgDbTxt = opmMsgDbTxtField.strValue();
								}

								// A missing or blank OPM_MSG_CODE leaves code and message
								// unchanged even when text fields were read.
								if (null != opmMsgCodeField) {
									strTemp = opmMsgCodeField.strValue();

									if (null != strTemp
											&& !""
													.equals(strTemp.trim())) {
										// 若能取到OPM_MSG_CODE且该字段值不为空串,则将返回码字段值由初始值设置为拿到的OPM_MSG_CODE字段值.
										opmMsgCode = strTemp;

										// Missing texts become empty, so RET_MSG always has the
										// "db::txt" form; DB text "DBERR" with no text gives
										// "DBERR::".
										retCode = opmMsgCode;

										if (null == opmMsgDbTxt) {
											opmMsgDbTxt = "";
										}
										if (null == opmMsgTxt) {
											opmMsgTxt = "";
										}
										// OPM_MSG_DB_TXT::OPM_MSG_TXT.
										retMsg = new StringBuffer()
												.append(opmMsgDbTxt)
												.append(RET_MSG_DELIMITER)
												.append(opmMsgTxt).toString();
									}
								}
							}
						}
					}
				}

				// RET_STATUS goes on SYS_HEAD itself, while code and message go on the single RET
				// element.
				sysHead.addField("RET_STATUS",
						DataTools.getStringField(retStatus)); // 返回头
				ret.addField("RET_CODE", DataTools.getStringField(retCode)); // 返回码
				ret.addField("RET_MSG", DataTools.getStringField(retMsg)); // 返回详细信息
			}

			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,主包拆包后报文内容为:[" + data + "]...");
			}

		} catch (IOException e) {
			// Only IOException is wrapped, with code E311 and the partly filled data; other
			// runtime exceptions leave unpack unwrapped.
			throw new ExEsbException("30",
					"E311",
					"[CBODPackageConverter] UNPACK Catch [IOException]!", data,
					e);
		}
	}

	/**
	 * CBOD报文组包，从复合数据的特定域中获取内容，生成CBOD报文。
	 * 
	 * @param opk
	 *            存储组包(CD转为CBOD）后的报文信息
	 * @param data
	 *            待进行组包的数据
	 * @param ic
	 *            组包时的IO配置
	 */
	public void pack(OutputPacket opk, CompositeData data, IOConfig ic) {

		byte[] packResult = null;

		if (log.isInfoEnabled()) {
			log.info("CBOD报文解析,开始报文组包处理,获取到数据为:[" + data + "]...");
		}

		try {

			// 系统头容器
			HashMap<String, String> systemHeaderMessage = new HashMap<String, String>();
			// 基本头容器
			HashMap<String, String> headerMessage = new HashMap<String, String>();
			// 可选头容器
			HashMap<String, Object> optionalHeaderMessage = new HashMap<String, Object>();
			// 业务域容器
			HashMap<String, String> transactionmessage = new HashMap<String, String>();

			// 获取加解密安全的配置
			HashMap<String, String> securityConfigMap = new HashMap<String, String>();
			// With isUnpack false an OUTPUT converter ignores the session and uses its own ccsid,
			// securityFlag and channel, while an INPUT converter reuses what the unpack of the
			// request stored; the result keys are INPUT_* either way.
			getSecurityConfig(securityConfigMap, false);

			// 报文字符集编码
			int tmpccsid = Integer.parseInt(securityConfigMap
					.get("CBOD_MESSAGE_INPUT_CCSID"));
			// 是否加密
			boolean tmpsecurityFlag = Boolean.parseBoolean(securityConfigMap
					.get("CBOD_MESSAGE_INPUT_SECURITY"));
			// 加密通道
			String tmpChannel = securityConfigMap
					.get("CBOD_MESSAGE_INPUT_CHANNEL");

			// 返回的EBCDIC码报文，和返回的ASCII码报文，区分标志
			String ebcdicAsciiFlag = "A";

			// Same rule as in unpack: a CCSID above 0 gives "E", which reaches
			// CBODTools.repairZero for body fields.
			if (tmpccsid > 0) {
				ebcdicAsciiFlag = "E";
			}

			// 创建CBOD解析工具类对象
			CBODMSG cbodmsg = CBODMessageFactory.createMessage(messageType,
					encoding, tmpsecurityFlag, tmpccsid, tmpChannel);

			// 取出系统头对象
			CompositeData cbod = (CompositeData) data
					.getStruct("CBOD");
			// data must already hold the CBOD subtree with these four structs; a missing CBOD
			// struct raises NullPointerException, which the catch at the end reports as E301.
			CompositeData systemHeader = (CompositeData) cbod
					.getStruct("SYSTEM_HEADER");

			// 取出基本头对象
			CompositeData cbodHeader = (CompositeData) cbod
					.getStruct("CBOD_HEADER");

			// 取出可选头对象
			CompositeData optionalHeader = (CompositeData) cbod
					.getStruct("OPTIONAL_HEADER");

			// 取出业务域对象
			CompositeData cbodBody = (CompositeData) cbod
					.getStruct("CBOD_BODY");

			// 若是发送报文,则需额外处理返回码.
			if (messageType.equals("INPUT")) {

				if (log.isDebugEnabled()) {
					log.debug("CBOD报文解析,设置返回码和返回信息字段...");
				}

				// RET and the CBOD status fields are reconciled in two steps: first
				// SYS_HEAD.RET[0] is given a usable RET_CODE, then either RET is copied into
				// OPM_TX_STATUS and OPM_MSG_GRP or those are copied back into RET.
				CompositeData sysHead = null;
				Array retArray = null;
				CompositeData ret = null;
				Field retStatusField = null;
				Field retCodeField = null;
				Field retMsgField = null;

				String retStatus = null;
				String retCode = null;
				String retMsg = null;

				boolean isSetRetCodeByDefault = false;
				String strTemp = null;

				// 拿SYS_HEAD对象
				sysHead = (CompositeData) data
						.getStruct("SYS_HEAD");
				// SYS_HEAD and its RET array are created when absent, so later steps can add
				// fields to them.
				if (null == sysHead) {
					sysHead = new CompositeData();
					data.addStruct("SYS_HEAD",
							sysHead);
				}
				// 拿RET_STATUS字段
				retStatusField = (Field) sysHead
						.getField("RET_STATUS");
				if (null != retStatusField) {
					// 拿到该字段,则取出其值,供下面与OPM_TX_STATUS比较时使用
					retStatus = retStatusField.strValue();
				}
				// 拿RET数组
				retArray = (Array) sysHead
						.getArray("RET");
				if (null == retArray) {
					retArray = new Array();
					sysHead.addArray("RET",
							retArray);
				}

				// Only element 0 of RET is read or written; any further elements are left as they
				// are.
				if (retArray.size() == 0) {
					// 若RET中没有元素,则生成新的RET结构元素
					ret = new CompositeData();
					retArray.addStruct(ret);
				} else {
					// 若能拿到RET,则取第0个结构元素.
					ret = retArray.getStruct(0);
				}

				// 拿RET_CODE字段
				retCodeField = (Field) ret
						.getField("RET_CODE");
				// 拿RET_MSG字段
				retMsgField = (Field) ret
						.getField("RET_MSG");

				// A missing, null or blank RET_CODE counts as unset and triggers the pack-error
				// defaults below.
				if (null != retCodeField) {
					// 拿到该字段,再拿该字段对应在域容器中的值
					strTemp = retCodeField.strValue();
					if (null == strTemp
							|| "".equals(strTemp
									.trim())) {
						// 若域容器中SYS_HEAD.RET.RET_CODE字段为空串,则设置标志,本段后面需重新给返回码赋值.
						isSetRetCodeByDefault = true;
					} else {
						// 若拿到该字段重新赋值给返回码,供下面与OPM_MSG_CODE比较时使用.
						retCode = strTemp;
					}
				} else {
					// 若直接拿不到该字段,则设置标志,本段后面需重新给返回码赋值.
					isSetRetCodeByDefault = true;
				}

				if (null != retMsgField) {
					// 拿到该字段,则取出其值,供下面与OPM_MSG_DB_TXT,OPM_MSG_TXT比较时使用
					retMsg = retMsgField.strValue();
				}

				// The defaults are written into the CompositeData as well as the locals, so
				// SYS_HEAD.RET shows status 1, code E301 and the pack-error text; after this block
				// retCodeField is never null.
				if (isSetRetCodeByDefault) {
					// 将返回码字段置为组包失败对应的返回码.
					retStatus = "1";
					retCode = "E301";
					retMsg = "打包错误";
					if (null != retStatusField) {
						retStatusField.setValue(retStatus);
					} else {
						// 若直接拿不到该字段,则将其添加至sysHead中.
						retStatusField = DataTools.getStringField(retStatus);
						sysHead.addField(
								"RET_STATUS",
								retStatusField);
					}
					if (null != retCodeField) {
						// 拿到该字段,则将其值设置为上述默认值(组包失败对应的返回码)
						retCodeField.setValue(retCode);
					} else {
						// 若直接拿不到该字段,则将其添加至ret中.
						retCodeField = DataTools.getStringField(retCode);
						ret.addField("RET_CODE",
								retCodeField);
					}
					if (null != retMsgField) {
						retMsgField.setValue(retMsg);
					} else {
						retMsgField = DataTools.getStringField(retMsg);
						ret.addField("RET_MSG",
								retMsgField);
					}
				}

				// 拿前置上送的基本头处理结果字段:CBOD_HEADER.OPM_TX_STATUS.

				Field opmTxStatusField = null;
				Array opmMsgGrpArray = null;
				CompositeData opmMsgGrpStruct = null;
				String opmTxStatus = null;
				Double opmMsgSeq = 0d;
				String opmMsgCode = null;
				String opmMsgTxt = null;
				String opmMsgDbTxt = null;

				// OPM_TX_STATUS,OPM_MSG_SEQ,OPM_MSG_CODE,OPM_MSG_TXT,OPM_MSG_DB_TXT是否需要根据RET_CODE重新设值.
				// 默认:OPM_MSG_SEQ设置为0,其余字段根据RET_CODE设值.
				boolean isSetOpmTxStatusByRetCode = true;

				// The flag starts true, so RET drives the OPM fields, unless OPM_TX_STATUS is "0",
				// or is "1" with a non-blank OPM_MSG_CODE in the highest-sequence group; then the
				// OPM fields drive RET.
				opmTxStatusField = (Field) cbodHeader
						.getField("OPM_TX_STATUS");
				if (null != opmTxStatusField) {
					strTemp = opmTxStatusField.strValue();
					if (null != strTemp) {
						// 能获取到基本头处理结果字段
						opmTxStatus = strTemp;
						if ("0".equals(opmTxStatus)) {
							// 若基本头处理结果字段为"0"：成功,则OPM_MSG_*字段不再需要根据RET_CODE重新设值,将标志置否,各字段直接采用原值.
							isSetOpmTxStatusByRetCode = false;
						}
						// 若基本头处理结果字段为"0"成功或"1"：失败，则取可选头中的返回信息.
						if ("0".equals(opmTxStatus)
								|| "1".equals(opmTxStatus)) {
							// 拿可选头对象OPTIONAL_HEADER.OPM_MSG_GRP
							opmMsgGrpArray = (Array) optionalHeader
									.getArray("OPM_MSG_GRP");
							if (null != opmMsgGrpArray
									&& opmMsgGrpArray.size() > 0) {
								// 若能取到可选头OPM_MSG_GRP,则遍历其结构元素中的OPM_MSG_SEQ,找出OPM_MSG_SEQ最大的循环结构元素.
								Field opmMsgSeqField = null;
								double seq = 0;
								double maxSeq = 0;
								int maxIndex = 0;

								// Same search as in unpack: a strictly greater sequence wins, ties
								// keep the earlier element, and index 0 is used when no sequence
								// exceeds 0.
								for (int i = 0; i < opmMsgGrpArray.size(); i++) {
									opmMsgGrpStruct = opmMsgGrpArray
											.getStruct(i);
									opmMsgSeqField = (Field) opmMsgGrpStruct
											.getField("OPM_MSG_SEQ");
									seq = opmMsgSeqField.doubleValue();
									if (maxSeq < seq) {
										maxSeq = seq;
										maxIndex = i;
									}
								}
								// 拿OPM_MSG_SEQ最大的OPM_MSG_GRP中的OPM_MSG_CODE,OPM_MSG_TXT,OPM_MSG_DB_TXT.
								CompositeData opmMsgGrpStructMax = opmMsgGrpArray
										.getStruct(maxIndex);
								Field opmMsgCodeField = (Field) opmMsgGrpStructMax
										.getField("OPM_MSG_CODE");

								Field opmMsgTxtField = (Field) opmMsgGrpStructMax
										.getField("OPM_MSG_TXT");

								Field opmMsgDbTxtField = (Field) opmMsgGrpStructMax
										.getField("OPM_MSG_DB_TXT");

								if (null != opmMsgTxtField) {
									// 若能取到OPM_MSG_TXT,则把其字段值赋值给OPM_MSG_TXT变量.
									opmMsgTxt = opmMsgTxtField.strValue();
								}

								if (null != opmMsgDbTxtField) {
									// 若能取到OPM_MSG_DB_TXT,则把其字段值赋值给OPM_MSG_DB_TXT变量.
									opmMsgDbTxt = opmMsgDbTxtField.strValue();
								}

								if (null != opmMsgCodeField) {
									strTemp = opmMsgCodeField.strValue();

									if (null != strTemp
											&& !""
													.equals(strTemp.trim())) {
										// 若能取到OPM_MSG_CODE且该字段值不为空串
										// ,则OPM_MSG_*字段不再需要根据RET_CODE重新设值,将标志置否,各字段直接采用原值.
										isSetOpmTxStatusByRetCode = false;
										opmMsgCode = strTemp;
									}
								}
							}
						}
					}
				}

				// Example: RET_STATUS "1", RET_CODE "E301", RET_MSG "pack error" and no
				// OPM_TX_STATUS give OPM_TX_STATUS 1 and one group entry with sequence 0, code
				// E301 and both texts "pack error".
				if (isSetOpmTxStatusByRetCode) {
					// 根据RET_CODE重新设值,设值规则如下:
					// 若RET_CODE为0000,则OPM_TX_STATUS为0;

					if ("0000".equals(retCode)) {

						opmTxStatus = "0";

						// 若返回码不为0000,则OPM_TX_STATUS根据RET_STATUS取值,
						// OPM_MSG_CODE根据RET_CODE字段值赋值.
					} else {
						// A RET_STATUS other than "0"/"1", null included, becomes "1" whenever the
						// code is not 0000; with 0000 the message code stays null.
						if ("0".equals(retStatus)
								|| "1".equals(retStatus)) {
							// 若RET_STATUS取值合法,则直接赋值,反之取值为1.
							opmTxStatus = retStatus;
						} else {
							opmTxStatus = "1";
						}
						opmMsgCode = retCode;
					}
					// RET_MSG "DBX::hello" splits into DB text "DBX" and text "hello"; without
					// "::" the whole text fills both, and a null RET_MSG leaves both null.
					if (null != retMsg) {
						// 若能取到返回信息字段,则以其值作为OPM_MSG_DB_TXT,OPM_MSG_TXT字段的值.
						if (retMsg.indexOf(RET_MSG_DELIMITER) >= 0) {
							opmMsgTxt = strSplitByIndex(retMsg,
									RET_MSG_DELIMITER, 2,
									1);
							opmMsgDbTxt = strSplitByIndex(retMsg,
									RET_MSG_DELIMITER, 2,
									0);
						} else {
							opmMsgTxt = retMsg;
							opmMsgDbTxt = retMsg;
						}
					}

					if (null != opmTxStatusField) {
						// 拿到该字段,则更新其值.
						opmTxStatusField.setValue(opmTxStatus);
					} else {
						// 若直接拿不到该字段,则将其添加至cbodHeader中.
						opmTxStatusField = DataTools.getStringField(opmTxStatus);
						cbodHeader.addField("OPM_TX_STATUS"
								, opmTxStatusField);
					}
					// Any existing group is dropped; a new one-element group is built only for
					// status "1", so status "0" leaves OPTIONAL_HEADER without OPM_MSG_GRP.
					optionalHeader
							.removeObject("OPM_MSG_GRP");
					if ("1"
							.equals(opmTxStatus)) {
						opmMsgGrpArray = new Array();
						optionalHeader.addArray(
								"OPM_MSG_GRP",
								opmMsgGrpArray);
						opmMsgGrpStruct = new CompositeData();
						opmMsgGrpArray.addStruct(opmMsgGrpStruct);
						opmMsgGrpStruct.addField(
								"OPM_MSG_SEQ",
								DataTools.getDoubleField(opmMsgSeq));
						opmMsgGrpStruct.addField(
								"OPM_MSG_CODE",
								DataTools.getStringField(opmMsgCode));
						opmMsgGrpStruct.addField(
								"OPM_MSG_TXT",
								DataTools.getStringField(opmMsgTxt));
						opmMsgGrpStruct
								.addField(
										"OPM_MSG_DB_TXT",
										DataTools.getStringField(opmMsgDbTxt));

					}
				} else {
					// 根据OPM_TX_STATUS,OPM_MSG_CODE,OPM_MSG_TXT,OPM_MSG_DB_TXT重新设值RET_STATUS,RET_CODE,RET_MSG:
					// RET_MSG=OPM_MSG_DB_TXT::OPM_MSG_TXT.

					retStatus = opmTxStatus;

					// The new RET_STATUS is "0" or "1", since the flag is cleared only for those
					// OPM_TX_STATUS values.
					if (null != retStatusField) {
						// 拿到该字段,则更新其值.
						retStatusField.setValue(retStatus);
					} else {
						// 若直接拿不到该字段,则将其添加至sysHead中.
						retStatusField = DataTools.getStringField(retStatus);
						sysHead.addField("RET_STATUS"
								, retStatusField);
					}

					// Status "0" always gives 0000 and an empty message, whatever OPM_MSG_CODE
					// holds; status "1" gives the group's code and "db::txt", so "DBX" and "hello"
					// give "DBX::hello".
					if ("0"
							.equals(opmTxStatus)) {
						retCode = "0000";
						retMsg = "";
					} else {
						retCode = opmMsgCode;
						if (null == opmMsgDbTxt) {
							opmMsgDbTxt = "";
						}
						if (null == opmMsgTxt) {
							opmMsgTxt = "";
						}
						retMsg = new StringBuffer().append(opmMsgDbTxt)
								.append(RET_MSG_DELIMITER).append(opmMsgTxt)
								.toString();
					}
					// Needs no null check: the default block above creates RET_CODE whenever it
					// was missing.
					retCodeField.setValue(retCode);

					if (null != retMsgField) {
						retMsgField.setValue(retMsg);
					} else {
						retMsgField = DataTools.getStringField(retMsg);
						ret.addField("RET_MSG",
								retMsgField);
					}

				}

			}

			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至MAP,处理CD["
						+ "SYSTEM_HEADER" + "]开始...");
			}

			// 处理系统头对象
			dealMessageForCDToMap(systemHeader, systemHeaderMessage);

			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至MAP,处理CD["
						+ "CBOD_HEADER" + "]开始...");
			}

			// 处理基本头对象
			dealMessageForCDToMap(cbodHeader, headerMessage);

			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至MAP,处理CD["
						+ "OPTIONAL_HEADER" + "]开始...");
			}

			// 处理可选头对象
			dealMessageForCDToMapByObject(optionalHeader, optionalHeaderMessage);

			// Only the body gets repairZero with the E/A flag; the header structs above use the
			// two-argument overload.
			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至MAP,处理CD["
						+ "CBOD_BODY" + "]开始...");
			}

			// 处理业务报文体
			dealMessageForCDToMap(cbodBody, transactionmessage, true,
					ebcdicAsciiFlag);

			// 处理批模式数据大字段
			Field cbodBatchCountField = (Field) data
					.getField("batch_count");

			// The batch fields are read from the top of data, where unpack put them, and are put
			// after the body copy, so they replace any CBOD_DETAILS or CBOD_BATCH_COUNT entry
			// taken from the body.
			if (cbodBatchCountField != null) {

				String cbodBatchCountStr = cbodBatchCountField.strValue();

				if (!cbodBatchCountStr.trim().equals("")) {

					int cbodBatchCount = Integer.parseInt(cbodBatchCountStr);

					if (cbodBatchCount > 0) {

						Field cbodDetailsField = (Field) data
								.getField(detailsName);

						// The image bytes are Base64-encoded here, the reverse of the decoding in
						// unpack.
						byte[] cbodDetailsBytes = cbodDetailsField
								.imageValue();

						String cbodDetailsStr = CBODTools
								.base64Encoder(cbodDetailsBytes);

						if (log.isDebugEnabled()) {
							log.debug("CBOD报文解析,主包组包完成前明细内容以Base64格式显示为:["
									+ cbodDetailsStr + "]...");
						}

						transactionmessage.put(
								"CBOD_DETAILS",
								cbodDetailsStr);
						transactionmessage.put(
								"CBOD_BATCH_COUNT",
								cbodBatchCountStr);
					}
				}
			}

			// 加密通道传送

			if (messageType.equals("INPUT")) {
				// Written after the system header copy, so it overrides any channel value from
				// SYSTEM_HEADER; INPUT uses INM_CHANEL_ENC_FLG and other types OPM_CHANNEL_FLG,
				// the same keys setSecurityConfig reads.
				systemHeaderMessage
						.put("INM_CHANEL_ENC_FLG",
								tmpChannel);
			} else {
				systemHeaderMessage.put(
						"OPM_CHANNEL_FLG",
						tmpChannel);
			}

			// 获取组包结果
			packResult = cbodmsg.convertMessage(systemHeaderMessage,
					headerMessage, optionalHeaderMessage, transactionmessage);

			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,主包组包后内容以Base64格式显示为:["
						+ CBODTools.base64Encoder(packResult) + "]...");
			}

			opk.setBuff(packResult);
			opk.setOffset(packResult.length);

		} catch (Exception e) {
			// Every exception, from a missing struct to a parse error or an encoding failure,
			// becomes an ExEsbException with code E301 and the data being packed.
			throw new ExEsbException(
					"30",
					"E301",
					"[CBODPackageConverter] PACK Catch [Exception]!", data, e);
		}

	}

	/**
	 * 基于对象拷贝可选头容器中的值(字符串、数组、结构)至CD中
	 * 
	 * @param data
	 *            待处理的复合数据
	 * @param message
	 *            拷贝的容器
	 * @param fieldPrefix
	 *            数据字典查找时的字段名前缀
	 */
	private void dealMessageForMapToCDByObject(CompositeData data,
			HashMap<String, Object> message, String fieldPrefix) {
		// Each optional header value becomes what matches its parsed form: a String a field, a
		// CBODArray an Array, a CBODStruct a nested CompositeData; any other object is skipped.
		Set set = message.keySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			String fieldName = (String) it.next();
			Object obj = message.get(fieldName);
			if (obj instanceof String) {
				String fieldValue = (String) obj;
				DictionaryItem dictItem = dataDict.getItem(fieldPrefix
						+ fieldName);
				// Names not in the dictionary become strings; dictionary types other than string
				// and double add no field at all.
				FieldType fieldType = null;
				if (null != dictItem) {
					fieldType = dictItem.getType();
				} else {
					fieldType = FieldType.FIELD_STRING;
				}
				if (fieldType == FieldType.FIELD_STRING) {
					data.addField(fieldName, DataTools
							.getStringField(fieldValue));
				} else if (fieldType == FieldType.FIELD_DOUBLE) {
					// An empty or null double becomes 0 so Double.parseDouble does not fail; other
					// non-numeric text still throws NumberFormatException.
					if (fieldValue == null || "".equals(fieldValue)) {
						fieldValue = "0";
					}
					data.addField(fieldName, DataTools
							.getDoubleField(Double.parseDouble(fieldValue)));
				}
			} else if (obj instanceof CBODArray) {
				CBODArray cbodArray = (CBODArray) obj;
				Array array = new Array();
				data.addArray(fieldName, array);
				for (int i = 0; i < cbodArray.size(); i++) {
					CBODAtomData cbodAtomData = cbodArray.getAtomData(i);
					// Struct members are typed by each member's own name, while a plain field
					// element below is typed by the array's name.
					if ((Object) cbodAtomData instanceof CBODStruct) {
						CBODStruct cbodStruct = (CBODStruct) (Object) cbodAtomData;
						CompositeData subData = new CompositeData();
						array.addStruct(subData);
						for (int j = 0; j < cbodStruct.size(); j++) {
							CBODField cbodField = cbodStruct.getField(j);
							String subFieldName = cbodField.getFieldName();
							String fieldValue = cbodField.getFieldValue();
							DictionaryItem dictItem = dataDict
									.getItem(fieldPrefix + subFieldName);
							FieldType fieldType = null;
							if (null != dictItem) {
								fieldType = dictItem.getType();
							} else {
								fieldType = FieldType.FIELD_STRING;
							}
							if (fieldType == FieldType.FIELD_STRING) {
								subData.addField(subFieldName, DataTools
										.getStringField(fieldValue));
							} else if (fieldType == FieldType.FIELD_DOUBLE) {

								if (fieldValue == null || "".equals(fieldValue))
									fieldValue = "0";
								subData
										.addField(subFieldName, DataTools
												.getDoubleField(Double
														.parseDouble(fieldValue)));
							}

						}
					} else if ((Object) cbodAtomData instanceof CBODField) {
						CBODField cbodField = (CBODField) (Object) cbodAtomData;
						String fieldValue = cbodField.getFieldValue();
						DictionaryItem dictItem = dataDict.getItem(fieldPrefix
								+ fieldName);
						FieldType fieldType = null;
						if (null != dictItem) {
							fieldType = dictItem.getType();
						} else {
							fieldType = FieldType.FIELD_STRING;
						}
						if (fieldType == FieldType.FIELD_STRING) {
							array.addField(DataTools.getStringField(fieldValue));
						} else if (fieldType == FieldType.FIELD_DOUBLE) {
							if (fieldValue == null || "".equals(fieldValue))
								fieldValue = "0";
							array.addField(DataTools.getDoubleField(Double
									.parseDouble(fieldValue)));
						}

					}
				}
			} else if (obj instanceof CBODStruct) {
				// A top-level struct becomes a CompositeData with one field per CBODField, each
				// typed by its own name.
				CBODStruct cbodStruct = (CBODStruct) obj;
				CompositeData subData = new CompositeData();
				data.addStruct(fieldName, subData);
				for (int j = 0; j < cbodStruct.size(); j++) {
					CBODField cbodField = cbodStruct.getField(j);
					String subFieldName = cbodField.getFieldName();
					String fieldValue = cbodField.getFieldValue();
					DictionaryItem dictItem = dataDict.getItem(fieldPrefix
							+ subFieldName);
					FieldType fieldType = null;
					if (null != dictItem) {
						fieldType = dictItem.getType();
					} else {
						fieldType = FieldType.FIELD_STRING;
					}
					if (fieldType == FieldType.FIELD_STRING) {
						subData.addField(subFieldName, DataTools
								.getStringField(fieldValue));
					} else if (fieldType == FieldType.FIELD_DOUBLE) {
						if (fieldValue == null || "".equals(fieldValue))
							fieldValue = "0";
						subData.addField(subFieldName, DataTools
								.getDoubleField(Double.parseDouble(fieldValue)));
					}

				}
			}
		}

	}

	/**
	 * 拷贝MAP容器中的值至CD中,不做去零处理
	 */
	private void dealMessageForMapToCD(CompositeData data,
			HashMap<String, String> message, String fieldPrefix) {
		// Header overload: no zero handling and a null E/A flag, so doubles only get the
		// empty-to-0 default.
		dealMessageForMapToCD(data, message, fieldPrefix, false, null);
	}

	/**
	 * Copies each map entry into data as a string or double field, typed by the dictionary entry
	 * for prefix plus name; a missing entry means string with scale 0, and other types are
	 * skipped.
	 */
	private void dealMessageForMapToCD(CompositeData data,
			HashMap<String, String> message, String fieldPrefix,
			boolean zeroDealFlag, String eaflag) {
		if (log.isDebugEnabled()) {
			log.debug("CBOD报文解析,拷贝报文至CD,处理开始...");
		}
		Set set = message.keySet();
		Iterator it = set.iterator();

		while (it.hasNext()) {
			String fieldName = (String) it.next();
			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至CD,处理字段:[" + fieldName + "]...");
			}
			String fieldValue = message.get(fieldName);
			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至CD,处理前字段值:[" + fieldValue + "]...");
			}

			DictionaryItem dictItem = dataDict.getItem(fieldPrefix + fieldName);
			FieldType fieldType = null;
			int fieldScale = 0;
			if (null != dictItem) {
				fieldType = dictItem.getType();
				fieldScale = dictItem.getScale();
			} else {
				fieldType = FieldType.FIELD_STRING;
				fieldScale = 0;
			}
			if (fieldType == FieldType.FIELD_STRING) {
				// A string field with a positive dictionary scale always goes through
				// CBODTools.delZero, whatever zeroDealFlag says.
				if (fieldScale > 0) {
					fieldValue = CBODTools.delZero(fieldValue, fieldScale,
							eaflag);
				}
				data.addField(fieldName, DataTools.getStringField(fieldValue));
			} else if (fieldType == FieldType.FIELD_DOUBLE) {

				// With zeroDealFlag the raw value goes to delZero with the field's scale before
				// parsing; without it only an empty or null value becomes 0. Either way
				// Double.parseDouble must accept the result.
				if (zeroDealFlag) {
					fieldValue = CBODTools.delZero(fieldValue, fieldScale,
							eaflag);
				} else {
					if (fieldValue == null || "".equals(fieldValue))
						fieldValue = "0";
				}

				data.addField(fieldName, DataTools.getDoubleField(Double
						.parseDouble(fieldValue)));
			}
			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至CD,处理后字段值:[" + fieldValue
						+ "]...");
			}
		}
	}

	/**
	 * 拷贝CD域内容到MAP容器
	 */
	private void dealMessageForCDToMap(CompositeData data,
			HashMap<String, String> message) throws UnsupportedEncodingException {
		// Header overload: strings with a dictionary scale still go through repairZero with a null
		// flag, while doubles are written as plain decimal text.
		dealMessageForCDToMap(data, message, false, null);
	}

	/**
	 * 拷贝CD域内容到MAP容器
	 */
	private void dealMessageForCDToMap(CompositeData data,
			HashMap<String, String> message, boolean zeroDealFlag, String eaflag)
			throws UnsupportedEncodingException {
		if (log.isDebugEnabled()) {
			log.debug("CBOD报文解析,拷贝报文至MAP,处理开始...");
		}
		// Walks data's top-level names; only Field entries reach the map, nested arrays and
		// structs are skipped.
		Iterator it = data.iterator();
		while (it.hasNext()) {
			String fieldName = (String) it.next();
			if (log.isDebugEnabled()) {
				log.debug("CBOD报文解析,拷贝报文至MAP,处理字段:[" + fieldName + "]...");
			}

			HashMap<String, String> attrHm = new HashMap<String, String>();
			boolean useExpansionAttr = false;
			String realName = "";

			// A name such as "AMT#length:15;scale:2" yields the name AMT and the attributes
			// length=15 and scale=2; the value is read by the full name but stored under AMT. Each
			// attribute needs a colon, or substring throws.
			if (fieldName.indexOf("#") != -1) {
				realName = fieldName;
				String attrs[] = fieldName.substring(
						fieldName.indexOf("#") + 1, fieldName.length()).split(
						";");
				fieldName = fieldName.substring(0, fieldName.indexOf("#"));
				useExpansionAttr = true;
				// 处理扩展字段属性
				for (int i = 0; i < attrs.length; i++) {
					String key = attrs[i].substring(0, attrs[i].indexOf(":"));
					String value = attrs[i].substring(
							attrs[i].indexOf(":") + 1, attrs[i].length());
					attrHm.put(key, value);
				}
			}

			Object obj = null;
			if (useExpansionAttr) {
				obj = data.getObject(realName);
			} else {
				obj = data.getObject(fieldName);
			}
			if (obj instanceof Field) {

				Field field = (Field) obj;
				FieldType fieldType = field.getFieldType();
				String fieldValue = null;
				if (fieldType == FieldType.FIELD_STRING) {
					fieldValue = field.strValue();
					if (log.isDebugEnabled()) {
						log.debug("CBOD报文解析,拷贝报文至MAP,处理前字段值:[" + fieldValue
								+ "]...");
					}
				} else if (fieldType == FieldType.FIELD_DOUBLE) {
					fieldValue = field.getValue().toString();
					if (log.isDebugEnabled()) {
						log.debug("CBOD报文解析,拷贝报文至MAP,处理前字段值:[" + fieldValue
								+ "]...");
					}
					// BigDecimal keeps the text out of exponent form: 1.0E7 becomes "10000000".
					BigDecimal decimal = new BigDecimal(fieldValue);
					fieldValue = decimal.toPlainString();
				}

				// 按数据字典中的类型、精度和长度处理
				DictionaryItem dictItem = dataDict.getItem(fieldName);
				FieldType ft = null;
				int fieldScale = 0;
				int fieldLength = 0;
				if (null != dictItem) {
					ft = dictItem.getType();
					fieldScale = dictItem.getScale();
					fieldLength = dictItem.getLength();

					// Attribute overrides apply only when the stripped name has a dictionary
					// entry; otherwise the field is handled as a string with scale 0 and the
					// attributes are ignored.
					if (useExpansionAttr) {
						if (attrHm.containsKey("length")) {
							fieldLength = Integer.parseInt(attrHm
									.get("length"));
						}
						if (attrHm.containsKey("scale")) {
							fieldScale = Integer.parseInt(attrHm.get("scale"));
						}
						useExpansionAttr = false;
					}
				} else {
					ft = FieldType.FIELD_STRING;
					fieldScale = 0;
					fieldLength = 0;
				}

				if (ft == FieldType.FIELD_STRING) {

					// A string with a positive scale must hold a decimal number, as BigDecimal
					// parses it, before repairZero gets its length, scale, E/A flag and encoding.
					if (fieldScale > 0) {
						BigDecimal decimal = new BigDecimal(fieldValue);
						fieldValue = decimal.toPlainString();
						fieldValue = CBODTools.repairZero(fieldValue.trim(),
								fieldLength, fieldScale, eaflag, encoding);
					}
				}

				else if (ft == FieldType.FIELD_DOUBLE) {
					// Doubles go through repairZero only with zeroDealFlag set, which pack sets
					// only for the body.
					if (zeroDealFlag) {
						BigDecimal decimal = new BigDecimal(fieldValue);
						fieldValue = decimal.toPlainString();
						fieldValue = CBODTools.repairZero(fieldValue.trim(),
								fieldLength, fieldScale, eaflag, encoding);
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("CBOD报文解析,拷贝报文至MAP,处理后字段值:[" + fieldValue
							+ "]...");
				}
				// A field of a type other than string or double is stored with a null value.
				message.put(fieldName, fieldValue);
			}
		}
	}

	/**
	 * 基于对象拷贝CD中的值至HASHMAP中
	 * 
	 * @param data
	 * @param message
	 */
	private void dealMessageForCDToMapByObject(CompositeData data,
			HashMap<String, Object> message) {
		// Mirrors dealMessageForMapToCDByObject: fields become Strings, arrays CBODArray, structs
		// CBODStruct. No dictionary lookup or zero handling takes place here, and doubles are
		// written as plain decimal text.
		Iterator it = data.iterator();
		while (it.hasNext()) {
			String fieldName = (String) it.next();
			Object obj = data.getObject(fieldName);
			if (obj instanceof Field) {
				Field field = (Field) obj;
				FieldType fieldType = field.getFieldType();
				String fieldValue = null;
				if (fieldType == FieldType.FIELD_STRING) {
					fieldValue = field.strValue();
				} else if (fieldType == FieldType.FIELD_DOUBLE) {
					fieldValue = field.getValue().toString();
					BigDecimal decimal = new BigDecimal(fieldValue);
					fieldValue = decimal.toPlainString();
				}
				message.put(fieldName, fieldValue);
			} else if (obj instanceof Array) {
				Array array = (Array) obj;
				CBODArray cbodArray = new CBODArray(fieldName);
				message.put(fieldName, cbodArray);
				for (int i = 0; i < array.size(); i++) {
					AtomData atomData = array.getObject(i);

					// Each struct element becomes a CBODStruct named after the array; only its
					// Field members are copied.
					if (atomData instanceof CompositeData) {
						CompositeData subData = (CompositeData) atomData;
						CBODStruct cbodStruct = new CBODStruct(fieldName);
						cbodArray.addStruct(cbodStruct);
						Iterator subIt = subData.iterator();
						while (subIt.hasNext()) {
							String subFieldName = (String) subIt.next();
							Object subObj = subData.getObject(subFieldName);
							if (subObj instanceof Field) {
								Field subField = (Field) subObj;
								FieldType fieldType = subField.getFieldType();
								String subFieldValue = null;
								if (fieldType == FieldType.FIELD_STRING) {
									subFieldValue = subField.strValue();
								} else if (fieldType == FieldType.FIELD_DOUBLE) {
									subFieldValue = subField.getValue()
											.toString();
									BigDecimal decimal = new BigDecimal(
											subFieldValue);
									subFieldValue = decimal.toPlainString();
								}
								// The CBODField gets the name and five empty strings, then its
								// value.
								CBODField cbodField = new CBODField(
										subFieldName, "", "", "", "", "");
								cbodField.setFieldValue(subFieldValue);
								cbodStruct.addField(cbodField);
							}
						}
					} else if (atomData instanceof Field) {
						Field subField = (Field) atomData;
						FieldType fieldType = subField.getFieldType();
						String subFieldValue = null;
						if (fieldType == FieldType.FIELD_STRING) {
							subFieldValue = subField.strValue();
						} else if (fieldType == FieldType.FIELD_DOUBLE) {
							subFieldValue = subField.getValue().toString();
							BigDecimal decimal = new BigDecimal(subFieldValue);
							subFieldValue = decimal.toPlainString();
						}
						// A plain field element is named after the array itself.
						CBODField cbodField = new CBODField(fieldName, "", "",
								"", "", "");
						cbodField.setFieldValue(subFieldValue);
						cbodArray.addField(cbodField);
					}
				}
			} else if (obj instanceof CompositeData) {
				CompositeData subData = (CompositeData) obj;
				CBODStruct cbodStruct = new CBODStruct(fieldName);
				message.put(fieldName, cbodStruct);
				Iterator subIt = subData.iterator();
				while (subIt.hasNext()) {
					String subFieldName = (String) subIt.next();
					Object subObj = subData.getObject(subFieldName);
					if (subObj instanceof Field) {
						Field subField = (Field) subObj;
						FieldType fieldType = subField.getFieldType();
						String subFieldValue = null;
						if (fieldType == FieldType.FIELD_STRING) {
							subFieldValue = subField.strValue();
						} else if (fieldType == FieldType.FIELD_DOUBLE) {
							subFieldValue = subField.getValue().toString();
							BigDecimal decimal = new BigDecimal(subFieldValue);
							subFieldValue = decimal.toPlainString();
						}
						CBODField cbodField = new CBODField(subFieldName, "",
								"", "", "", "");
						cbodField.setFieldValue(subFieldValue);
						cbodStruct.addField(cbodField);
					}
				}
			}
		}
	}

	/**
	 * Moves the security settings from the system header map into the session for a later pack.
	 * The three CBOD_* flag entries are removed, so they never reach SYSTEM_HEADER in the
	 * CompositeData, while the channel entry is only read and stays. INPUT converters store under
	 * CBOD_MESSAGE_INPUT_* keys, other types under CBOD_MESSAGE_OUTPUT_*, null values as they
	 * come.
	 */
	private void setSecurityConfig(HashMap<String, String> systemmessage) {

		// 初始化SessionManager
		initSessionManager();

		// 从系统头解析出加解密安全配置
		String unpackccsid = (String) systemmessage
				.remove("CBOD_CCSID_FLAG");
		String unpacksecurity = (String) systemmessage
				.remove("CBOD_SECURITY_FLAG");
		String unpacksecuritykey = (String) systemmessage
				.remove("CBOD_SECKEY");

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer()
				.append("CBOD报文解析,设置安全配置信息:[")
				.append("{")
				.append("CBOD_CCSID_FLAG")
				.append("=")
				.append(unpackccsid)
				.append(", ")
				.append("CBOD_SECURITY_FLAG")
				.append("=")
				.append(unpacksecurity)
				.append(", ")
				.append("CBOD_SECKEY")
				.append("=")
				.append(unpacksecuritykey == null ? null : "******")
				.append("}")
				.append("]...")
				);
		}

		// 设置会话信息
		if (messageType.equals("INPUT")) {
			sessionManager.putSessionValue(
					"CBOD_MESSAGE_INPUT_CCSID", unpackccsid);
			sessionManager.putSessionValue(
					"CBOD_MESSAGE_INPUT_SECURITY", unpacksecurity);
			sessionManager.putSessionValue(
					"CBOD_MESSAGE_INPUT_SECKEY", unpacksecuritykey);

			// 从系统头解析出加密通道
			String unpackchannel = (String) systemmessage
					.get("INM_CHANEL_ENC_FLG");

			sessionManager.putSessionValue(
					"CBOD_MESSAGE_INPUT_CHANNEL", unpackchannel);
		} else {
			sessionManager.putSessionValue(
					"CBOD_MESSAGE_OUTPUT_CCSID", unpackccsid);
			sessionManager.putSessionValue(
					"CBOD_MESSAGE_OUTPUT_SECURITY", unpacksecurity);
			sessionManager.putSessionValue(
					"CBOD_MESSAGE_OUTPUT_SECKEY", unpacksecuritykey);

			// 从系统头解析出加密通道
			String unpackchannel = (String) systemmessage
					.get("OPM_CHANNEL_FLG");
			sessionManager.putSessionValue(
					"CBOD_MESSAGE_OUTPUT_CHANNEL", unpackchannel);
		}

	}

	/**
	 * Starts from ccsid, securityFlag and channel and replaces each with a non-null session value.
	 * INPUT converters read the INPUT_* session keys in both directions; other types read OUTPUT_*
	 * only when isUnpack is true. Results always go under CBOD_MESSAGE_INPUT_* keys; with no
	 * session CCSID the map gets "935", the default.
	 */
	private void getSecurityConfig(HashMap<String, String> config,
			boolean isUnpack) {

		// 初始化SessionManager
		initSessionManager();

		// 设置默认值，取本转换器的配置属性
		String unpackccsid = String.valueOf(ccsid);
		String unpacksecurity = String.valueOf(securityFlag);
		// Unlike the other settings the key has no configured fallback; it is added to config only
		// when the session holds one.
		String unpacksecuritykey = null;
		String unpackchannel = channel;

		Object obj = null;

		// 获取会话信息
		if (messageType.equals("INPUT")) {
			obj = sessionManager
					.getSessionValue("CBOD_MESSAGE_INPUT_CCSID");
			if (obj != null) {
				unpackccsid = (String) obj;
			}

			obj = sessionManager
					.getSessionValue("CBOD_MESSAGE_INPUT_SECURITY");
			if (obj != null) {
				unpacksecurity = (String) obj;
			}

			obj = sessionManager
					.getSessionValue("CBOD_MESSAGE_INPUT_SECKEY");
			if (obj != null) {
				unpacksecuritykey = (String) obj;
			}

			obj = sessionManager
					.getSessionValue("CBOD_MESSAGE_INPUT_CHANNEL");
			if (obj != null) {
				unpackchannel = (String) obj;
			}

		} else {
			if (isUnpack) {
				obj = sessionManager
						.getSessionValue("CBOD_MESSAGE_OUTPUT_CCSID");
				if (obj != null) {
					unpackccsid = (String) obj;
				}

				obj = sessionManager
						.getSessionValue("CBOD_MESSAGE_OUTPUT_SECURITY");
				if (obj != null) {
					unpacksecurity = (String) obj;
				}

				obj = sessionManager
						.getSessionValue("CBOD_MESSAGE_OUTPUT_SECKEY");
				if (obj != null) {
					unpacksecuritykey = (String) obj;
				}

				obj = sessionManager
						.getSessionValue("CBOD_MESSAGE_OUTPUT_CHANNEL");
				if (obj != null) {
					unpackchannel = (String) obj;
				}
			}

		}

		// 加入报文安全配置到容器中
		config.put("CBOD_MESSAGE_INPUT_CCSID", unpackccsid);
		config.put("CBOD_MESSAGE_INPUT_SECURITY", unpacksecurity);
		config.put("CBOD_MESSAGE_INPUT_CHANNEL", unpackchannel);
		if (unpacksecuritykey != null) {
			config
					.put("CBOD_MESSAGE_INPUT_SECKEY",
							unpacksecuritykey);
		}

		if (log.isDebugEnabled()) {
			// 日志中不输出密钥
			HashMap<String, String> logConfig = new HashMap<String, String>(config);
			if (logConfig.containsKey("CBOD_MESSAGE_INPUT_SECKEY")) {
				logConfig.put("CBOD_MESSAGE_INPUT_SECKEY", "******");
			}
			log.debug("CBOD报文解析,获取安全配置信息:[" + logConfig + "]...");
		}

	}

	/**
	 * 初始化会话管理器
	 * 
	 */
	private synchronized void initSessionManager() {
		// Synchronized, so concurrent first calls on one converter look the component up only
		// once; later calls reuse the cached normalSessionManager.
		if (sessionManager == null) {
			ComponentManager manager = ComponentManagerGetter.getManager();
			sessionManager = (SessionManager) manager
					.getComponent("normalSessionManager");
		}
	}

	/**
	 * 以字符串正则表达式分割,获取指定位置的字符串
	 * 
	 * @param inStr
	 *            源字符串
	 * @param regex
	 *            字符串正则表达式
	 * @param limit
	 *            表达式分割的块数
	 * @param index
	 *            指定取值的下标，从0开始
	 * @return 指定位置的字符串,不能分割时返回源字符串
	 */
	private String strSplitByIndex(String inStr, String regex, int limit,
			int index) {
		String tmpStr = null;
		try {
			// "DBX::hello" with limit 2 and index 1 gives "hello"; "a::b::c" gives "b::c", because
			// limit 2 keeps the rest together. A null or delimiter-free input is returned as is.
			if (inStr != null && (inStr.indexOf(regex) >= 0)) {
				tmpStr = inStr.split(regex, limit)[index];
			} else {
				tmpStr = inStr;
				if (log.isDebugEnabled()) {
					log.debug("String:[" + inStr
							+ "] is null or do not contain the String:["
							+ regex + "],retrun source value!");
				}
			}
		} catch (Exception e) {
			// Any failure, such as index 2 with limit 2, returns the source string unchanged after
			// a warning.
			tmpStr = inStr;
			if (log.isWarnEnabled()) {
				log.warn("String:[" + inStr
						+ "] split catch exception,retrun source value!", e);
			}
		}
		return tmpStr;
	}
}
