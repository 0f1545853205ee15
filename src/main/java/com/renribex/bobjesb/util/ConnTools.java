/*
 * Prefixes a byte array with its length, written as zero-padded decimal digits in UTF-8.
 */
package com.renribex.bobjesb.util;

import java.io.UnsupportedEncodingException;

public class ConnTools {

    public ConnTools() {
    }
    
    /**
     * For a 123-byte array and headLength 6, the result is "000123" followed by the data. When the
     * length has more digits than headLength, fillStr adds no padding and only the first
     * headLength digits are copied.
     */
    public static byte[] addHead(byte[] data,int headLength)
    {
    	byte[] reqData = data;
    	int count = reqData.length;
    	String head = fillStr(""+count,headLength);
    	byte[] headByte = null;
		try {
			headByte = head.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {	
			e1.printStackTrace();
		}
		byte[] newBuffer = new byte[count + headLength];
		System.arraycopy(headByte, 0, newBuffer, 0, headLength);
		System.arraycopy(reqData, 0, newBuffer, headLength, count);
		
		return newBuffer;
    	
    }
    /**
     * Same as the two-argument form with a fixed 10-byte header; 123 bytes gives "0000000123".
     */
    public static byte[] addHead(byte[] data)
    {
    	byte[] reqData = data;
    	int count = reqData.length;
    	String head = fillStr(""+count,10);
    	byte[] headByte = null;
		try {
			headByte = head.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {	
			e1.printStackTrace();
		}
		byte[] newBuffer = new byte[count + 10];
		System.arraycopy(headByte, 0, newBuffer, 0, 10);
		System.arraycopy(reqData, 0, newBuffer, 10, count);
		
		return newBuffer;
    	
    }
    
    /**
     * Left-pads with '0' up to length; a value already that long or longer is returned unchanged,
     * for example "42" with length 5 gives "00042".
     */
    public static String fillStr(String value,int length){
    	while(value.length() < length){
    		value = "0" + value;
    	}
    	
    	return value;
    }
    
}
