/*
 * Fills in the reply for a request that failed a security check, using nested CompositeData
 * structs. createFailMessage first calls checkFailMessage, which adds new SYS_HEAD and APP_HEAD
 * structs to the reply. It copies identifying fields from the request SYS_HEAD and derives the
 * reply message type. createFailMessage then adds a RET array with the failure code and reason and
 * sets RET_STATUS. Both methods log and swallow exceptions, so a caller may receive a partly
 * filled reply instead of an error.
 */
package com.renribex.bobjesb.security.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.util.DataTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityTools {
  private static Log      log    = LogFactory.getLog(SecurityTools.class);
  
  public SecurityTools() {
  }
  
  /**
   * 格式化组织安全检查失败报文
   * @param reqData
   * @param failData
   * @param failCode
   * @param failReason
   */
  public static void createFailMessage(CompositeData reqData,CompositeData failData,String failCode,String failReason){
    try{
      // Must come first, because it adds the SYS_HEAD struct that the next line reads back from
      // failData.
      checkFailMessage(reqData, failData);
      
      //构建返回信息
      CompositeData failsyshead = failData.getStruct("SYS_HEAD");
      
      // RET gets exactly one struct holding RET_CODE and RET_MSG, and RET_STATUS "F" marks the
      // whole reply as failed.
      Array array = new Array();
      failsyshead.addArray("RET",array);
      
      CompositeData retData = new CompositeData();
      array.addStruct(retData);
      retData.addField("RET_CODE",DataTools.getStringField(failCode));
      retData.addField("RET_MSG",DataTools.getStringField(failReason));
      
      failsyshead.addField("RET_STATUS",DataTools.getStringField("F"));//失败
    }
    catch(Exception e){
      if (log.isErrorEnabled()) {
        log.error("Create Security check fail Message catch Exception!",e);
      }
    }
  }
  
  /**
   * 格式化流程安全检查失败返回报文
   * **/
  public static void checkFailMessage(CompositeData reqData,CompositeData failData){
    try{
      CompositeData syshead = reqData.getStruct("SYS_HEAD");
      CompositeData apphead = reqData.getStruct("APP_HEAD");
      
      // Both reply heads are added even when the request has no SYS_HEAD, and the reply APP_HEAD
      // is always left empty.
      CompositeData failsyshead = new CompositeData();
      failData.addStruct("SYS_HEAD",failsyshead);
      
      CompositeData failapphead = new CompositeData();
      failData.addStruct("APP_HEAD",failapphead);
      
      // With no request SYS_HEAD, the reply SYS_HEAD stays empty; each field is copied, as a
      // string, only when present.
      if(syshead!=null){
        Field f1 = syshead.getField("SERVICE_CODE");
        if(f1!=null){
          failsyshead.addField("SERVICE_CODE",DataTools.getStringField(f1.strValue()));
        }
        
        Field f2 = syshead.getField("SERVICE_SCENE");
        if(f2!=null){
          failsyshead.addField("SERVICE_SCENE",DataTools.getStringField(f2.strValue()));
        }
        
        Field f3 = syshead.getField("MESSAGE_TYPE");
        if(f3!=null){
          String messageType = f3.strValue();
          // The reply type is the request type plus 10, left-padded to four digits: "0100" becomes
          // 100, then 110, then "0110". A non-numeric value is logged and MESSAGE_TYPE is then
          // left out.
          try{
            int messageTypeInt = Integer.parseInt(messageType);
            messageTypeInt+=10;
            messageType = String.valueOf(messageTypeInt);
            // A type that reaches five digits, such as 9995 becoming 10005, is kept as it is,
            // since fillChar never shortens.
            messageType = fillChar(messageType,4,true,"0");
            
            failsyshead.addField("MESSAGE_TYPE",DataTools.getStringField(messageType));
          }
          catch(NumberFormatException e){
            if (log.isErrorEnabled()) {
              log.error("Check Security fail Message catch Exception!",e);
            }
          }
        }
        
        Field f4 = syshead.getField("MESSAGE_CODE");
        if(f4!=null){
          failsyshead.addField("MESSAGE_CODE",DataTools.getStringField(f4.strValue()));
        }
      }
    }
    catch(Exception e){
      if (log.isErrorEnabled()) {
        log.error("Check Security fail Message catch Exception!",e);
      }
    }
  }
  
  /**
   * Adds fillchar len minus length times, on the left when isLeft and otherwise on the right; a
   * string already len long or longer comes back unchanged. Example: "110", 4, left, "0" gives
   * "0110".
   */
  private static String fillChar(String srcStr,int len,boolean isLeft,String fillchar){
    String str = srcStr;
    int srcLen = srcStr.length();
    if(srcLen>=len)
      return srcStr;
      
    for(int i=0; i<len-srcLen; i++) {
      if (isLeft)
        str = fillchar + str;
      else
        str = str + fillchar;
    }
    
    return str;
  }
}
