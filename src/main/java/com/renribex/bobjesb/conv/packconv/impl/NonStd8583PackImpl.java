/*
 * Turns a CompositeData request into an 8583-style byte message, in ASCII or EBCDIC. cd2bmp is the
 * public entry point. It uses the single and batch_count fields to choose single or batch packing.
 * It builds a fixed-size header with execHeadInfo. execBodyInfo fills up to 128 body fields and
 * sets the matching bits of a 16-byte bitmap, calling execField for present fields and
 * structAscPack2Ebcd for structures absent as a whole. Header, bitmap and body then pass together
 * through packEncrypt and get a five-character length prefix, and batch messages append the
 * details bytes from execBatchInfo. The ccsid field is shared state: cd2bmp overwrites it on each
 * call and the EBCDIC helpers read it.
 */
package com.renribex.bobjesb.conv.packconv.impl;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.BobjPackageDef;
import com.renribex.bobjesb.util.FieldDef;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 行内非标8583报文组包
 * <p>
 * 本类为组包的具体实现类，主要处理组包的复杂逻辑，1.8583交易拼包报尾组装，包括ABCD_EBCD转码
 * 2.字段完整性检查，不完整进行补位，补位进行分类。3.批量信息处理。
 */
public class NonStd8583PackImpl {

	private static Log log = LogFactory.getLog(NonStd8583PackImpl.class);

	/**
	 * Supplies the three header layouts and the 128 body field definitions used below.
	 */
	private BobjPackageDef packDef = BobjPackageDef.getInstance();

	/** 批量明细域名 */
	public String DETAILS = "details";
	/** 批量笔数域名 */
	public String BATCHNUM = "batch_count";
	/** 报文单笔或批量标识域名 */
	public String SINGLE = "single";

	/** 客户端的编码 默认是UTF-8 */
	public String charSetNameClient = "UTF-8";
	/**
	 * Chooses getEbcdicFromAsciiGBK_good with ccsid over getEbcdicFromAsciiGBK. In structures it
	 * also switches from one conversion of the joined string to one conversion per subfield, and
	 * changes the default text for absent subfields from "0" to "".
	 */
	public boolean asciiToEbcdicGood = false;
	/**
	 * Starts at -1 until setccsid is called. After each cd2bmp call it holds the value returned by
	 * getCCSID, and the next call uses that as its fallback.
	 */
	private int ccsid = -1;

	/**
	 * This charset is used by every str2byte, repairZero and repairSpace call in this class, so
	 * ASCII output is encoded with it.
	 */
	public NonStd8583PackImpl(String charSetNameClient) {
		this.charSetNameClient = charSetNameClient;
	}

	public void setasciiToEbcdicGood(boolean asciiToEbcdicGood) {
		this.asciiToEbcdicGood = asciiToEbcdicGood;
	}

	public void setccsid(int ccsid) {
		this.ccsid = ccsid;
	}

	/**
	 * 行内非标8583报文组包实现方法
	 * <p>
	 * 非标8583报文组包具体业务逻辑实现
	 * 
	 * @param cd
	 *            CD数据
	 */
	public byte[] cd2bmp(CompositeData cd) {
		if (log.isInfoEnabled())
			log.info("行内类8583报文组包，将CD数据转换为8583报文开始...\n获取到的数据为：\n" + cd);

		// Only "E" turns on EBCDIC conversion below; null is replaced by "A", and any other value
		// packs as ASCII.
		String asciiOrEbcdicFlag = PackOrUnpackUtils.getPackCoding();
		int tmpCCSID = ccsid;

		// A non-blank __CCSID in the request overrides the instance value for this call; a
		// non-numeric value makes parseInt throw NumberFormatException, which is not caught here.
		Field ccsidField = cd.getField("__CCSID");
		if (ccsidField != null) {
			String ccsidStr = ccsidField.strValue();

			if (!ccsidStr.trim().equals("")) {
				tmpCCSID = Integer.parseInt(ccsidStr);
			}
		}

		tmpCCSID = PackOrUnpackUtils.getCCSID(tmpCCSID);
		// Stored back because execField and structAscPack2Ebcd read the field rather than take the
		// value as a parameter.
		ccsid = tmpCCSID;

		if (null == asciiOrEbcdicFlag)
			asciiOrEbcdicFlag = "A";

		if (log.isInfoEnabled()) {
			log.info("行内类8583报文组包,转码标志为：[" + asciiOrEbcdicFlag + "]");
			log.info("行内类8583报文组包,新转码算法标志为：[" + this.asciiToEbcdicGood + "]");
			log.info("行内类8583报文组包,CCSID为：[" + ccsid + "]");
		}

		byte[] mainLen = new byte[5];
		byte[] mainData = null;
		byte[] bt = null;
		byte[] bodyData = "".getBytes();
		byte[] headData = null;
		// Sixteen bytes hold 128 bits, one per body definition. Bit 1 (0x80 in byte 0) is always
		// set, and the other bits are set only by execBodyInfo when a field produces bytes.
		byte[] bitmap = new byte[16];
		byte[] batchData = null;
		String singleVal = null;
		// bitmap 第一位为1
		bitmap[0] = (byte) 0x80;
		// bitmap 初始化其他位为0
		for (int j = 1; j < 16; j++)
			bitmap[j] = 0;

		if (!cd.contains(SINGLE)) {
			if (log.isErrorEnabled())
				log.error("行内类8583报文组包异常，报文数据中缺少报文结构信息SINGLE,默认该域取值为0");
			// An absent single field is treated as a single-message request.
			singleVal = "0";
		} else {
			Field single = cd.getField(SINGLE);
			singleVal = single.getValue().toString();
		}

		// 判断包类型
		if (!singleVal.equals("0") && !cd.contains(BATCHNUM)) {
			// Any value other than "0" needs batch_count; without it the request is packed as a
			// single message and its details are not appended.
			if (log.isWarnEnabled())
				log.warn("行内类8583报文组包数据异常，该包类型为批量包，请求CD缺少批量笔数,按照单笔包组包处理");
			singleVal = "0";
		}

		// 单笔包组包头信息
		if (singleVal.equals("0")) {
			// Single messages use the 5-byte layout; mode 0 skips the hex handling in
			// execHeadInfo.
			headData = new byte[5];
			execHeadInfo(packDef.getHEAD5DESC(), cd, headData, asciiOrEbcdicFlag, 0);
		} else {
			// 批量包组包头信息及明细信息
			Field batchNum = cd.getField(BATCHNUM);

			// 批量笔数大于99999时，SINGLE置4
			if (Integer.parseInt(batchNum.getValue().toString()) > 99999) {
				// Example: batch_count 100000 needs more than five decimal digits, so mode "4" is
				// used and execHeadInfo writes header field 1 as hex "186a0", zero-padded to its
				// defined length.
				if (log.isDebugEnabled())
					log.debug("行内类8583报文组包,批量笔数大于99999笔");
				singleVal = "4";
			}

			if (singleVal.equals("1")) {
				headData = new byte[21];

				execHeadInfo(packDef.getHEAD21DESC(), cd, headData, asciiOrEbcdicFlag, 1);

				if (log.isDebugEnabled())
					log.debug("行内类8583报文组包头信息完成，包头长度为[" + headData.length + "]");
			} else if (singleVal.equals("4")) {
				headData = new byte[21];
				execHeadInfo(packDef.getHEAD21DESC(), cd, headData, asciiOrEbcdicFlag, 4);
				if (log.isDebugEnabled())
					log.debug("行内类8583报文组包头信息完成，包头长度为[" + headData.length + "]");
			} else {
				// Any batch value other than "1" or "4", such as "2", gets the 48-byte layout.
				headData = new byte[48];
				// 批量包头
				execHeadInfo(packDef.getHEAD48DESC(), cd, headData, asciiOrEbcdicFlag, 2);

				if (log.isDebugEnabled())
					log.debug("行内类8583报文组包头信息完成，包头长度为[" + headData.length + "]");
			}
			// 批量明细信息
			batchData = execBatchInfo(cd, asciiOrEbcdicFlag);

			if (log.isDebugEnabled())
				log.debug("行内类8583报文组明细信息和加密完成，明细长度为[" + batchData.length + "]");
		}
		// Must run before the bitmap is copied into the main packet, because execBodyInfo sets the
		// bitmap bits while it builds the body.
		bodyData = execBodyInfo(bitmap, cd, asciiOrEbcdicFlag);

		if (log.isDebugEnabled())
			log.debug("行内类8583报文组包体信息完成，包体长度为[" + bodyData.length + "]");

		// The main packet is header, bitmap and body in that order; batch details stay outside it,
		// so they are neither encrypted nor counted in the length prefix.
		mainData = new byte[headData.length + bitmap.length + bodyData.length];
		System.arraycopy(headData, 0, mainData, 0, headData.length);
		System.arraycopy(bitmap, 0, mainData, headData.length, bitmap.length);
		System.arraycopy(bodyData, 0, mainData, headData.length + bitmap.length, bodyData.length);

		// The length prefix is computed after this step, so it counts the bytes packEncrypt
		// returns, not the plain packet.
		mainData = PackOrUnpackUtils.packEncrypt(mainData);
		if (log.isDebugEnabled())
			log.debug("行内类8583报文组主包信息和加密完成，主包长度为[" + mainData.length + "]");

		// 主包长度头：正号加4位补零的主包长度
		mainLen = PackOrUnpackUtils.str2byte(
				"+" + PackOrUnpackUtils.repairZero(mainData.length + "", 4, charSetNameClient), charSetNameClient);
		// Example: an encrypted main packet of 312 bytes gives the prefix text "+0312".
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文组包主包长度头为[" + "+" + PackOrUnpackUtils.repairZero(mainData.length + "", 4, charSetNameClient)
					+ "]");
			log.debug("行内类8583报文组包主包长度头加密及转码后为[" + "+" + PackOrUnpackUtils.repairZero(mainData.length + "", 4, charSetNameClient)
					+ "]");
		}
		// EBCDIC编码时长度头需转码
		if (asciiOrEbcdicFlag.equals("E")) {
			// The prefix is built after the header and body conversions, so it needs its own
			// EBCDIC conversion here.
			mainLen = PackOrUnpackUtils.getEbcdicFromAscii(mainLen);
		}

		// 主包长度二次加密
		mainLen = PackOrUnpackUtils.packEncrypt(mainLen);

		// 单笔包：报文 = 长度头 + 主包
		// 批量包：报文 = 长度头 + 主包 + 明细，长度头不含明细
		if (singleVal.equals("0")) {
			// Single: prefix then main packet. Batch: the details bytes follow the main packet and
			// are copied in first; the prefix and main packet are then written in front of them.
			bt = new byte[mainLen.length + mainData.length];
		} else {
			bt = new byte[mainLen.length + mainData.length + batchData.length];
			// 明细装载在主包之后
			System.arraycopy(batchData, 0, bt, mainLen.length + mainData.length, batchData.length);
		}
		System.arraycopy(mainLen, 0, bt, 0, mainLen.length);
		System.arraycopy(mainData, 0, bt, mainLen.length, mainData.length);

		if (log.isDebugEnabled()) {
			String tmpStr = "";

			// Bits are read from 1 to 128 with getBit, giving one '0' or '1' character per body
			// position.
			for (int i = 1; i < bitmap.length * 8 + 1; i++) {
				if (PackOrUnpackUtils.getBit(bitmap, i))
					tmpStr += "1";
				else
					tmpStr += "0";
			}

			log.debug("行内类8583报文组包后比特图为[" + tmpStr + "]");
		}
		if (log.isInfoEnabled())
			log.info("行内类8583报文组包完成，报文长度为[" + bt.length + "]");

		return bt;

	}

	/**
	 * 行内类8583报文头信息
	 * <p>
	 * 
	 * @param flds
	 *            固定报文头定义
	 * @param cd
	 *            请求CD报文
	 * @param headData
	 *            返回组包报文头
	 * @param asciiOrEbcdicFlag
	 *            EBCDIC/ASCII编码
	 * @param single
	 *            单笔或批量包
	 */
	private void execHeadInfo(FieldDef[] flds, CompositeData cd, byte[] headData, String asciiOrEbcdicFlag, int single) {
		// Writes the header fields in definition order into a scratch array the size of headData,
		// each taking exactly its defined length. Absent fields become repairZero of "", image
		// fields are copied raw, and other fields are turned into text and zero-padded. EBCDIC
		// conversion runs once over the whole scratch array, not per field.
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文组报文头信息方法开始执行...");
		}
		byte[] fieldByte = null;
		String fieldStr = null;
		String headStr = "";
		int index = 0;
		FieldType CDFieldType = null;
		int iLen = 0;

		Field field = null;
		byte[] tmpByte = new byte[headData.length];

		// The loop stops one short of flds.length: the last header definition is "single" again,
		// an alias of offset 0 that the first entry has already written (see BobjPackageDef).
		for (int i = 0; i < flds.length - 1; i++) {
			String name = flds[i].getName();
			CDFieldType = flds[i].getCDFieldType();
			iLen = flds[i].getLength();

			field = cd.getField(name);

			// 批量笔数超过99999时，第二个头域以十六进制填写
			if (single == 4 && i == 1) {
				// In mode 4, field 1 must be present and hold a decimal integer: null or
				// non-numeric input throws here, because the absent-field default is not reached.
				fieldStr = Integer.toHexString(Integer.parseInt(field.getValue().toString()));
				fieldByte = PackOrUnpackUtils.str2byte(PackOrUnpackUtils.repairZero(fieldStr, iLen, charSetNameClient),
						charSetNameClient);

			} else if (field == null) {
				if (log.isDebugEnabled())
					log.debug("行内类8583报文组包处理报文头域[" + name + "],CD结构中不存在该域,默认该域取全0");
				fieldStr = "";
				fieldByte = PackOrUnpackUtils.str2byte(PackOrUnpackUtils.repairZero(fieldStr, iLen, charSetNameClient),
						charSetNameClient);
			} else if (CDFieldType.equals(com.dc.eai.data.FieldType.FIELD_IMAGE)) {
				fieldByte = (byte[]) field.getValue();
				if (log.isDebugEnabled())
					log.debug("行内类8583报文组包处理报文头域[" + name + "],该域类型为image,该域长度为[" + fieldByte.length + "]");
			} else {
				fieldStr = field.getValue().toString();
				if (log.isDebugEnabled())
					log.debug("行内类8583报文组包处理报文头域[" + name + "],该域值为[" + fieldStr + "]");
				fieldByte = PackOrUnpackUtils.str2byte(PackOrUnpackUtils.repairZero(fieldStr, iLen, charSetNameClient),
						charSetNameClient);
			}
			// Copies exactly iLen bytes. A shorter value, for example a short image field, throws
			// IndexOutOfBoundsException, and a longer one is cut. The defined lengths must also
			// add up to no more than headData.length.
			System.arraycopy(fieldByte, 0, tmpByte, index, iLen);
			index += iLen;
			fieldStr = null;
		}
		if (asciiOrEbcdicFlag.equals("E"))
			tmpByte = PackOrUnpackUtils.getEbcdicFromAscii(tmpByte);
		// Only the index bytes written are copied, so any header bytes beyond the defined fields
		// stay zero.
		System.arraycopy(tmpByte, 0, headData, 0, index);
	}

	/**
	 * 行内非标8583报文包体信息
	 * <p>
	 * 处理报文包体信息，包括请求CD报文中不同类型字段的判断，转码，以及非标报文ABCDEBCD两种方式的转化。
	 * 
	 * @param bitmap
	 *            请求8583报文中bitmap
	 * @param cd
	 *            请求CD报文
	 * @param asciiOrEbcdicFlag
	 *            ASCII/EBCDIC编码
	 * @return 返回报文包体
	 */
	private byte[] execBodyInfo(byte[] bitmap, CompositeData cd, String asciiOrEbcdicFlag) {

		// Visits all 128 body definitions in order and appends each non-empty field value to one
		// stream. Whenever a value is appended, the bitmap bit named by that field is set, so the
		// bitmap and the body always match.
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文组报文体信息方法开始执行...");
		}
		byte[] bodyData = "".getBytes();
		byte[] bodyTmp = null;
		int bodyLen = 0;
		int bodyDynLen = 0;
		int bitLocation = 0;
		int isStructFlag = 0;

		FieldDef fieldDef = null;
		ByteArrayOutputStream byteOutput = null;
		Field field = null;
		String fieldName = null;
		/*** 包体值 **/
		byte[] btValue = "".getBytes();
		try {
			byteOutput = new ByteArrayOutputStream();

			for (int i = 0; i < 128; i++) {
				fieldDef = packDef.getBodyDesc()[i];
				fieldName = fieldDef.getName();
				isStructFlag = fieldDef.getStruct();
				bodyDynLen = fieldDef.getDynLen();
				bodyLen = fieldDef.getLength();

				field = cd.getField(fieldName);

				// 结构体域
				if (isStructFlag != 0) {
					if (log.isDebugEnabled())
						log.debug("行内类8583报文组包处理域[" + fieldName + "]信息，该域为结构体");

					if (field != null) {
						btValue = execField(bitmap, bodyDynLen, field, fieldName, fieldDef, asciiOrEbcdicFlag);
					} else {
						// A structure that is absent as a whole is built from its subfields, which
						// are looked up in the request. structAscPack2Ebcd returns null when none
						// of them is present, so the bit stays clear.
						btValue = structAscPack2Ebcd(fieldName, cd, bodyLen, bodyDynLen, asciiOrEbcdicFlag);
					}
				}
				// 非结构体
				else {
					// For an absent plain field, btValue keeps the empty value set by the previous
					// reset, so nothing is written.
					if (field != null)
						btValue = execField(bitmap, bodyDynLen, field, fieldName, fieldDef, asciiOrEbcdicFlag);
				}

				// btValue is reset after every field so that a value cannot carry over to the next
				// definition.
				if (btValue == null || btValue.length == 0) {
					btValue = "".getBytes();
				} else {
					// The bit number is read from the name after its first two characters; a
					// non-numeric tail throws and is wrapped by the catch below.
					bitLocation = Integer.parseInt(fieldName.substring(2));
					PackOrUnpackUtils.modifyBitmap(bitmap, bitLocation);
					byteOutput.write(btValue);
					btValue = "".getBytes();
				}
			}

			bodyData = byteOutput.toByteArray();
		} catch (Exception ex) {
			// Any failure in the loop, conversions included, is rethrown as E301 together with the
			// request.
			throw new ExEsbException("30", "E301", "行内类8583报文主包包体组包异常", cd, ex);
		} finally {
			try {
				if (byteOutput != null)
					byteOutput.close();
			} catch (IOException e) {
				if (log.isErrorEnabled())
					log.error("行内类8583报文主包包体组包关闭字节流异常", e);
			}
		}
		// 将bodyData返回到主包中，进行并到主包中的操作已在主包完成
		return bodyData;

	}

	/**
	 * Builds one field as text: an optional length prefix, then the value padded to its defined
	 * length. It then converts the text to EBCDIC or to charset bytes and returns null only when
	 * that gives no bytes.
	 */
	private byte[] execField(byte[] bitmap, int bodyDynLen, Field field, String fieldName, FieldDef fieldDef,
			String asciiOrEbcdicFlag) {
		byte[] btValue = null;
		FieldType CDFieldType = null;
		String bodyType = null;
		int bodyLen = 0;

		String fieldVal = "";
		int bodyScale = 0;
		int bitLocation = 0;
		String fieldStr = null;

		// 获取属性
		bodyLen = fieldDef.getLength();
		bodyType = fieldDef.getType();
		bodyScale = fieldDef.getScale();
		CDFieldType = fieldDef.getCDFieldType();

		if (bodyDynLen != 0) {
			// The prefix holds the defined length, not the value's own length, because the value
			// is always padded to bodyLen. Example: bodyLen 19 with dynLen 2 gives prefix "19".
			String dynLen = PackOrUnpackUtils.repairZero("" + bodyLen, bodyDynLen, charSetNameClient);
			fieldVal += dynLen;
		}

		// 将值转换成String
		if (CDFieldType.equals(com.dc.eai.data.FieldType.FIELD_DOUBLE))
			fieldStr = String.valueOf((Object) field.getValue());
		else
			fieldStr = field.getValue().toString();

		if (log.isDebugEnabled())
			log.debug("行内类8583报文组包处理域[" + fieldName + "],该域值为[" + fieldStr + "]");

		// 数字或字符拼包
		if (bodyType.equals("A"))
			fieldStr = PackOrUnpackUtils.repairSpace(fieldStr, bodyLen, charSetNameClient);
		else
			fieldStr = PackOrUnpackUtils.repairZero(fieldStr, bodyLen, bodyScale, asciiOrEbcdicFlag, charSetNameClient);

		// Type "A" values were space-padded; all other types were zero-padded with the
		// definition's scale and the encoding flag.
		fieldVal += fieldStr;

		// EBCDIC编码时按定义的域长度转码
		if (asciiOrEbcdicFlag.equals("E")) {
			// Both EBCDIC paths receive bodyLen + bodyDynLen as the output length, which covers
			// prefix and value together.
			if (asciiToEbcdicGood) {
				btValue = PackOrUnpackUtils.getEbcdicFromAsciiGBK_good(fieldVal, bodyLen + bodyDynLen, ccsid);

			} else {
				btValue = PackOrUnpackUtils.getEbcdicFromAsciiGBK(fieldVal, bodyLen + bodyDynLen);
			}
		} else {
			btValue = PackOrUnpackUtils.str2byte(fieldVal, charSetNameClient);
		}

		CDFieldType = null;

		if (btValue == null || btValue.length == 0) {
			return null;
		} else {
			return btValue;
		}

	}

	// --------------------------ASCII到EBCDIC域变长转码
	private byte[] structAscPack2Ebcd(String fieldName, CompositeData cd, int bodyLen, int bodyDynLen,
			String asciiOrEbcdicFlag) {
		// The subfield definitions come from the static structMap, keyed by the structure's field
		// name. A name with no entry gives null, so the loop throws and the error is wrapped as
		// E301.
		ArrayList PPStructMap = (ArrayList) BobjPackageDef.structMap.get(fieldName);
		// This buffer is replaced on every path that returns normally.
		byte[] fieldByte = new byte[bodyDynLen + bodyLen];
		byte[] tmp = null;
		int index = 0;
		int subCount = 0;
		/** 子域FieldDef */
		FieldDef fieldDef = null;
		Field subField = null;
		String subFieldVal = null;
		String structFieldStr = "";
		FieldType subFieldCDFieldType = null;
		String subFieldName = null;
		String subFieldType = null;
		int subFieldDynLen = 0;
		int subFieldScale = 0;
		int subFieldLen = 0;

		ByteArrayOutputStream structByteOutput = null;

		try {
			structByteOutput = new ByteArrayOutputStream();

			// 结构体的长度域先处理
			if (bodyDynLen != 0) {
				// The structure's prefix also carries the defined total length bodyLen. In
				// per-subfield mode it is converted and written at once; otherwise it starts the
				// string that is converted at the end.
				String subDynLen = PackOrUnpackUtils.repairZero("" + bodyLen, bodyDynLen, charSetNameClient);
				if (asciiToEbcdicGood) {
					byte[] subDynLenBytes = PackOrUnpackUtils.str2byte(subDynLen, charSetNameClient);

					if (asciiOrEbcdicFlag.equals("E")) {
						subDynLenBytes = PackOrUnpackUtils.getEbcdicFromAsciiGBK_good(subDynLen, bodyDynLen, ccsid);
					}
					structByteOutput.write(subDynLenBytes);
					structByteOutput.flush();
				} else {
					structFieldStr += subDynLen;
				}
			}
			// 结构体子域判断
			for (int i = 0; i < PPStructMap.size(); i++) {
				// Each subfield is looked up by its own name at the top level of the request, not
				// inside a nested structure.
				fieldDef = (FieldDef) PPStructMap.get(i);
				subFieldName = fieldDef.getName();
				subFieldType = fieldDef.getType();
				subFieldLen = fieldDef.getLength();
				subFieldScale = fieldDef.getScale();
				subFieldCDFieldType = fieldDef.getCDFieldType();
				tmp = new byte[subFieldLen];
				subField = cd.getField(subFieldName);
				subCount++;
				// 子域不存在时使用默认值，且不计入子域个数
				if (subField == null) {
					if (asciiToEbcdicGood) {
						subFieldVal = "";
					} else {
						subFieldVal = "0";
					}
					// Absent subfields are not counted, but their padded defaults are still
					// written, so the structure keeps its full defined length.
					subCount--;

				} else {
					if (subFieldCDFieldType.equals(com.dc.eai.data.FieldType.FIELD_DOUBLE))
						subFieldVal = String.valueOf((Object) subField.getValue());
					else
						subFieldVal = subField.getValue().toString();
				}

				if (subField != null && log.isDebugEnabled())
					log.debug("行内类8583报文组包处理子域[" + subFieldName + "],该域值为[" + subFieldVal + "]");

				if (subFieldType.equals("A")) {
					subFieldVal = PackOrUnpackUtils.repairSpace(subFieldVal, subFieldLen, charSetNameClient);
				} else {
					subFieldVal = PackOrUnpackUtils.repairZero(subFieldVal, subFieldLen, subFieldScale,
							asciiOrEbcdicFlag, charSetNameClient);
				}

				// In per-subfield mode each piece is converted to its own defined length, and a
				// null result stops packing with E301.
				if (asciiToEbcdicGood) {
					byte[] subBytes = null;

					if (asciiOrEbcdicFlag.equals("E")) {
						subBytes = PackOrUnpackUtils.getEbcdicFromAsciiGBK_good(subFieldVal, subFieldLen, ccsid);
					} else {
						subBytes = PackOrUnpackUtils.str2byte(subFieldVal, charSetNameClient);
					}

					if (subBytes == null)
						throw new ExEsbException("30", "E301", "行内类8583报文主包包体结构体组包异常", cd);

					structByteOutput.write(subBytes);
					structByteOutput.flush();
				} else {
					structFieldStr += subFieldVal;
				}
			} // for循环结束

			// Per-subfield mode returns the collected stream. Otherwise the joined string is
			// converted once, using bodyDynLen + bodyLen as the length for EBCDIC.
			if (asciiToEbcdicGood) {
				fieldByte = structByteOutput.toByteArray();
			} else {
				if (asciiOrEbcdicFlag.equals("E")) {

					// 结构体部分全部转码为EBCDIC
					if (asciiToEbcdicGood) {
						fieldByte = PackOrUnpackUtils.getEbcdicFromAsciiGBK_good(structFieldStr, bodyDynLen + bodyLen,
								ccsid);
					} else {
						fieldByte = PackOrUnpackUtils.getEbcdicFromAsciiGBK(structFieldStr, bodyDynLen + bodyLen);
					}

				} else {
					fieldByte = PackOrUnpackUtils.str2byte(structFieldStr, charSetNameClient);
				}
			}

		} catch (Exception e) {
			throw new ExEsbException("30", "E301", "行内类8583报文主包包体结构体组包异常", cd, e);
		} finally {
			if (structByteOutput != null)
				try {
					structByteOutput.close();
				} catch (IOException e) {
					if (log.isErrorEnabled())
						log.error("行内类8583报文主包包体组包关闭字节流异常", e);
				}
		}

		// Example: three subfield definitions with none present in the request leave subCount at
		// 0, so null is returned and the padded bytes are dropped.
		if (subCount == 0)
			return null;
		return fieldByte;
	}

	/**
	 * 行内类8583批量信息拼包
	 * 
	 * @param cd
	 *            请求CD报文
	 * @param asciiOrEbcdicFlag
	 *            ASCII/EBCDIC编码
	 * @return 返回批量明细部分
	 */

	private byte[] execBatchInfo(CompositeData cd, String asciiOrEbcdicFlag) {
		// Returns the request's details bytes as they are, with no padding, conversion or
		// encryption. A batch count of "0" gives an empty array.
		if (log.isDebugEnabled()) {
			log.debug("行内类8583报文组批量信息方法开始执行...");
		}

		Field details = null;
		String batchNum = null;
		byte[] detailsByte = null;

		// batch_count must hold a String: an absent field throws NullPointerException and a
		// non-String value throws ClassCastException.
		batchNum = (String) cd.getField(BATCHNUM).getValue();

		// 批量笔数为0时无明细
		if (batchNum.equals("0") || null == batchNum) {
			detailsByte = "".getBytes();
		} else {
			details = cd.getField(DETAILS);
			// For a nonzero count the details field must be present and hold a byte array;
			// otherwise this throws.
			detailsByte = (byte[]) details.getValue();
		}

		if (log.isDebugEnabled())
			log.debug("行内类8583报文组明细信息长度为：[" + detailsByte.length + "]");
		details = null;
		batchNum = null;
		return detailsByte;
	}
}
