/*
 * Converts between a "details" group of numbered text fields (details0, details1, …) and a byte
 * stream of length-prefixed records. pack reads batch_count entries from the group. For each, it
 * builds a five-byte "+NNNN" header from the body's byte length. It converts header and body to
 * EBCDIC, passes each through addKeyToByte, and writes the header before the body. unpack walks
 * the buffer in that same order: it runs subkey and an EBCDIC-to-ASCII conversion on each header,
 * parses the length, then treats the body the same way. Both methods depend on the header width
 * held in detailsLengthHead.
 */
package com.renribex.bobjesb.conv.packconv;

import cn.com.bobj.frontend.EncryptionKeyer;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.EBCDIC_ASCII;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsoDetailsPackageConverter implements PackageConverter {

	private static final Log log = LogFactory
			.getLog(IsoDetailsPackageConverter.class);

	/**
	 * Header width: one sign character plus four digits, matching the "+NNNN" header that pack
	 * builds.
	 */
	private final int detailsLengthHead = 5;

	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {	

			
		// When data or its details entry is null, pack returns without touching the packet buffer.
		if (null == data || null == data.getObject("details")) {
			if (log.isDebugEnabled()) {
				log.debug("请求数据为空,直接返回");
			}
			return;
		}
			
		if (log.isInfoEnabled()) {
			log.info("开始XML明细转换为8583明细的处理.");
		}
		
		// One keyer instance handles every header and body in this call.
		EncryptionKeyer encoder = new EncryptionKeyer();
		ByteArrayOutputStream output = new ByteArrayOutputStream();//用于装载明细信息
		byte[] detailsByteArray = null;
		
		//获取明细批量信息
		int batchNum = Integer.parseInt(data.getField("batch_count")
				.getValue().toString());
		// A details entry that is a plain Field rather than a struct produces no output. This
		// check runs after batch_count has already been parsed.
		if(data.getObject("details") instanceof Field) return ;
		CompositeData details = new CompositeData();
		details = data.getStruct("details");
		if (log.isDebugEnabled()) {
			log.debug("组包前明细值为[" + details + "]");
		}
		String detailsname = null;
		for(int i=0; i<batchNum; i++){
			detailsname = "details"+i;
			try {
				//取出明细字段中对应的值
				Field field = details.getField(detailsname);
				if (null == field) {
					throw new ExEsbException("30", "E334", "缺少明细条目"+detailsname, data);
				}
				String strDetailData = field.strValue();
				// The length is counted in client-charset bytes, not characters. That byte count
				// is also passed to the EBCDIC conversion.
				byte[] detailDataByte = strDetailData.getBytes(PackOrUnpackUtils.charsetnameClient);
				String detailLength = String.valueOf(detailDataByte.length);
				// 补足字节长度
				while (detailLength.length() < 4) {
					detailLength = "0" + detailLength;
				}
				// Lengths above 9999 bytes cannot fit the four-digit header. For example, 12345
				// bytes gives "12345" and is rejected, while 37 bytes becomes "0037" and then
				// "+0037".
				if (detailLength.length() > 4) {
					throw new ExEsbException("30", "E335", "明细长度超出四位"+detailsname, data);
				}
				detailLength = "+" + detailLength;
				byte[] detailLengthByte = detailLength.getBytes(PackOrUnpackUtils.charsetnameClient);
				
				
				//将ASCII值转换为EBCDIC(中文有特别处理)
				detailDataByte = PackOrUnpackUtils.getEbcdicFromAsciiGBK(strDetailData, detailDataByte.length);
				detailLengthByte = PackOrUnpackUtils.getEbcdicFromAscii(detailLengthByte);
				
				detailDataByte = encoder.addKeyToByte(detailDataByte);
				
				detailLengthByte = encoder.addKeyToByte(detailLengthByte);
				
				// Header before body; unpack relies on this order to find each record's length.
				output.write(detailLengthByte);
				output.write(detailDataByte);
				
			} catch (ExEsbException e) {
				// Rethrown unchanged so that codes E334/E335 are not wrapped in the generic
				// encoding error below.
				throw e;
			} catch (Exception e) {
				throw new ExEsbException("30", "E335", "明细组包编码异常", data, e);
			}
		}
		detailsByteArray = output.toByteArray();
		packet.setBuff(detailsByteArray);
		// The packet cursor moves past every detail byte just written.
		packet.advance(detailsByteArray.length);
	}

	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {	
		EncryptionKeyer encoder = new EncryptionKeyer();
		byte[] tempDataByte = packet.getBuff();
		
		if (log.isInfoEnabled()) {
			log.info("行内8583拆明细开始，直接转换为xml格式明细");
		}
		
		//生成xml格式明细放入
		CompositeData details = new CompositeData();
		
		byte[] detailsLengthByte; // 明细长度字节
		byte[] reqByte; // 明细内容字节
		int i;
		int offset = 0;
		String detailsValue = "";
		// Reading stops at the end of the buffer or after 100000 records, whichever comes first.
		// An empty buffer yields an empty details struct.
		for(i=0; i<100000 && offset<tempDataByte.length; i++){
			detailsLengthByte = new byte[detailsLengthHead];
			
			// A trailing fragment shorter than five bytes cannot hold a header, so it is rejected
			// rather than read past the buffer end.
			if (detailsLengthHead > tempDataByte.length - offset) {
				throw new ExEsbException("30", "E335", "明细拆包长度异常", data);
			}
			System.arraycopy(tempDataByte, offset, detailsLengthByte, 0, detailsLengthHead);
			offset += detailsLengthHead;
			
			//先将明细包头部的内容转换成ASCII并且转换成文字获取长度
			encoder.subkey(detailsLengthByte, detailsLengthHead); //减密
			detailsLengthByte = EBCDIC_ASCII.ebcdicBytes2AsciiBytes(detailsLengthByte); //减密后为EBCDIC,转换成ASCII以方便后续拿到文本
			int detailsLength = 0;
			try {
				// substring(1) drops the sign, so "+0037" parses as 37.
				detailsLength = Integer.valueOf(new String (detailsLengthByte, PackOrUnpackUtils.charsetnameClient).substring(1));
			} catch (Exception e1) {
				if (log.isErrorEnabled()) {
					log.error("转码异常", e1);
				}
				throw new ExEsbException("30", "E335", "明细拆包编码异常", data, e1);
			}
			
			//根据实际长度缓存明细
			if (detailsLength < 0 || detailsLength > tempDataByte.length - offset) {
				// The declared body length must fit within the bytes that remain after the header.
				throw new ExEsbException("30", "E335", "明细拆包长度异常", data);
			}
			reqByte = new byte[detailsLength];
			System.arraycopy(tempDataByte, offset, reqByte, 0, reqByte.length);
			offset += reqByte.length;
			//明细内容转编码
			encoder.subkey(reqByte, reqByte.length);//减密
			reqByte = EBCDIC_ASCII.ebcdicBytes2AsciiBytes(reqByte);//转码（实际为解码）
			try {
				detailsValue =  new String (reqByte, PackOrUnpackUtils.charsetnameClient);//获得明细文本
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error("转码异常", e);
				}
				throw new ExEsbException("30", "E335", "明细拆包编码异常", data, e);
			}
				
			//直接转换为xml格式明细
			FieldAttr fa = new FieldAttr(
					FieldType.FIELD_STRING,
					detailsValue.length());
			// The field length is the decoded text's character count, which can differ from its
			// byte length.
			Field field = new Field(fa);
			field.setValue(detailsValue);
			// Names follow the same details0… pattern that pack reads.
			details.addField("details"+i, field);
		}
		
		data.addStruct("details", details);
		
		if (log.isInfoEnabled()) {
			log.info("行内8583明细拆包结果为[" + data + "]");
		}
	}
}
