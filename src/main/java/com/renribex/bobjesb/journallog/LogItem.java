/*
 * Models one recorded step of a message trail: a type label, an optional note, a payload object
 * and the time the item was created. printString writes a numbered step header, the timestamp, the
 * note and the payload. Byte arrays are decoded with the item's encoding, and both byte and text
 * payloads are cut at maxSize. printExpString instead writes a stack trace for exception items.
 * LogObject owns lists of these items and calls the two print methods.
 */
package com.renribex.bobjesb.journallog;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogItem {
    private static Log log = LogFactory.getLog(LogItem.class);

    /**
     * Shared across instances and used only inside synchronized(formatter), because
     * SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    // 记录日志类型说明
    // 消费者请求报文
    public static String CONS_RQ_DATA       = "前端请求报文";
    // 提供者实现请求数据
    public static String PRVD_RQ_DATA       = "后端请求数据";

    // 服务识别信息
    public static String RQ_IDTY_INFO       = "服务识别";

    // 拆包后数据
    public static String RQ_UNPACK_CDDATA   = "拆包后数据";

    // 输入映射前数据
    public static String RQ_MAPB_DATA       = "映射前数据";

    // 输入映射后数据
    public static String RQ_MAPA_DATA       = "映射后数据";

    // 提供者发送请求数据
    public static String RQ_SND_DATA        = "交易请求数据";
    
    public static String RQ_ROUTE_DATA      = "前端路由请求数据";
    public static String RP_ROUTE_RDATA     = "前端路由响应数据";

    // 提供者接受响应数据
    public static String RP_RCV_RDATA       = "交易响应数据";

    public static String RP_MAPB_DATA       = "映射前数据";
    
    
    public static String RP_MAPA_DATA       = "映射后数据";
    

    public static String RP_PACK_DATA       = "组包后数据";

    public static String CONS_RP_DATA       = "前端响应报文";
    public static String PRVD_RP_DATA       = "后端响应数据";

    // 出现的异常
    public static String EXCEPTION          = "EXP";

    Date itemDate = null;
    String itemType = null;
    String itemMsg = null;

    Object itemObject = null;
    
    //默认中文为GBK
    String encoding = "GBK";
    
    //是否把16进制转化打印
    boolean hexFlag = false;
    
    //默认日志显示100KB
    int maxSize = 102400;

    public LogItem(String type, String msg, Object obj, String coding) {
        this.itemDate = new Date(System.currentTimeMillis());
        this.itemType = type;
        this.itemMsg = msg;
        this.itemObject = obj;
        // A null coding keeps the GBK default.
        if(coding!=null){
            this.encoding = coding;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        printString(sb, 1);
        return sb.toString();
    }

    public void printString(StringBuilder sb, int i) {
        if (sb == null) {
            return;
        }

        sb.append("\n-------\n");
        // Pads step numbers below 10 with a zero: step 3 prints STEP-03, and step 12 prints
        // STEP-12.
        sb.append("STEP-").append(i < 10 ? "0" : "").append(i).append(" ").append(itemType).append(":");
        String stamp;
        synchronized (formatter) {
            stamp = formatter.format(itemDate);
        }
        sb.append("    记录时间：").append(stamp).append("\n");

        if (itemMsg != null) {
            sb.append("    提示信息：").append(itemMsg).append(";");
        }

        try {
            if (itemObject == null) {
                sb.append("null");
            }
            else if (itemObject instanceof byte[]) {
                byte[] oriData = (byte[]) itemObject;
                byte[] data = oriData;
                
                // A 150,000-byte payload is cut to its first 102,400 bytes. After printing, a note
                // says the rest was not recorded. The cut can split a multi-byte character at the
                // end.
                if (oriData.length > this.maxSize) {
                    // 如果超出了最大值，取前部分字节保存
                    data = new byte[this.maxSize];
                    System.arraycopy(oriData, 0, data, 0, this.maxSize);
                }
                
                if (itemObject != null) {
                    // If the encoding name is unsupported, decoding throws. The catch below then
                    // appends an error marker instead of the payload.
                    sb.append(new String(data, this.encoding).trim());
                }
                else {
                    sb.append("null");
                }
                
                if(this.hexFlag){
                    printToHexString(sb, data);
                }
                
                if (oriData.length > this.maxSize) {
                    sb.append("\n").append("超出部分未记录...");
                }
            }
            else {
                // 如果是非byte[]类型，判断长度是否超过允许最大值
                String content = itemObject.toString().trim();
                if(content.length() > this.maxSize){
                    //如果已经超过，则前部分保存
                    content = content.substring(0, this.maxSize);
                    sb.append(content);
                    
                    sb.append("\n").append("超出部分未记录...");
                }else{
                    sb.append(content);
                }
            }
        }catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("ERROR：记录日志失败", e);
            }
            sb.append("ERROR：记录日志失败");
        }
    }

    /**
     * Requires itemObject to be an Exception. Any other type, or null, makes the cast or the
     * printStackTrace call throw, so only exception objects should go through
     * LogObject.addExpItem.
     */
    public void printExpString(StringBuilder sb) {
        sb.append("\n--------\n");

        Exception exp = (Exception) this.itemObject;

        // 新建一个输出流，用来通过打印流输出异常信息
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // 字节打印流
        PrintWriter out = new PrintWriter(buf, true);

        // 输出到输出流中
        exp.printStackTrace(out);
        // 获取输出流中的异常信息
        String expMsg = buf.toString();

        sb.append("Exception系统异常：").append(this.itemMsg);
        sb.append("\n异常类型:").append(exp.getClass());
        sb.append("\n异常信息").append(expMsg.toString());
    }

    public void setHexFlag(boolean flag) {
        this.hexFlag = flag;
    }

    public Date getItemDate() {
        return this.itemDate;
    }

    /**
     * 把输入的BYTE数组转换成16进制的值
     * 
     * @param byteArray
     */
    private void printToHexString(StringBuilder sb, byte[] byteArray) {

        sb.append("\n内容的16进制值为：\n");

        // The row loop never passes maxSize bytes.
        int printSize = (byteArray.length > this.maxSize) ? this.maxSize : byteArray.length;
        for (int i = 0; i < printSize; i++) {
            // byte每8位转换为2个16进制数，不足2位的高位补0
            String b = Integer.toHexString(byteArray[i] & 0xFF);
            while (b.length() < 2) {
                b = '0' + b;
            }
            sb.append(b + " ");
            // Breaks the dump into rows of 20 bytes.
            if ((i + 1) % 20 == 0) {
                sb.append("\n");
            }
        }
    }
}
