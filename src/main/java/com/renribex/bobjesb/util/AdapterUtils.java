/*
 * Converts between Properties and CompositeData for string values only, and supplies loops that
 * read or write byte streams in pieces. The readers call read repeatedly with an advancing offset
 * and a shrinking remaining count until the requested length arrives, returning -1 or throwing
 * when the stream ends first. The copy loops either stop at end of stream or at the first short
 * read. cycleWriteMessage splits a buffer into flushed chunks. All methods are static and share
 * only the two reader tuning fields.
 */
package com.renribex.bobjesb.util;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.dc.eai.util.CompositeDataHelper;
import com.dc.esb.adapter.AdapterHelper;
import com.renribex.bobjesb.exception.ExEsbException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>解析工具</p>
 */
public class AdapterUtils extends AdapterHelper {
	private static Log log = LogFactory.getLog(AdapterUtils.class);
	
	//socket reader 的休眠时间,单位毫秒
	private static int socketReaderSleepTime = 500;
	//socket reader 读取的总次数
	private static int socketReaderCircleTimes = 2000;
	
	
	/**
	 * Properties 转换为 CompositeData 的方法
	 * 目前只支持 键值为String类型的
	 * @param prop Properties
	 * @return CompositeData
	 */
	public static CompositeData propToCD(Properties prop) {

		// The loop iterates over a clone, and only entries whose value is a String become fields;
		// any other value is silently dropped.
		Properties properties = (Properties) prop.clone();
		CompositeData cd = new CompositeData();
		Set item = properties.keySet();
		Iterator it = item.iterator();
		String name = null;
		Object obj = null;

		while (it.hasNext()) {
			name = (String) it.next();
			obj = properties.get(name);
			if (obj instanceof String) {
				String str = (String) obj;
				cd.addField(name, DataTools.getStringField(str));
			}
		}
		return cd;
	}

	/**
	 * CompositeData 转换为 Properties 的方法
	 * @param propCD CompositeData
	 * @return Properties
	 */
	public static Properties CDToProp(CompositeData propCD) {

		CompositeData cd = new CompositeData();

		// Iteration runs over a deep copy. A Field is kept only when it has string type; other
		// Field types are skipped silently, and non-Field entries such as structs are just logged
		// at debug level.
		CompositeDataHelper.deepCopy(propCD, cd);

		String name = null;
		String str = null;
		Properties properties = new Properties();
		Iterator it = cd.iterator();

		while (it.hasNext()) {
			name = (String) it.next();
			Object obj = cd.getObject(name);

			if (obj instanceof Field) {
				FieldType fieldType = (cd.getField(name)).getFieldType();
				if (fieldType.equals(FieldType.FIELD_STRING)) {
					str = cd.getField(name).strValue();
					properties.put(name, str);
				}
			}
			else if (log.isDebugEnabled()) {
				log.debug("未知属性:" + name);
			}
		}
		return properties;
	}
	
	/**
	 * 循环读取socket数据，每三次读取中有一次先sleep一段时间，
	 * 最多读取socketReaderCircleTimes次
	 * @param in
	 * @param inbuf
	 * @param len
	 * @return
	 * @throws Exception
	 */
	public static int readSocket(InputStream in, byte[] inbuf, int len) throws Exception{
    	int tmplen = len;
    	int rcvlen = 0;
    	int count = 0;
    	// The sleep runs when i % 3 == 1, that is at i = 1, 4, …, 1999: 667 sleeps of 500 ms, so
    	// about 333 seconds of waiting at most before giving up.
    	for(int i = 0;i < socketReaderCircleTimes;i ++){
    		if(i%3==1){
    			//指定读socket的sleep时间
    			Thread.sleep(socketReaderSleepTime);
    		}
    		// Each read fills inbuf from offset count with at most the remaining tmplen bytes; for
    		// len 100, a read of 40 leaves count 40 and tmplen 60, and a following read of 60
    		// returns 100.
    		rcvlen = in.read(inbuf, count, tmplen);
    		if (rcvlen < 0) {
    			return -1;
    		}
    		else if (rcvlen >= tmplen) {
    			return count + rcvlen;
    		}
    		else {
    			count += rcvlen;
    			tmplen -= rcvlen;
    		}
    	}
    	// Reached only when the rounds run out, returning how many bytes arrived, which can be
    	// less than len.
    	return count;
    }
	
	public static int getBuffData(BufferedInputStream bis, int bufferCapacity, byte[] inbuf, int len) throws IOException{
		int bufferSize = 0, numberRead = 0;;
		int tmplen = len;
		while(true){
			// Each read asks for at most bufferCapacity bytes, and the loop has no round limit.
			// For example, len 100 with capacity 30 reads 30, 30 and 30, then 10 once the
			// remainder drops below capacity, and returns 100.
			if (bufferCapacity > tmplen){
				numberRead = bis.read(inbuf, bufferSize, tmplen);
			}
			else{
				numberRead = bis.read(inbuf, bufferSize, bufferCapacity);
			}
			if (numberRead < 0) {
				return -1;
			} else if (numberRead >= tmplen) {
				return bufferSize + numberRead;
			} else {
				bufferSize += numberRead;
				tmplen -= numberRead;
			}
		}
	}
	
	
	
	/**
	 * Writes all of buff in chunks of buffersize bytes, flushing after each; a 25-byte buffer with
	 * buffersize 10 goes out as 10, 10 and 5. An empty buffer makes a single zero-length write.
	 * buffersize must be positive for the remainder to shrink.
	 */
	public static void cycleWriteMessage(BufferedOutputStream bos, byte[] buff, int buffersize) throws IOException{
	
		int len = buff.length;
		int count = 0;
		int tmpLen = len;
		do{
				if (tmpLen <= buffersize){
					bos.write(buff,count,tmpLen);	
					bos.flush();
					count += tmpLen;
					tmpLen = 0;
				} 
				else {
					bos.write(buff,count,buffersize);	
					bos.flush();
					count += buffersize;
					tmpLen -= buffersize;
				}
		}while(tmpLen != 0);  
	}
	
	public static void cycleReadMessageV2(BufferedInputStream bis, ByteArrayOutputStream baos, int bufferCapacity) throws IOException{
		int numberRead = 0;
		byte[] buff = new byte[bufferCapacity];
		// Copies until read returns -1; a read that returns 0 bytes adds nothing and the loop
		// reads again.
		while ((numberRead = bis.read(buff, 0, bufferCapacity)) >= 0) {
			baos.write(buff, 0, numberRead);
		} 
	}
	
	/**
	 * Full chunks are copied whole, and the first read shorter than bufferCapacity is taken as the
	 * end of the message without waiting for more. With capacity 8, a stream delivering 8 and then
	 * 3 bytes yields 11 bytes. If read returns -1 instead, the loop stops with no tail.
	 */
	public static void cycleReadMessage(BufferedInputStream bis, ByteArrayOutputStream baos, int bufferCapacity) throws IOException{
		int bufferSize = 0, numberRead = 0;
		boolean shortLen = false;
		byte[] res = null;
		byte[] buff = null;
		byte[] tmpByte = null;
		while(true){
			buff = new byte[bufferCapacity];
			numberRead = bis.read(buff, 0, bufferCapacity);
			if(numberRead < 0){
				//不处理
				break;
			}
			else if(numberRead < bufferCapacity){
				shortLen =true;
				break;
			}
			else{
				bufferSize += numberRead;
				baos.write(buff);
			}		
		}
		if(shortLen){
			// Only the numberRead bytes actually received are copied, so the unused tail of buff
			// is not written.
			tmpByte = new byte[numberRead];
			System.arraycopy(buff, 0, tmpByte, 0, tmpByte.length);
			baos.write(tmpByte);
		}
	}
	
	/**
	 * 读取socket报文
	 * @param insReq 输入流
	 * @param iPkgLen 包长度
	 * @return
	 */
	public static byte[] readSocketIn(java.io.InputStream insReq, int iPkgLen) throws IOException{
    	// Returns an array of exactly iPkgLen bytes, or throws ExEsbException with code E203 if
    	// the stream ends before it is full. For iPkgLen 0 the first read returns 0, which equals
    	// the remainder, so an empty array comes back.
    	int iCount = 0;
    	int iRcvLen = 0;
        int iTmpLen = iPkgLen;
        byte[] btRec = new byte[iPkgLen];

        for (; ;) {
            iRcvLen = insReq.read(btRec, iCount, iTmpLen);
            if (iRcvLen < 0) {
                if (log.isErrorEnabled()) {
                    log.error("接收长度不足：[" + iPkgLen + "][" + iCount + "]");
                }
                throw new ExEsbException("20", "E203","接收数据长度不足！", null);
            } else if (iRcvLen >= iTmpLen) {
                return btRec;
            } else {
                iCount += iRcvLen;
                iTmpLen -= iRcvLen;
            }
        }
    }
}
