/*
 * Converts between a CompositeData request and a GBK text packet. pack writes a five-digit
 * byte-length prefix, then TRAN_CODE, then each consecutive REQ_n value followed by "&". unpack
 * decodes the reply and picks one of three layouts. If it contains "^", it yields SIGN_STATUS plus
 * a RESPONSE_ARRAY of ACCT_NO/Mobile structs. Otherwise three or more "&" parts become RES_n
 * fields, and anything shorter gives three one-character status fields.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetBankPackageConverter implements PackageConverter {
	private static Log log=LogFactory.getLog(NetBankPackageConverter.class);
	/**
	 * The same charset is used to measure the length prefix and to encode and decode the bytes, so
	 * the prefix counts bytes, not characters.
	 */
	private String encoding = "GBK";
	/*
	 * 组包处理格式:
	 * 		五位报文长度+交易码+业务要素(以"&"结尾)
	 */
	
	public void pack(OutputPacket output, CompositeData data, IOConfig config) {
		String tran_code=data.getField("TRAN_CODE").strValue();
		//指令
		String request=tran_code;
		
		// Numbering starts at 1 and stops at the first missing index, so REQ_3 is never sent when
		// REQ_2 is absent.
		int i = 1;
		if( data.contains("REQ_1") ){
			while(data.contains("REQ_"+i)){
				String filedType = data.getField("REQ_"+i).getAttr().getType().getName();
				String value = "";
				if (filedType.equals("double")) {
					// Double values are scaled by 100 through BigDecimal: 12.34 becomes 1234, goes
					// back through doubleValue, and is printed as "1234.0".
					BigDecimal buff = BigDecimal.valueOf(BigDecimal.valueOf(data.getField("REQ_"+i).doubleValue()).movePointRight(2).doubleValue());
					value = buff.toPlainString();
				} else {
					value = data.getField("REQ_"+i).strValue();
				}
				// 向指令中添加业务要素,用"&"进行分割
				request = request + value + "&";
				i++;
			}
		}
		
		byte[] response = null;
		try {
			// 按编码计算请求内容的字节长度
			byte[] buff = request.getBytes(encoding);
			String requestStr = "";
			requestStr = request;
			
			// 添加报文五位长度,不足左补0
			int length = buff.length;
			// The byte length is left-padded with zeros to five digits, e.g. a 6-byte request
			// "T001A&" gets "00006"; a length above 99999 gets no padding and more than five
			// digits.
			StringBuffer buffer = new StringBuffer(String.valueOf(length));
			int leng = buffer.length();
			for (int s = 0; s < (5 - leng); s++) {
				buffer = buffer.insert(0, "0");
			}

			requestStr = buffer.toString() + requestStr;
			log.debug("requestStr ==== "+requestStr);
			// The prefixed string is encoded again, so the returned bytes are the prefix plus the
			// request bytes counted above.
			response = requestStr.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // 更新OutputPacket包内容
        output.setBuff(response);
        // Moves the packet position past the whole message just written.
        output.advance(response.length);
	}

	
	public void unpack(InputPacket input, CompositeData data, IOConfig config) {
		String response = null;
		try {
			response = new String(input.getBuff(), encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String signStatus = "";
		String userStatus = "";
		String certStatus = "";
		
		log.debug("response ===== "+response);
			
			//返回值以&分隔，拆分保存到run-data中
			
			Array retDetails = new Array();
			// A "^" marks the multi-record reply; the last character is dropped before parsing.
			if (response.contains("^")) {
				response = response.substring(0, response.length() - 1);
				log.debug("response ===== "+response);
				int i = response.indexOf("&");
				// Text before the first "&" is the sign status; parsing resumes two characters
				// after that "&".
				signStatus = response.substring(0, i);
				data.addField("SIGN_STATUS", DataTools.getStringField(signStatus));
				// 提取ACCT_NO和手机号
				response = response.substring(i + 2);
				log.debug("response ===== "+response+ "sign_status === "+signStatus);
				String[] detail = null;
				// Several records are separated by "^^".
				if (response.contains("^^")) {
					log.debug("duotiao=========================");
					detail = response.split("\\^\\^");
					log.debug("detail====length====================="+detail.length);
				} else {
					detail = response.split("^");
				}

				for (int j = 0; j < detail.length; j++) {
					CompositeData mx = new CompositeData();
					log.debug("detail[j]====="+detail[j].toString());
					String[] details = new String[2];
					// In each record, ACCT_NO is the text before "&" and Mobile is the text
					// between "&" and the record's last character, which is excluded. When "&" is
					// second to last, Mobile is empty, e.g. "A&x" gives ACCT_NO "A" and Mobile "".
					details[0] = detail[j].substring(0, detail[j].indexOf("&"));
					if (detail[j].indexOf("&") + 1 == detail[j].length() - 1) {
						details[1] = "";
					} else {
						details[1] = detail[j].substring(detail[j].indexOf("&") + 1, detail[j].length() - 1);
					}
					log.debug("details[0] == " + details[0] + "     details[1] == " + details[1]);
					mx.addField("ACCT_NO", DataTools.getStringField(details[0]));
					mx.addField("Mobile", DataTools.getStringField(details[1]));
					retDetails.addStruct(mx);
				}
				data.addArray("RESPONSE_ARRAY", retDetails);
			} else {				
				// A limit of -1 keeps trailing empty parts, so "a&b&" splits into three items and
				// is stored as RES_1="a", RES_2="b", RES_3="".
				String [] responseStrings=response.split("&",-1);
				log.debug("response length ===== "+responseStrings.length);
				if(responseStrings.length>=3){
					for (int j = 1; j <= responseStrings.length; j++) {
	                    String fieldName="RES_"+j;
	                    data.addField(fieldName, DataTools.getStringField(responseStrings[j - 1]));
					}
				} else {
					// Shorter replies are read by fixed position: characters 0, 2 and 4 are the
					// sign, user and cert status. Any position past the end leaves that status as
					// an empty string.
					if (response.length() >= 1){
						signStatus = response.substring(0,1);
					}
					if (response.length() >= 3){
						userStatus = response.substring(2,3);
					}
				
					if (response.length() >= 5){
						certStatus = response.substring(4,5);
					}
					data.addField("SIGN_STATUS", DataTools.getStringField(signStatus));
					data.addField("USER_STATUS", DataTools.getStringField(userStatus));
					data.addField("CERT_STATUS", DataTools.getStringField(certStatus));
				}
			}

	}
	
}
