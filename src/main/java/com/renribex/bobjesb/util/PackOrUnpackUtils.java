/*
 * Static helpers that fit field values into fixed-width message text and back, convert message
 * bytes between ASCII/GBK and EBCDIC through EBCDIC_ASCII, read and set bits in 1-based bitmaps,
 * and look up per-session packing settings. Numbers travel as implied-decimal digit strings. The
 * five-argument repairZero scales a decimal up to an integer and zero-pads it, and delZero and
 * strTrim divide it back down. With flag "E", a negative sign is carried by swapping the last
 * digit through the BobjPackageDef maps. The coding, CCSID, encryption and decryption lookups
 * share one lazily fetched SessionManager, so their results depend on what earlier calls stored in
 * the current session.
 */
package com.renribex.bobjesb.util;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.NumberFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PackOrUnpackUtils {
    
    private static Log log = LogFactory.getLog(PackOrUnpackUtils.class);
    
    /**
     * Charset that byte2str re-encodes through after decoding with the client charset.
     */
    public static String charsetname = "UTF-8";//Server用字符集
    public static String charsetnameClient = "GBK";//Client用字符集
    
    /**
     * Supplies the two maps between a trailing digit and its negative-marker character, used by
     * the sign helpers below.
     */
    private static BobjPackageDef packDef = BobjPackageDef.getInstance();
    
    /**
     * Stays null until the first session-based method fetches "normalSessionManager" from the
     * component manager; all of them then reuse it.
     */
    private static SessionManager sessionManager =null;
    
    /**
     * Replaces the process-wide client charset field for every caller at once.
     */
    public static void setClientEncoding(String encoding){
    	charsetnameClient = encoding;
    }
    
    /**
     * 根据CCSID转换(for GBK)
     * */
    public static byte[] getAsciiFromEbcdic_GBK_good(byte[] data, int ccsid) {
        // Delegates to EBCDIC_ASCII; the _good variants pass a CCSID, the others use its default
        // conversion.
        return EBCDIC_ASCII.ebcdicBytes2AsciiBytes_GBK_good(data, ccsid);
    }    
    
    /**
     * 缺省方式的转换
     * */
    public static byte[] getAsciiFromEbcdic_GBK(byte[] data) {        
        return EBCDIC_ASCII.ebcdicBytes2AsciiBytes_GBK(data);
    }
    
    /**
     * 缺省方式的转换
     * */
    public static byte[] getAsciiFromEbcdic(byte[] data) {        
        return EBCDIC_ASCII.ebcdicBytes2AsciiBytes(data);
    }          
    
    /**
     * 根据CCSID转换(for GBK)
     * */
    public static byte[] getEbcdicFromAsciiGBK_good(String fieldValueStr, int length, int ccsid) {
        return EBCDIC_ASCII.ascii2ebcdicGBK_good(fieldValueStr, length, ccsid);
    }
    
    public static byte[] getEbcdicFromAsciiGBK(String fieldValueStr, int length) {
        return EBCDIC_ASCII.ascii2ebcdicGBK(fieldValueStr, length);
    }
    
    public static byte[] getEbcdicFromAscii(byte[] reqByte) {        
        return EBCDIC_ASCII.asciiBytes2EbcdicBytes(reqByte);
    }
    
    /**
     * 将数字型转换成字符串
     * @param oriStr:原始数据
     * @param scale:小数部分长度
     * @param flag:加工方式
     * @return String:转换后数据
     * @throws ExEsbException 
     * */
    public static String delZero(String oriStr, int scale, String flag) {
        String str = oriStr;
        try {
            // Blank or null input counts as zero, so the result is "0", or "0.00" with scale 2.
            if (str == null || str.trim().equals("")) {
                str = "0";
            }
            
            // Drops anything before the first minus sign, so " -12" becomes "-12".
            if (str.indexOf("-") != -1) {
                str = str.substring(str.indexOf("-"));
            }
            
            // 判断负数
            boolean bNegFlg = false;
            // With flag "E", a trailing negative marker is detected and turned back into its
            // digit, so that BigDecimal can parse the string.
            if (flag.equals("E")) {
                bNegFlg = checkNegFlg(str);
                
                if (bNegFlg) {
                    // 将最后一位替换成数字
                    str = replaceNeg(str);
                }
            }
            
            // The digits carry scale implied decimals: "12345" with scale 2 becomes 12345 / 100 =
            // "123.45", rounded half-up to exactly scale places.
            if (scale != 0) {
                BigDecimal bdValue = new BigDecimal(str);
                bdValue = bdValue.divide(new BigDecimal(Math.pow(10, scale)), scale, BigDecimal.ROUND_HALF_UP);
                str = bdValue.toPlainString();
            }
            
            // The sign is put back only after scaling, because the digits were parsed as a
            // positive number.
            if (flag.equals("E") && bNegFlg) {
                str = "-" + str;
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric string or a null flag, surfaces as ExEsbException
            // code E311.
            throw new ExEsbException("30",
                    "E311",
                    "由数值型转为字符型时转换异常",
                    null, e);
        }
        return str;
    }
    
    /**
     * True only when the last character is a key of the negative-to-digit map; an empty string
     * gives false.
     */
    public static boolean checkNegFlg(String str) {
        boolean bNegFlg = false;
        
        if (str.length() > 0){
            
            String strLastStr = str.substring(str.length() - 1);
            
            if (packDef.getNeg2NumMap().containsKey(strLastStr)) {
                bNegFlg = true;
            }
        }
        
        return bNegFlg;
    }
    
    private static String replaceNeg(String str) {
        String strLastStr = str.substring(str.length() - 1);
        
        // Looks up the digit that stands for the trailing marker.
        String strNum = (String) packDef.getNeg2NumMap().get(strLastStr);
        str = str.replaceAll(strLastStr, strNum);
        
        return str;
    }
    
    /**
     * 字符串转换字节数组
     * @param str:原始字符串
     * @param clientEncoding 字符编码
     * @return byte[]:字节数组
     * */
    public static byte[] str2byte(String str, String clientEncoding) {
        byte[] bt = null;
        
        try {
            // Returns null after logging when the charset name is not supported; repairSpace and
            // repairZero then fail on the null array.
            bt = str.getBytes(clientEncoding);
        } catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
                log.error("字符串转换字节数组异常", e);
            }
        }
        
        return bt;
    }
    
    /**
     * 字节数组转换字符串
     * @param bt:原始数组
     * @param clientEncoding 字符编码
     * @return String:字符串
     * */
    public static String byte2str(byte[] bt, String clientEncoding) {
        String xmlStr = null;
        
        try {
            // Decodes with the client charset, then encodes and decodes again through charsetname;
            // returns null after logging if either charset is unsupported.
            xmlStr = new String((new String(bt, clientEncoding)).getBytes(charsetname),
                    charsetname);
        } catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
                log.error("字节数组转换字符串异常", e);
            }
        }
        
        return xmlStr;
    }
    
	/**
	 * Fits str to exactly len bytes in the given charset, by cutting or by padding with spaces on
	 * the right.
	 */
	public static String repairSpace(String str, int len,String clientencoding) {
            // Null or blank input yields len spaces.
            if(str==null||str.trim().equals("")){ 
            	str="";
        		while(str.length()<len){
        			str=str+" ";
        		}
        		return str;
            } 
            
            byte[] rtnBytestrs = new byte[len];
            String strtmp = "";
            String rtnstr = "";
            byte[] Bytestrs = str2byte(str,clientencoding);
            // When str is too long, it is shortened one character at a time until the encoded
            // prefix fits, so a multi-byte character is never split, and spaces then fill up to
            // len bytes. For example, in GBK "工工" (4 bytes) with len 3 keeps "工" (2 bytes) and
            // adds one space.
            if (Bytestrs.length > len){
                int end = str.length();
                while (end > 0 && str2byte(str.substring(0, end), clientencoding).length > len) {
                    end--;
                }
                rtnstr = str.substring(0, end);
                while (str2byte(rtnstr, clientencoding).length < len) {
                    rtnstr = rtnstr + " ";
                }
                
	            Bytestrs = null;
	            rtnBytestrs = null;
                return rtnstr;
            }
            if (Bytestrs.length == len) {
                // 长度相等
                rtnstr = byte2str(Bytestrs,clientencoding);
                
                Bytestrs = null;
                rtnBytestrs = null;
                return rtnstr;
            }
            // 右补空格
            for (int i = 0; i < len - Bytestrs.length; i++) {
                strtmp = strtmp + " ";
            }
            rtnstr = str + strtmp;
            
            Bytestrs = null;
            rtnBytestrs = null;
            strtmp = null;
            return rtnstr;
	}
    
    /**
     * Fits a value to len bytes by left-padding it with '0' or by keeping only its first len
     * bytes.
     */
    public static String repairZero(String oriStr, int len, String clientencoding) {
        String str = oriStr;
        try {
            // Null or blank input yields len zeros.
            if (str == null || str.trim().equals("")) {
                str = "0";
                while (str.length() < len) {
                    str = "0" + str;
                }
                return str;
            }
            byte[] rtnBytestrs = new byte[len];
            String strtmp = "";
            String rtnstr = "";
            byte[] Bytestrs = str2byte(str,clientencoding);
            if (Bytestrs.length > len) {
                // Keeps the first len bytes and decodes them; "1234567" with len 5 gives "12345".
                System.arraycopy(Bytestrs, 0, rtnBytestrs, 0, len);
                rtnstr = byte2str(rtnBytestrs,clientencoding);
                
                Bytestrs = null;
                rtnBytestrs = null;
                strtmp = null;
                return rtnstr;
            }
            if (Bytestrs.length == len) {
                // 长度相等
                rtnstr = byte2str(Bytestrs,clientencoding);
                
                Bytestrs = null;
                rtnBytestrs = null;
                strtmp = null;
                return rtnstr;
            }
            // 左补0
            for (int i = 0; i < len - Bytestrs.length; i++) {
                strtmp = "0" + strtmp;
            }
            rtnstr =  strtmp + str;
            
            Bytestrs = null;
            rtnBytestrs = null;
            strtmp = null;
            return rtnstr;
        } catch (Exception e) {
            // Failures, including a null array from str2byte, are rethrown as ExEsbException code
            // E301.
            throw new ExEsbException("30", "E301", "由数值型转为字符型时转换异常", null, e);
        }
    }

    /**
     * repairZero function.
     * 
     * @param oriStr :
     *            of the string
     * @param len :
     *            of the int
     * @param scale :
     *            of the int
     * @param flag    :加工方式
     * @param clientEncoding : of the string
     * @return the string object
     */
    public static String repairZero(String oriStr, int len, int scale, String flag, String clientEncoding) {
        // Turns a decimal string into an implied-decimal integer of len bytes, the reverse of
        // delZero for the same scale and flag.
        String str = oriStr;
        try {
            if (str == null) {
                str = "";
            }
            
            str = str.trim();
            
            boolean bNeg = false;
            
            // 判断负数
            if (flag.equals("E")) {
                // With flag "E", a leading minus is remembered and stripped, so the digits are
                // scaled as a positive number and the sign can be encoded in the last digit.
                bNeg = checkMinus(str);
                
                if (bNeg) {
                    // 去掉第一位的负号
                    str = delMinus(str);
                }
            }
            
            // A blank string, or only a minus sign under flag "E", yields len zeros.
            if (str == null || str.trim().equals("")) {
                str = "0";
                while (str.length() < len) {
                    str = "0" + str;
                }
                return str;
            }
            
            // Moves the decimal point scale places to the right and rounds half-up to an integer;
            // "12.345" with scale 2 becomes 1234.5 and then 1235.
            BigDecimal deSource = new BigDecimal(str).movePointRight(scale);
            deSource = deSource.setScale(0, BigDecimal.ROUND_HALF_UP);
            
            str = deSource.toPlainString();
            
            if (str.indexOf("E") != -1) {
                str = NumberFormat.getInstance().format(Double.parseDouble(str)).replaceAll(",", "");
            }
            
            // 删除小数点
            if (str.indexOf(".") != -1) {
                str = str.substring(0, str.indexOf("."));
            }
            
            // Continuing the example with "-12.345" and flag "E": the last digit "5" of "1235" is
            // replaced by its marker from the digit-to-negative map.
            if (flag.equals("E") && bNeg) {
                // 将最后一位替换成负数申明
                str = replaceMinus(str);
            }
            
            // Zero-padding happens last and on the left, so the sign marker stays at the right
            // end.
            str = repairZero(str, len, clientEncoding);
        } catch (Exception e) {
            throw new ExEsbException("30",
                    "E301",
                    "由数值型转为字符型时转换异常",
                    null, e);
        }
        return str;
    }
    
    /**
     * True only when the first character is '-'; an empty string gives false.
     */
    public static boolean checkMinus(String str) {
        boolean bNeg = false;
        
        if (str.length() > 0) {
            if ("-".equals(str.substring(0, 1))) {
                bNeg = true;
            }
        }
        
        return bNeg;
    }
    
    /**
     * Swaps the last character for its entry in the digit-to-negative map, so the string must not
     * be empty.
     */
    public static String replaceMinus(String str) {
        String strLast = str.substring(str.length() - 1);
        
        // 删除最后面的一个字符
        return str.substring(0, str.length() - 1)
                + (String) packDef.getNum2NegMap().get(strLast);
    }
    
    public static String delMinus(String str) throws Exception {
    	return str.substring(1);	//删除第一位
    }
    
    /**
     * 用于判断数据域使用情况。
     * @param bitmap:位图
     * @param i:需获取的偏移值
     * @return boolean:偏移值比特是否被设置
     * */
    public static boolean getBit(byte[] bitmap, int i) {
        // 偏移值
        int value = i / 8;
        // 第几个位置
        int mode = i % 8;
        
        // Bits are numbered from 1, and bit 1 is the highest bit of byte 0. A multiple of 8
        // belongs to the previous byte as its lowest bit, so i = 8 gives byte 0 mask 0x01 and i =
        // 9 gives byte 1 mask 0x80. i must run from 1 to bitmap.length * 8; i = 0 would index byte
        // -1.
        if (mode == 0) {
            value = value - 1;
            mode = 8;
        }
        
        byte para = bitmap[value];
        // Shifts by 8 - mode, so mode 1 tests the high bit of the byte and mode 8 the low bit.
        if ((para & (1 << (8 - mode))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 描述:用于修改位图
     * @param bitmap:原始位图
     * @param i:需要修改的偏移值
     * */
    public static void modifyBitmap(byte[] bitmap, int i) {
        // 偏移值
        int value = i / 8;
        // 第几个位置
        int mode = i % 8;
        
        if (mode == 0) {
            value = value - 1;
            mode = 8;
        }

        byte para = bitmap[value];
        // Uses the same numbering as getBit and only ORs the bit in; it never clears one.
        bitmap[value] = (byte) ((para | (1 << (8 - mode))));
    }
    
    /**
     * Decides the unpack coding from the session value unAsciiOrEbcdicFlag; the argument is the
     * coding used when packing.
     */
    public static String getUnpackCoding(String asciiOrEbcdicFlag){
    	String unAsciiOrEbcdicFlag =null;
    	String tmpFlag = null;
    	try
        {
            //获取拆包编码方式   
            if (sessionManager == null) {
                // The first caller stores the manager in the static field shared with the other
                // session methods.
                ComponentManager manager = ComponentManagerGetter.getManager();
                sessionManager = (SessionManager) manager
                        .getComponent("normalSessionManager");
            }
            unAsciiOrEbcdicFlag = (String) sessionManager.getSessionValue(
                                        "unAsciiOrEbcdicFlag");
            // E and A are fixed codings and are returned as they are. A missing value throws here
            // and ends in the catch, which returns null.
            if (unAsciiOrEbcdicFlag.equals("E") || unAsciiOrEbcdicFlag.equals("A"))  
            {
            	 return unAsciiOrEbcdicFlag;
            }
            else if (unAsciiOrEbcdicFlag.equals("P")) 
            {                 
    			// P adopts the caller's pack coding and writes it back, so later calls in the same
    			// session find it directly; when it is E or A, it is then returned as is.
    			sessionManager.removeSessionValue("unAsciiOrEbcdicFlag");
    			sessionManager.putSessionValue("unAsciiOrEbcdicFlag",asciiOrEbcdicFlag);
                return asciiOrEbcdicFlag;
            }
            else if (unAsciiOrEbcdicFlag.equals("S")) 
        	{
        		// S follows the session's pack coding and logs a warning when it differs from the
        		// argument.
        		tmpFlag = (String) sessionManager.getSessionValue(
                "asciiOrEbcdicFlag");
        		if(!tmpFlag.equals(asciiOrEbcdicFlag))
        			if (log.isWarnEnabled()) {
                        log.warn("组包编码模式拆包编码模式不一致");
        			}
        		return tmpFlag;
        	}
            else
            {
                // Any other value is logged and still returned unchanged.
                if (log.isErrorEnabled()) {
                    log.error("拆包转码标志未定义["+asciiOrEbcdicFlag+"]");
                }
            	return unAsciiOrEbcdicFlag;
            }
            
        }
        catch (Exception e)
        {
            if(log.isErrorEnabled()){
               log.error("拆包编码方式校验异常",e);
            }
           return null;
        }
    }
    
    
    public static String getPackCoding(){
    	String asciiOrEbcdicFlag =null;
    	String tmpFlag = null;
    	try
        {
            //获取组包编码方式   
            if (sessionManager == null) {
                ComponentManager manager = ComponentManagerGetter.getManager();
                sessionManager = (SessionManager) manager
                        .getComponent("normalSessionManager");
            }
            // E and A are returned, and S defers to the session's unpack flag. Anything else is
            // logged and returned unchanged by the final return; a missing value ends in the catch
            // with null.
            asciiOrEbcdicFlag = (String) sessionManager.getSessionValue(
                "asciiOrEbcdicFlag");
           
            if (asciiOrEbcdicFlag.equals("E") || asciiOrEbcdicFlag.equals("A"))  
            {
            	 return asciiOrEbcdicFlag;
            }
            else if (asciiOrEbcdicFlag.equals("S")) 
        	{
        		tmpFlag = (String) sessionManager.getSessionValue(
                "unAsciiOrEbcdicFlag");
        		return tmpFlag;
        	}
            else
            {
                if (log.isErrorEnabled()) {
                    log.error("组包转码标志未定义["+asciiOrEbcdicFlag+"]");
                }
            }
            
        }
        catch (Exception e)
        {
            if(log.isErrorEnabled()){
               log.error("组包编码方式校验异常",e);
            }
           return null;
        }
        return asciiOrEbcdicFlag;
    }
      
    
    /**
     * CCSID转换
     * 会话中没有CCSID时，将传入的tmpCCSID存入会话并返回；否则返回会话中的值.
     */
    public static int getCCSID(int tmpCCSID){
       String ccsidStr =null;
       int ccsid = -1;
       if (sessionManager == null) {
              ComponentManager manager = ComponentManagerGetter.getManager();
              sessionManager = (SessionManager) manager
                  .getComponent("normalSessionManager");
       }
       // The session keeps the CCSID as a String. When it is absent or blank, the argument is
       // stored and returned, so the first call fixes the value for the rest of the session.
       Object obj = sessionManager.getSessionValue("__CCSID");
       if (obj == null){
           
           if(log.isWarnEnabled()){
                 log.warn("行内类8583 获取会话中CCSID为NULL");
           }
           sessionManager.putSessionValue("__CCSID",String.valueOf(tmpCCSID));
           ccsid = tmpCCSID;
       }
       else{
           // Otherwise the stored string is parsed; a non-numeric value throws
           // NumberFormatException, which this method does not catch.
           ccsidStr = (String)obj;
           if(log.isWarnEnabled()){
                 log.warn("行内类8583 获取会话中CCSID值为:["+ccsidStr+"]");
           }
           if(ccsidStr.trim().equals("")) {
           	sessionManager.putSessionValue("__CCSID",String.valueOf(tmpCCSID));
           	ccsid = tmpCCSID;
           }
           else ccsid = Integer.parseInt(ccsidStr);
       }

       return ccsid;

    }
    
    /**
     *  通过session获取标志 ，判断解密方式并调用EncryTool完成解密
     * 该函数不提供密钥参数
     * @param bt 被解密的字节数组
     * @return 解密后的字节数组
     */  
    public static byte[] unPackDecrypt(byte[] bt)
    {
        byte[] decryptByte = null;
        String decryptFlag = null;
        try
        {
            //获取拆包解密方式   
            if (sessionManager == null) {
                ComponentManager manager = ComponentManagerGetter.getManager();
                sessionManager = (SessionManager) manager
                        .getComponent("normalSessionManager");
            }
            // The session flag picks the path: E decrypts through EncryTool, A passes the bytes
            // through unchanged, and anything else throws E311.
            decryptFlag = (String) sessionManager.getSessionValue(
                                        "unDecrpytFlag");
            if (decryptFlag.equals("E")) 
            {
                decryptByte = EncryTool.decrypt(bt);
                return decryptByte;
            }
            else if(decryptFlag.equals("A"))
            {
                decryptByte = bt;
            }
            else
            {
                if (log.isErrorEnabled()) 
                {
                    log.error("拆包解密标志["+decryptFlag+"]未定义");
                }
                throw new ExEsbException("30", "E311", "拆包解密标志["+decryptFlag+"]未定义", null);
                
            }

        }
        catch (ExEsbException e)
        {
            // Rethrown as is, so the undefined-flag error is not wrapped a second time by the
            // catch below.
            throw e;
        }
        catch (Exception e)
        {
            if(log.isErrorEnabled()){
               log.error("拆包中解密异常", e);
            }
            // Other failures, including a missing flag, are wrapped as E311.
            throw new ExEsbException("30", "E311", "拆包中解密异常", null, e);
        }
        return decryptByte;
    }
    
    /**
     *  通过session获取标志 ，判断组包加密方式并调用EncryTool完成加密
     * 
     * @param bt 被加密的字节数组
     * @return 加密后的字节数组
     */  
    public static byte[] packEncrypt(byte[] bt)
    {
        byte[] encryptByte = null;
        String encryptFlag = null;
        try
        {
            //获取组包加密方式   
            if (sessionManager == null) {
                ComponentManager manager = ComponentManagerGetter.getManager();
                sessionManager = (SessionManager) manager
                        .getComponent("normalSessionManager");
            }
            // Works like unPackDecrypt but uses the session flag encrpyFlag and code E301: E
            // encrypts through EncryTool, A returns the input unchanged.
            encryptFlag = (String) sessionManager.getSessionValue(
                                        "encrpyFlag");
            if (encryptFlag.equals("E")) 
            {
                encryptByte = EncryTool.encrypt(bt);
                return encryptByte;
            }
            else if(encryptFlag.equals("A"))
            {
                encryptByte = bt;
            }
            else
            {
                if (log.isErrorEnabled()) 
                {
                    log.error("组包加密标志["+encryptFlag+"]未定义");
                }
                throw new ExEsbException("30", "E301", "组包加密标志["+encryptFlag+"]未定义", null);
                
            }

        }
        catch (ExEsbException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            if(log.isErrorEnabled()){
               log.error("组包中加密异常", e);
            }
            // Any other failure, including a missing flag, is wrapped as E301.
            throw new ExEsbException("30", "E301", "组包中加密异常", null, e);
        }
        return encryptByte;
    }
    
    /**
     * 将数值型字符串保留指定位数
     * @param oriStr:原始串
     * @param scale:要保留的位数
     * @return String:保留精度后数据 
     * */
    public static String strTrim(String oriStr, int scale){
        // Trims the input and, unless scale is 0 or the string is empty, divides by 10^scale as
        // delZero does; "12345" with scale 3 gives "12.345". It has no sign-marker handling, and a
        // null input throws.
        String str = oriStr.trim();
        
        if (scale != 0 && !str.equals("")) {
            BigDecimal bdValue = new BigDecimal(str);
            bdValue = bdValue.divide(new BigDecimal(Math.pow(10, scale)), scale, BigDecimal.ROUND_HALF_UP);
            str = bdValue.toPlainString();
        }

        return str;
    }
    
    public static void main(String[] args) throws UnsupportedEncodingException {
    	
    	// Demonstrates a GBK-to-EBCDIC round trip with CCSID 935 into a 10-byte field.
    	String s = "工  ";
    	System.out.println("s's length============["+s.length()+"]");
    	
    	byte[] src = s.getBytes("GBK");
    	// Overwrites the bytes of the two trailing spaces, which follow the two-byte GBK
    	// character, with fixed values before converting.
    	src[2] = (byte)0xfc;
    	src[3] = (byte)0xd8;
    	s = new String(src,"GBK");
    	
    	System.out.println("s============["+s+"]");
    	
    	byte[] tmp = getEbcdicFromAsciiGBK_good(s, 10, 935);
    	System.out.println("\n");
    	byte[] res = getAsciiFromEbcdic_GBK_good(tmp, 935);

        // Integer.toHexString widens each signed byte, so bytes of 0x80 and above print with a
        // leading ffffff.
        for (int i=0;i<res.length;i++)
        System.out.println("res["+i+"]'s value is:["+Integer.toHexString(res[i])+"]");

        // Decodes with the platform default charset.
        String ss = new String(res);
        System.out.println("ss==========["+ss+"]\n");
    }
}
