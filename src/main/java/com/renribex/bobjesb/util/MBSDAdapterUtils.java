/*
 * Frames and moves byte messages and files over a socket. readMessage and writerMessage use a
 * fixed-width decimal length header, default 10 bytes or the HEADLENGTH config value, which
 * fillStr builds on write and readMessage parses on read; cycleReadMessage and cycleWriteMessage
 * do the chunked I/O. Config values are looked up under upper-case keys, the form cloneConfigMap
 * produces. putFile and getFile use a small file protocol: "+P" or "+G", a three-digit name
 * length, the name bytes, then a ten-digit size and the data, with a four-byte "0000" reply
 * meaning success; readBytes fills those fixed-size fields. Failures surface as ExEsbException,
 * and each entry point shuts down or closes the socket streams it used in its finally block.
 */
package com.renribex.bobjesb.util;

import com.renribex.bobjesb.exception.ExEsbException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * 写读套接字报文
 *
 */

public class MBSDAdapterUtils {

    //定义日志器
    private static Log log = LogFactory.getLog(MBSDAdapterUtils.class);
    private static int DefaultSocketReaderSleepTime = 100 ;
    /**
     * Default maximum number of read calls per field in cycleReadMessage, overridable with
     * SOCKETCIRCLEREADERTIMES.
     */
    private static int DefaultSocketCircleReaderTimes = 5000 ;

    /**
     * Reads headLen header bytes, parses the text after their first character as the body length,
     * then reads and returns that many body bytes. With headLen 10 and header "0000000042",
     * substring(1) gives "000000042", so 42 body bytes are read. A short header or body raises
     * ExEsbException, and socket input is always shut down afterwards, so the socket cannot be
     * read again.
     */
    public static byte[] readMessage(Socket socket, HashMap<String, String> config) {
        byte[] req = null;
        InputStream is = null;
        ByteArrayOutputStream baosHead = null;
        ByteArrayOutputStream baos = null;
        BufferedInputStream bis = null ;
        String securityFlag = "N" ;//"Y"表示安全模式,"N"表示非安全模式 (默认值)
        int headLen = 10;
        int bufferCapacity = 1024;
        int timeout=10000;
        int socketSleepTime = DefaultSocketReaderSleepTime ; //Socket IO读写每次循环的延迟时间
        int socketCircleReaderTimes = DefaultSocketCircleReaderTimes ; //Socket IO读写最大循环或尝试的次数
        try {
            // Keys are looked up in upper case, matching maps built by cloneConfigMap.
            if (config.containsKey("HeadLength".toUpperCase())) { //获取报文头长度
                headLen = Integer.parseInt(config.get("HeadLength".toUpperCase()));
            }
            if (config.containsKey("Buffersize".toUpperCase())) { //获取输入流读取缓冲去大小
                bufferCapacity = Integer.parseInt(config.get("Buffersize".toUpperCase()));
            }
            // TIMEOUT has no default and is in seconds, e.g. "30" gives a 30000 ms read timeout; a
            // missing or non-numeric value makes parseInt throw, which the Throwable handler turns
            // into E703.
            timeout = Integer.parseInt(config.get("Timeout".toUpperCase())) * 1000 ;
            if (config.containsKey("SocketSleepTime".toUpperCase())){
                socketSleepTime = Integer.parseInt(config.get("SocketSleepTime".toUpperCase()));
            }
            if (config.containsKey("SocketCircleReaderTimes".toUpperCase())){
                socketCircleReaderTimes = Integer.parseInt(config.get("SocketCircleReaderTimes".toUpperCase()));
            }
            baos  = new ByteArrayOutputStream();
            baosHead = new ByteArrayOutputStream();

            // Each blocking read waits at most this long, then throws SocketTimeoutException, an
            // IOException reported as E704.
            socket.setSoTimeout(timeout);

            is = socket.getInputStream();
            bis = new BufferedInputStream(is) ;

            // cycleReadMessage can stop early at end of stream or after the attempt limit, so the
            // result length is checked below.
            cycleReadMessage(bis,baosHead,bufferCapacity,headLen,socketCircleReaderTimes) ;
            byte[] headMessage = baosHead.toByteArray();
            int readLen = headMessage.length;
            if (readLen < headLen) {
                throw new ExEsbException("70", "E707", "输入流读报文长度头错误，应该读取长度为:["+headLen+"]，实际读取长度为:[" + readLen + "]", null);
            }

            String headStr = new String(headMessage);
            // The first header character is skipped before parsing; a non-digit in the rest throws
            // NumberFormatException, reported as E703.
            headStr = headStr.substring(1);
            int xmlLen = Integer.parseInt(headStr);

            cycleReadMessage(bis,baos,bufferCapacity,xmlLen,socketCircleReaderTimes);
            req = baos.toByteArray();

            if (req == null) {
                throw new ExEsbException("70", "E007", "接收响应报文为空!", null);
            }

            if(req.length < xmlLen){
                throw new ExEsbException("70", "E007", "接收响应报文长度不足,应接收报文长度为：["+xmlLen+"],实际接收长度为：["+req.length+"]!" , null);
            }

        } catch (IOException e) {
            throw new ExEsbException("70", "E704", "输入流读报文捕获IO异常:" + e.getMessage(), null, e);
        } catch (ExEsbException ex) {
            // Rethrown unchanged so the Throwable handler does not rewrap the specific E707/E007
            // codes.
            throw ex;
        } catch (Throwable t) {
            throw new ExEsbException("70", "E703", "输入流读报文捕获异常，抛出通讯接出异常:" + t.getMessage(), null, t);
        } finally {
            if (baosHead != null) {
                try {
                    baosHead.close();
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("关闭报文头缓冲输出流捕获IO异常");
                    }
                }
            }
            if (baos != null) {
                try {
                baos.close();
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("关闭头信息报文缓冲输出流捕获IO异常");
                    }
                }
            }
            // Only input is half-closed here; the output side stays open for a reply.
            if (socket != null && !socket.isInputShutdown()) {
                try {
                    socket.shutdownInput();
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("关闭输入流捕获IO异常");
                    }
                }
            }
        }
        return req;

    }

    /**
     * Writes the message prefixed by its byte length, left-padded with '0' to headLen, then shuts
     * down output so the peer sees end of stream. A 42-byte message with headLen 10 goes out as
     * "0000000042" followed by the 42 bytes, 52 bytes in all, in bufferCapacity-sized writes.
     */
    public static void writerMessage(Socket socket, byte[] byteMessage, HashMap<String, String> config) {
        String securityFlag = "N" ;//"Y"表示安全模式,"N"表示非安全模式 (默认值)
        OutputStream os = null;
        BufferedOutputStream bos = null ;
        int bufferCapacity = 1024 ;
        int headLen = 10 ;
        byte[] message = byteMessage;
        try
		{
			if (config.containsKey("Buffersize".toUpperCase())) { //获取缓冲区大小设置
				bufferCapacity = Integer.parseInt(config
						.get("Buffersize".toUpperCase()));
			}
			if (config.containsKey("HeadLength".toUpperCase())) {
				headLen = Integer.parseInt(config.get("HeadLength".toUpperCase())); //获取头长度
			}
			int messageHeadLen = message.length;
			if (log.isDebugEnabled()) {
                log.debug("适配器写报文长度为：["+messageHeadLen+"]");
            }

            // Digits encode as one byte each in the platform charset, so the header is headLen
            // bytes when the length fits in headLen digits.
            byte[] headMessage = fillStr(String.valueOf(messageHeadLen), "0", headLen).getBytes(); //获取头信息开头

            byte[] tmpMessage = new byte[headLen + messageHeadLen];
            System.arraycopy(headMessage, 0, tmpMessage, 0, headLen) ;
            System.arraycopy(message, 0, tmpMessage, headLen, messageHeadLen) ;

			//定义输出流发送报文
			os = socket.getOutputStream() ;
            bos = new BufferedOutputStream(os);
            if (log.isDebugEnabled()) {
                log.debug("适配器接出报文为："+"["+new String(tmpMessage)+"]");
            }

			cycleWriteMessage(bos,tmpMessage,bufferCapacity);

		} catch (IOException e) { //捕获IO异常
			throw new ExEsbException("70", "E704", "输出流写报文捕获IO异常", null, e);
		} catch (Throwable t) { //捕获其他异常
            throw new ExEsbException("70", "E704", "输出流读报文捕获异常", null, t);
        } finally
		{
			// Half-closing output marks the end of the message to the peer, since the frame itself
			// carries no terminator.
			if (socket != null && !socket.isOutputShutdown()) {
				try {
					socket.shutdownOutput();
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
                        log.error("关闭输出流捕获IO异常");
                    }
				}
			}
		}
    }

    /**
     * Writes buff in slices of at most bufferCapacity, flushing after each. 2500 bytes with
     * capacity 1024 go out as 1024, 1024 and 452. The do-while always makes one write, so an empty
     * buffer writes zero bytes once and returns; bufferCapacity must be positive for tmpLen to
     * shrink.
     */
    public static void cycleWriteMessage(BufferedOutputStream bos, byte[] buff, int bufferCapacity)
            throws IOException {
        int len = buff.length;
        int count = 0;
        int tmpLen = len ;
        do{
            if (tmpLen <= bufferCapacity) {
                bos.write(buff, count, tmpLen);
                bos.flush();
                count += tmpLen;
                tmpLen = 0;
            } else {
                bos.write(buff, count, bufferCapacity);
                bos.flush();
                count += bufferCapacity;
                tmpLen = tmpLen - bufferCapacity;
            }
        }while (tmpLen != 0) ;
    }

    /**
     * Appends up to len bytes from bis to baos, requesting at most bufferCapacity per read, and
     * stops when len is reached, at end of stream, or after socketReaderCircleTimes reads; the
     * caller checks how much arrived. For len 2500 and capacity 1024 the requests are 1024, 1024
     * and then 452. A len of 0 ends after one zero-byte read.
     */
    public static void cycleReadMessage(BufferedInputStream bis,ByteArrayOutputStream baos,int bufferCapacity,
                                        int len,int socketReaderCircleTimes) throws IOException {
        int index = 0;
        int numberRead = 0;
        int tmpLen = len;
        byte[] buff = null ;
        for(int i=0;i<socketReaderCircleTimes;i++){
            // A request never exceeds the bytes still owed, so reading the header cannot consume
            // body bytes and the next call on the same bis starts at the right place.
            if (tmpLen < bufferCapacity) {
                buff = new byte[tmpLen];
                numberRead = bis.read(buff, 0, tmpLen);
            } else {
                buff = new byte[bufferCapacity];
                numberRead = bis.read(buff, 0, bufferCapacity);
            }
            // End of stream leaves baos with whatever was read so far.
            if(numberRead < 0){
                break;
            }
            // On a short read only the filled prefix of buff is written, since its tail holds no
            // data.
            if (numberRead < tmpLen) {
                index += numberRead;
                tmpLen = tmpLen - numberRead;
                byte[] tmpByte = new byte[numberRead];
                System.arraycopy(buff, 0, tmpByte, 0, numberRead);
                baos.write(tmpByte);
            } else if (numberRead == tmpLen) {
                index += numberRead;
                tmpLen = tmpLen - numberRead;
                baos.write(buff);
            }else{
                break;
            }
            if(tmpLen <= 0){
                break;
            }

        }
    }

	/**
	 * Prepends fillChar until the string reaches len; values already that long are returned
	 * unchanged. fillStr("42", "0", 5) gives "00042".
	 */
	public static String fillStr(String value, String fillChar, int len)
	{
		String returnValue = value;
		while (returnValue.length() < len)
			returnValue = fillChar + returnValue;
		return returnValue;
	}

    /**
     * Copies every entry into a new map with upper-cased keys and unchanged values. Keys differing
     * only in case collapse to one, the last one iterated winning; non-String keys or values throw
     * ClassCastException.
     */
    public static HashMap cloneConfigMap(HashMap sourceMap) {
        HashMap targetMap = new HashMap();
        Set set = sourceMap.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String tmpStr = (String)it.next();
            String tmpValue = (String)sourceMap.get(tmpStr);
            targetMap.put(tmpStr.toUpperCase(), tmpValue);
        }
        return targetMap;
    }
    //上送文件
     public static void putFile(String path, String fileName, Socket socket,String encoding,int bufferSize) {
        // Uploads path+fileName: sends "+P", the three-digit name length, the name in encoding,
        // the ten-digit file size, then the contents in bufferSize chunks, and requires a
        // four-byte "0000" reply. A 5-byte name "a.txt" of 1234 bytes is sent as
        // "+P005a.txt0000001234" followed by the 1234 bytes.
        File file = null;
        FileInputStream fi  = null;
        InputStream is = null;
        OutputStream os = null;

        try {
            if (log.isInfoEnabled()) {
                log.info("开始上送文件[" + path + fileName + "]");
            }

            is			= socket.getInputStream();
            os 			= socket.getOutputStream();
            file 		= new File(path + fileName);        //新建一个文件对象
            fi   	= new FileInputStream(file);
            long fileLength = file.length();
            if (log.isInfoEnabled()) {
                log.info("文件大小[" + fileLength + "]");
            }

            byte[] btFileName = fileName.getBytes(encoding); //获得编码格式
            // The name length field has three digits, so 999 bytes is the largest name it can
            // express.
            if (btFileName.length > 999) {
                throw new ExEsbException("70", "E707", "文件名最大长度为:[999]，实际长度为:["+ btFileName.length + "]", null);
            }
            String fileNameLength = fillStr(String.valueOf(btFileName.length), "0", 3);    //文件名长度补零至3位
            byte[] header = ("+P" + fileNameLength).getBytes();
            os.write(header);
            os.write(btFileName);
            os.write(fillStr(String.valueOf(fileLength), "0", 10).getBytes());
            byte[] buffer = new byte[bufferSize];   //定义文件传输的缓冲区大小
            int nRead = 0;
            // The size comes from file.length() taken once before sending; offset advances by each
            // actual read, and end of file stops the loop early.
            for (long offset = 0;offset < fileLength;offset += nRead) {
                nRead = fi.read(buffer);
                if (nRead == -1 ) break;
                os.write(buffer,0,nRead);     //循环读取文件内容到发送的buffer中
            }
            byte[] retCode = new byte[4];

            // readBytes returns -1 when nothing arrives and a smaller count on early end of
            // stream; both fail this check.
            if (readBytes(is,retCode,4) != 4)
            {
                if (log.isErrorEnabled()) {
                    log.error("读取响应码长度错");
                }
                throw new ExEsbException("70", "E707", "读取响应码错误", null);
            }

            if (!(new String(retCode).equals("0000")))
            {
                if (log.isErrorEnabled()) {
                    log.error("文件传输响应码错" + new String(retCode));
                }
                throw new ExEsbException("70", "E703", "文件传输错误，返回码" + new String(retCode), null);
            }
        } catch (ExEsbException ex) {
            throw ex;
        }catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("文件传输处理发生异常", e);
            }
            throw new ExEsbException("70", "E703", "文件传输处理发生异常", null, e);
        } finally {
            // Closing a socket's input or output stream also closes the socket, so it cannot be
            // reused after this method.
            try {			//完成后,关闭读取
                if (fi != null) {
                    fi.close();  	//fi为文件输入流
                }
            } catch(IOException e)  {
                if (log.isErrorEnabled()) {
                    log.error("关闭文件发生异常", e);
                }
            }
             try {
                 if (is != null) {
                     is.close();
                 }
             } catch (IOException e) {
                 if (log.isErrorEnabled()) {
                     log.error("关闭输入流发生异常", e);
                 }
             }
             try {
                 if (os != null) {
                     os.close();
                 }
             } catch (IOException e) {
                 if (log.isErrorEnabled()) {
                     log.error("关闭输出流发生异常", e);
                 }
             }
            if (log.isInfoEnabled()) {
                log.info("文件处理结束...");
            }
         }
      }
    //下载文件
      public static void getFile(String path, String fileName, Socket socket,String encoding,int bufferSize) {
           // Downloads fileName into path+fileName: sends "+G", the three-digit name length and
           // the name, requires a "0000" reply, then reads a ten-digit size and exactly that many
           // bytes. The local file is opened before the request is sent, so a failed download
           // leaves an empty or partial file behind.
           FileOutputStream fos = null;
           InputStream is = null;
           OutputStream os = null;

           try {
               if (log.isInfoEnabled()) {
                   log.info("开始下载文件[" + path + fileName + "]");
               }

               is = socket.getInputStream();
               os = socket.getOutputStream();

               fos = new FileOutputStream(path+fileName);

               //构建下载请求文件名
               byte[] btFileName = fileName.getBytes(encoding); //获得编码格式
               if (btFileName.length > 999) {
                   throw new ExEsbException("70", "E707", "文件名最大长度为:[999]，实际长度为:["+ btFileName.length + "]", null);
               }
               //文件名长度补零至3位
               String fileNameLength = fillStr(String.valueOf(btFileName.length), "0", 3);

               byte[] header = ("+G" + fileNameLength).getBytes();
               os.write(header);
               os.write(btFileName);

               byte[] retCode = new byte[4];

               if (readBytes(is,retCode,4) != 4)
               {
                   if (log.isErrorEnabled()) {
                       log.error("读取响应码长度错");
                   }
                   throw new ExEsbException("70", "E707", "读取响应码错误", null);
               }

               if (!(new String(retCode).equals("0000")))
               {
                   if (log.isErrorEnabled()) {
                       log.error("文件传输响应码错" + new String(retCode));
                   }
                   throw new ExEsbException("70", "E703", "文件传输错误，返回码" + new String(retCode), null);
               }

               byte[] btFileLen = new byte[10];
               if (readBytes(is,btFileLen,10) != 10)
               {
                   if (log.isErrorEnabled()) {
                       log.error("读取文件长度错");
                   }
                   throw new ExEsbException("70", "E707", "读取文件长度错误", null);
               }

               // The size is parsed as an int, so non-digits or values above 2147483647 throw and
               // are reported as E703.
               long fileLength = Integer.parseInt(new String(btFileLen));

               if (log.isInfoEnabled()) {
                   log.info("要下载的文件大小[" + fileLength + "]");
               }

               long offset = 0;
               int nRead = 0;
               byte[] buffer = new byte[bufferSize];

               while (offset < fileLength)
               {
                   // The last chunk requests only the remaining bytes, so reading stops exactly at
                   // the declared size.
                   if (fileLength - offset < bufferSize){
                       nRead = readBytes(is,buffer,(int)(fileLength - offset));	//从输入流中把读取一定长的数据到到缓冲区并返回实际长度
                   }else{
                       nRead = readBytes(is, buffer, bufferSize);	//从输入流中把读取一定长的数据到到缓冲区并返回实际长度
                   }
                   // readBytes returns -1 only when the stream ended before any byte of this
                   // chunk.
                   if (nRead == -1 ) break;
                   fos.write(buffer, 0, nRead);
                   offset += nRead;
               }

               // Early end of stream leaves offset below the declared size, which is reported as
               // E707.
               if(offset != fileLength)
               {
                   throw new ExEsbException("70", "E707", "文件长度声明不符", null);
               }
           } catch (ExEsbException ex) {
               throw ex;
           }catch (Exception e) {
               if (log.isErrorEnabled()) {
                   log.error("文件传输处理发生异常", e);
               }
               throw new ExEsbException("70", "E703", "文件传输处理发生异常", null, e);
           } finally {
               try {			//完成后,关闭写入
                   if (fos != null) {
                       fos.close();  	//fos为文件输出流
                   }
               } catch(IOException e)  {
                   if (log.isErrorEnabled()) {
                       log.error("关闭文件发生异常", e);
                   }
               }
               try {
                   if (is != null) {
                       is.close();
                   }
               } catch (IOException e) {
                   if (log.isErrorEnabled()) {
                       log.error("关闭输入流发生异常", e);
                   }
               }
               try {
                   if (os != null) {
                       os.close();
                   }
               } catch (IOException e) {
                   if (log.isErrorEnabled()) {
                       log.error("关闭输出流发生异常", e);
                   }
               }
               if (log.isInfoEnabled()) {
                   log.info("文件处理结束...");
               }

           }
       }

       /**
        * Calls read repeatedly until len bytes fill buffer or the stream ends, and returns the
        * count read. It returns -1 when nothing was read, including when len is 0, so a partial
        * result is the only way a short stream shows up as a positive count below len.
        */
       public static int readBytes(InputStream input, byte[] buffer, int len) throws IOException
       {
           int offset = 0;

           while (offset < len)
           {
               int nRead = input.read(buffer,offset,len - offset);
               if (nRead == -1 ) break;
               offset += nRead;
           }
           if (offset == 0)
           {
               return -1;
           }
           return offset;
       }
}
