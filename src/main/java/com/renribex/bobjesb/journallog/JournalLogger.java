/*
 * Collects a per-transaction log record on the calling thread and hands it to a thread pool that
 * writes it to a log file and sends it as a journal message. Callers build up one LogObject, held
 * in a ThreadLocal, through the add* methods, addJournalProp and the doRecord* methods, which copy
 * key header fields of request and response messages into its properties. writeAndClearC or
 * writeAndClearP then detaches that object from the thread and submits a WriteLogHandle. That
 * handler checks two config flags to decide whether to write the file and whether to send the
 * journal through a named adapter. The pool is built when the class loads and can be rebuilt or
 * stopped with createExecutor and shutDownExecutor.
 */
package com.renribex.bobjesb.journallog;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.journallog.impls.DataSerializable;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.identify.Identify;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日志记录组件
 */
public class JournalLogger {
    private static Log log = LogFactory.getLog(JournalLogger.class);
    /**
     * Holds the LogObject of the transaction running on each thread, so the static add methods
     * need no handle passed around; get() creates one on first use.
     */
    private static ThreadLocal<LogObject> threadLocal = new ThreadLocal<LogObject>();
    /**
     * Core pool size, maximum pool size and queue capacity used by createExecutor; changing them
     * only takes effect on the next createExecutor call.
     */
    private static int minNum = 10;
    private static int maxNum = 30;
    private static int queueNum = 300;
    /**
     * Replaced on each createExecutor call; writeAndClearC and writeAndClearP submit to whichever
     * pool is current.
     */
    private static ExecutorService es = null;

    static{
        // Builds the pool at class load, so writeAndClearC and writeAndClearP work without any
        // explicit start-up call.
        createExecutor();
    }

    /**
     * 写日志线程
     */
    public static class WriteLogHandle implements Runnable{
        /**
         * The record this handler owns once it is detached from the submitting thread.
         */
        LogObject obj = null;
        //0为前台，1为后台
        int nodeType = 0;

        /**
         * Takes a record already removed from its thread, so nothing else on the caller's thread
         * adds to it while the pool works on it.
         */
        public WriteLogHandle(LogObject obj,int nodeType) {
            this.obj = obj;
            // update() runs here on the submitting thread, before the record is queued, rather
            // than later on a pool thread.
            obj.update();
            this.nodeType = nodeType;
        }

        public void run() {
            // The same Properties object is used by both steps below, so the marker key added for
            // the file write is also present when the journal is sent.
            Properties objProp = obj.getProperties();
            //写日志
            try{
                // The service id picks which log file receives the text; it is normally set
                // earlier by doRecordReqData or checkServiceid.
                String serviceId = obj.getServiceId();
                if (log.isDebugEnabled())
                    log.debug("[日志组件] 记录完整的交易处理过程开始...");
                //日志开关判断
                String logflag = ESBConfig.getConfig().getProperty("com.renribex.esb.client.logflag");
                if(logflag == null || logflag.trim().equals("") ){
                    logflag = "false";
                }
                if(logflag.equalsIgnoreCase("true")){
                    objProp.put("ESB2_TRANS_LOG_FILE", "ESB2_TRANS_LOG_FILE");
                    LogDataFile file = LogFileFactory.getFile(serviceId);
                    // Writes the record's text form as bytes in the platform default charset,
                    // together with its properties.
                    file.write(obj.toString().getBytes(), objProp);
                }else{
                    if(log.isWarnEnabled()){
                        log.warn("[日志组件] 记录日志标志为:["+logflag+"],不记录日志");
                    }
                }
            }catch(Exception e){
                if (log.isErrorEnabled())
                    log.error("[日志组件] 记录流水日志捕获异常!",e);
            }
            //发流水
            try{
                // Same rule as the file flag: missing or blank means "false", and only "true" in
                // any case enables sending.
                String journallogflag = ESBConfig.getConfig().getProperty("com.renribex.esb.client.journallogflag");
                if(journallogflag == null || journallogflag.trim().equals("")){
                    journallogflag = "false";
                }
                if(journallogflag.equalsIgnoreCase("true")){
                    doSendJournalLog(objProp, nodeType);
                }else{
                    if(log.isWarnEnabled()){
                        log.warn("[流水组件] 记录流水标志为:["+journallogflag+"],不记录流水.");
                    }
                }
            }catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("[流水组件] 发送流水捕获异常!",e);
            }
        }

    }

    /**
     * Replaces the current thread's record; an object set here is what the following add calls and
     * writeAndClear will use.
     */
    public static void set(LogObject obj) {
        threadLocal.set(obj);
    }

    /**
     * Lazily creates the record, so the add methods can be called in any order without an explicit
     * start.
     */
    public static LogObject get() {
        LogObject obj = threadLocal.get();
        if (obj == null) {
            obj = new LogObject();
            set(obj);
        }
        return obj;
    }

    /**
     * Goes through get() first, so on a thread with no record a new empty LogObject is created and
     * returned; after the call the thread has none, and the next get() starts a fresh record.
     */
    public static LogObject remove() {
        LogObject obj = JournalLogger.get();
        threadLocal.remove();
        return obj;
    }

    /**
     * Clears the thread's record without creating one and without returning it, discarding
     * anything gathered so far.
     */
    public static void remove2() {
        if (threadLocal.get() != null)
            threadLocal.remove();
    }

    /**
     *记录请求报文，字节数组格式
     * @param data 字节数组
     * @param encoding 报文实体编码
     */
    public static void addRqData(byte[] data, String encoding) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.CONS_RQ_DATA, null, data,encoding);
        item.setHexFlag(true);
        obj.addDataItem(item);
    }

    /**
     * 记录请求报文，组合结构格式
     * @param data
     */
    public static void addRqData(CompositeData data) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.PRVD_RQ_DATA, null, data,null);
        obj.addDataItem(item);
    }

	/**
	 * Stores one text item; for example channel "A", mapId "B", tranId "C", serviceId "D" give
	 * "channel=A,    mapId=B,    tranId=C,    serviceId=D", with four spaces after each comma.
	 */
	public static void addIdtyInfo(String channel, String mapId,
			String tranId, String serviceId) {
        LogObject obj = JournalLogger.get();
        StringBuilder sb = new StringBuilder();
		sb.append("channel=").append(channel);
		sb.append(",    mapId=").append(mapId);
		sb.append(",    tranId=").append(tranId);
		sb.append(",    serviceId=").append(serviceId);
        LogItem item = new LogItem(LogItem.RQ_IDTY_INFO, null, sb.toString(), null);
        obj.addDataItem(item);
	}

    /**
     * 记录解包报文
     * @param data
     */
    public static void addRqUnpackData(CompositeData data) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RQ_UNPACK_CDDATA, null, data,null);
        obj.addDataItem(item);
    }

    /**
     * 记录RQ映射为本地业务报文结构
     * @param data
     */
    public static void addRqMapBData(CompositeData data) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RQ_MAPB_DATA, null, data,null);
        obj.addDataItem(item);
    }

    /**
     *记录请求映射为最内层报文结构数据
     * @param data
     */
    public static void addRqMapAData(CompositeData data) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RQ_MAPA_DATA, null, data,null);
        obj.addDataItem(item);
    }

    /**
     *客户端记录最内层按协议打包完成后最终发送的报文数据
     * @param data
     * @param encoding
     */
    public static void addRqSndData(byte[] data, String encoding) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RQ_SND_DATA, null, data,encoding);
        item.setHexFlag(true);
        obj.addDataItem(item);
    }


    //服务端记录请求路由键所在的字符串数据
    public static void addRqRouteData(byte[] data, String encoding) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RQ_ROUTE_DATA, null, data,encoding);
        item.setHexFlag(true);
        obj.addDataItem(item);
    }

    //记录响应报文，字节数组格式
    public static void addRpRcvData(byte[] data, String encoding) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RP_RCV_RDATA, null, data,encoding);
        item.setHexFlag(true);
        obj.addDataItem(item);
    }

    //服务端记录响应路由键所在的字符串数据
    public static void addRpRouteData(byte[] data, String encoding) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RQ_ROUTE_DATA, null, data,encoding);
        item.setHexFlag(true);
        obj.addDataItem(item);
    }

    /**
     *客户端记录响应解包后的最内层报文数据报文
     * @param data
     */
    public static void addRpMapBData(CompositeData data) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RP_MAPB_DATA, null, data,null);
        obj.addDataItem(item);
    }

    /**
     * 客户端记录将最内层报文数据映射为本地业务报文数据
     * @param data
     */
    public static void addRpMapAData(CompositeData data) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RP_MAPA_DATA, null, data,null);
        obj.addDataItem(item);
    }

    /**
     * 客户端将本地业务报文解包后的外层
     * @param data
     * @param encoding
     */
    public static void addRpPackData(byte[] data, String encoding) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.RP_PACK_DATA, null, data,encoding);
        obj.addDataItem(item);
    }

    public static void addRpData(byte[] data, String encoding) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.CONS_RP_DATA, null, data,encoding);
        item.setHexFlag(true);
        obj.addDataItem(item);
    }

    /**
     * The two header lookups return values that are not kept; the item stored is the whole
     * composite.
     */
    public static void addRpData(CompositeData data) {
        LogObject obj = JournalLogger.get();
        data.getStruct("APP_HEAD");
        data.getStruct("LOCAL_HEAD");
        LogItem item = new LogItem(LogItem.PRVD_RP_DATA, null, data,null);
        obj.addDataItem(item);
    }
    
    /**
     * The message becomes the item's text and the exception its data; it goes in through
     * addExpItem, not addDataItem.
     */
    public static void addExpData(Exception ex, String msg) {
        LogObject obj = JournalLogger.get();
        LogItem item = new LogItem(LogItem.EXCEPTION, msg, ex,null);
        obj.addExpItem(item);
    }

    /**
     * Properties set here end up in the journal message that doSendJournalLog sends, for example
     * ISERROR read by doRecordResData.
     */
    public static void addJournalProp(String param, Object value) {
        LogObject obj = JournalLogger.get();
        obj.setProperties(param, value);
    }

    /**
     * Detaches the record so the thread can start a new transaction, and submits it as a front-end
     * (0) record. With all 30 threads busy and 300 tasks queued, CallerRunsPolicy makes this
     * calling thread run the handler itself. Any add call made after this goes into a new record.
     */
    public static void writeAndClearC() {
        LogObject obj = JournalLogger.remove();
        WriteLogHandle handler = new WriteLogHandle(obj, 0);
        es.execute(handler);
    }

    /**
     * Same as writeAndClearC but submits the record as a back-end (1) record, which
     * doSendJournalLog sends with step id 3.
     */
    public static void writeAndClearP() {
        LogObject obj = JournalLogger.remove();
        WriteLogHandle handler = new WriteLogHandle(obj, 1);
        es.execute(handler);
    }
    
    /**
     * 创建线程池
     */
    public static void createExecutor(){
    	shutDownExecutor();
        if (log.isInfoEnabled())
            log.info("[流水组件] 启动流水记录线程池开始...");
        es = new ThreadPoolExecutor(minNum, maxNum, 0L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueNum), new ThreadPoolExecutor.CallerRunsPolicy());
        if (log.isInfoEnabled())
            log.info("[流水组件] 启动流水记录线程池结束...");
    }
    
    /**
     * 关闭线程池
     */
    public static void shutDownExecutor(){
        if (es != null) {
            if (log.isInfoEnabled())
                log.info("[流水组件] 停止流水记录线程池开始...");
            // shutdown() lets tasks already queued on the old pool finish but accepts no new ones;
            // new submissions go to the pool assigned after this.
            es.shutdown();
            if (log.isInfoEnabled())
                log.info("[流水组件] 停止流水记录线程池结束...");
        }
    }

    /**
     * Copies request header values into the record's properties. Each value is taken from the
     * SYS_HEAD or APP_HEAD struct when that field exists, otherwise from a flat field such as
     * PP011 where a fallback is coded. Values with neither source are left unset.
     */
    public static void doRecordReqData(CompositeData reqData,Identify identify){
        if (log.isDebugEnabled())
            log.debug("[流水组件] 记录请求报文关键信息...");
        LogObject obj = JournalLogger.get();
        CompositeData sys_head = reqData.getStruct("SYS_HEAD");
        // ServiceId falls back in steps when SYS_HEAD has no SERVICE_CODE. In that case identify
        // must give non-null tran id and channel, or the length or equals call throws.
        if (sys_head != null && sys_head.getField("SERVICE_CODE") != null)
            obj.setProperties("ServiceId", sys_head.getField("SERVICE_CODE").strValue());
        else{
            // A tran id of 14 or more characters is cut to its first 14, for example
            // "ABCDEFGHIJKLMNOP" becomes "ABCDEFGHIJKLMN".
            if(identify.getTranID().length() >= 14){
                obj.setProperties("ServiceId", identify.getTranID().substring(0, 14));
            }else{
                String tranid = identify.getTranID();
                String channel = identify.getChannel();
                // A shorter tran id that differs from the channel is right-padded with '0' to 14
                // characters, for example "T123" becomes "T123" followed by ten zeros.
                if(!channel.equals(tranid)){
                    while(tranid.length() < 14){
                        tranid = tranid+"0";
                    }
                    obj.setProperties("ServiceId", tranid);
                }
                else{
                    // When tran id equals the channel, ServiceId is the channel followed by PP003,
                    // or by SYS_HEAD TRAN_CODE if PP003 is absent, or the channel alone if both
                    // are absent; this value is stored without padding.
                    String tmpserviceid = channel;
                    Field trancodeField = reqData.getField("PP003");
                    if(trancodeField != null){
                        tmpserviceid += trancodeField.strValue();
                    }else if(sys_head != null){
                        trancodeField = sys_head.getField("TRAN_CODE");
                        if(trancodeField != null){
                            tmpserviceid += trancodeField.strValue();
                        }
                    }

                    while(tranid.length() < 14){
                        tranid = tranid+"0";
                    }
                    obj.setProperties("ServiceId", tmpserviceid);

                }
            }
        }
        if (sys_head != null && sys_head.getField("CONSUMER_ID") != null)
            obj.setProperties("CONSUMER_ID", sys_head.getField("CONSUMER_ID").strValue());
        if (sys_head != null && sys_head.getField("SERVICE_SCENE") != null)
            obj.setProperties("SERVICE_SCENE", sys_head.getField("SERVICE_SCENE").strValue());
        if (sys_head != null && sys_head.getField("CONSUMER_SEQ_NO") != null)
            obj.setProperties("CONSUMER_SEQ_NO", sys_head.getField("CONSUMER_SEQ_NO").strValue());
        else if(reqData.getField("PP011") != null)
            obj.setProperties("CONSUMER_SEQ_NO", reqData.getField("PP011").strValue());
        if (sys_head != null && sys_head.getField("TRAN_DATE") != null)
            obj.setProperties("TRAN_DATE", sys_head.getField("TRAN_DATE").strValue());
        else if(reqData.getField("PP013") != null)
            obj.setProperties("TRAN_DATE", reqData.getField("PP013").strValue());
        if (sys_head != null && sys_head.getField("TRAN_TIMESTAMP") != null)
            obj.setProperties("TRAN_TIMESTAMP", sys_head.getField("TRAN_TIMESTAMP").strValue());
        else if(reqData.getField("PP012") != null)
            obj.setProperties("TRAN_TIMESTAMP", reqData.getField("PP012").strValue());
        if (sys_head != null && sys_head.getField("MESSAGE_TYPE") != null)
            obj.setProperties("MESSAGE_TYPE", sys_head.getField("MESSAGE_TYPE").strValue());
        if (sys_head != null && sys_head.getField("MESSAGE_CODE") != null)
            obj.setProperties("MESSAGE_CODE", sys_head.getField("MESSAGE_CODE").strValue());
        if (sys_head != null && sys_head.getField("TRAN_MODE") != null)
            obj.setProperties("TRAN_MODE", sys_head.getField("TRAN_MODE").strValue());
        // TRAN_CODE prefers SYS_HEAD and falls back to the flat PP003 field, the same field the
        // ServiceId step above may use.
        if (sys_head != null && sys_head.getField("TRAN_CODE") != null)
            obj.setProperties("TRAN_CODE", sys_head.getField("TRAN_CODE").strValue());
        else if(reqData.getField("PP003") != null)
            obj.setProperties("TRAN_CODE", reqData.getField("PP003").strValue());
        if (sys_head != null && sys_head.getField("TRAN_ID") != null)
            obj.setProperties("TRAN_ID", sys_head.getField("TRAN_ID").strValue());
        CompositeData app_head = reqData.getStruct("APP_HEAD");
        if (app_head != null && app_head.getField("BRANCH_ID") != null)
            obj.setProperties("BRANCH_ID", app_head.getField("BRANCH_ID").strValue());
        else if(reqData.getField("PP032")!=null){
            obj.setProperties("BRANCH_ID", reqData.getField("PP032").strValue());
        }
        // USER_ID tries three sources in order: APP_HEAD USER_ID, then PP016, then S11203.
        if (app_head != null && app_head.getField("USER_ID") != null)
            obj.setProperties("USER_ID", app_head.getField("USER_ID").strValue());
        else if(reqData.getField("PP016")!=null){
            obj.setProperties("USER_ID", reqData.getField("PP016").strValue());
        }else if(reqData.getField("S11203")!= null){
            obj.setProperties("USER_ID", reqData.getField("S11203").strValue());
        }
    }

    /**
     * Derives RespCode, RespMsg and RespStatus from the response as it is after mapping (repData)
     * and before mapping (repDataBeforeMapping). For example, if SYS_HEAD RET is an array whose
     * first struct has RET_CODE "0000", RespCode becomes "0000" and RespStatus "1".
     */
    public static void doRecordResData(CompositeData repData,CompositeData repDataBeforeMapping){
        if (log.isDebugEnabled())
            log.debug("[流水组件] 记录响应报文关键信息...");
        LogObject obj = JournalLogger.get();
        boolean isGetRetCode = false;
        int respStatus = 0;
        if(repData != null){
            CompositeData sys_head = repData.getStruct("SYS_HEAD");
            Object respStatusObj = null;
            // Stays "E999" when no code is found; RespCode is then not set, and the status below
            // cannot be 1.
            String retCode = "E999";
            
            // A PP039 code is used first but does not set isGetRetCode, so a RET_CODE found later
            // in repDataBeforeMapping replaces it.
            if(repData.getField("PP039") != null){
            	retCode = repData.getField("PP039").strValue();
                obj.setProperties("RespCode", retCode);
            }else if (sys_head != null){
                respStatusObj = sys_head.getObject("RET");
                CompositeData result = null;
                if(respStatusObj != null){
                    // RET may be one struct or an array of structs; for an array only the first
                    // element is read.
                    if (respStatusObj instanceof Array) {
                        Array ret = (Array) respStatusObj;
                        result = ret.getStruct(0);
                    } else {
                        result = (CompositeData) respStatusObj;
                    }
                    if(result != null && result.getField("RET_CODE") != null){
                        retCode = result.getField("RET_CODE").strValue();
                        obj.setProperties("RespCode", retCode);
                        isGetRetCode = true;
                    }

                }
            }

            // When the pre-mapping response is given, RespMsg comes only from its SYS_HEAD RET,
            // and its RET_CODE is used if none was found in SYS_HEAD of repData. Note that
            // sys_head is reassigned here.
            if(repDataBeforeMapping != null){
                sys_head = repDataBeforeMapping.getStruct("SYS_HEAD");
                if (sys_head != null){
                    respStatusObj = sys_head.getObject("RET");
                    CompositeData result = null;
                    if(respStatusObj != null){
                        if (respStatusObj instanceof Array) {
                            Array ret = (Array) respStatusObj;
                            result = ret.getStruct(0);
                        } else {
                            result = (CompositeData) respStatusObj;
                        }
                        if(result != null && result.getField("RET_MSG") != null){
                            obj.setProperties("RespMsg", result.getField("RET_MSG").strValue());
                        }
                        if( !isGetRetCode && (result != null && result.getField("RET_CODE") != null)){
                            retCode = result.getField("RET_CODE").strValue();
                            obj.setProperties("RespCode", retCode);
                            isGetRetCode = true;
                        }

                    }
                }
            }else if (sys_head != null){
                respStatusObj = sys_head.getObject("RET");
                CompositeData result = null;
                if(respStatusObj != null){
                    if (respStatusObj instanceof Array) {
                        Array ret = (Array) respStatusObj;
                        result = ret.getStruct(0);
                    } else {
                        result = (CompositeData) respStatusObj;
                    }
                    if(result != null && result.getField("RET_MSG") != null){
                        obj.setProperties("RespMsg", result.getField("RET_MSG").strValue());
                    }

                }
            }else if(repData.getField("PP036")!=null){
                obj.setProperties("RespMsg", repData.getField("PP036").strValue());
            }

            // Status is 1 for code "0000", 2 when doErrorDataHeader (or addJournalProp) has set
            // ISERROR to "true", and 0 otherwise. A null repData also leaves it 0. ISERROR must be
            // set before this call for status 2.
            String isError = obj.getProperties().getProperty("ISERROR");
            if(retCode.equals("0000")){
                respStatus = 1;
            }else if(isError != null && isError.equals("true")){
                respStatus = 2;
            }
        }

        String tmpRespStatus = obj.getProperties().getProperty("RespStatus");
        // An existing RespStatus of "2" is kept; any other existing value, or none, is replaced by
        // the status computed above.
        if( tmpRespStatus == null || !tmpRespStatus.equals("2") || !(Integer.parseInt(tmpRespStatus) == 2) )
            obj.setProperties("RespStatus", String.valueOf(respStatus));
    }

    /**
     * Only fills ServiceId when it is missing or blank, and only from SYS_HEAD SERVICE_CODE;
     * otherwise the record is left as is.
     */
    public static void checkServiceid(CompositeData reqData, Identify identify) {
        String serviceid = JournalLogger.getProperties().getProperty("ServiceId");

        if(serviceid == null || serviceid.trim().equals("")){
            LogObject obj = JournalLogger.get();
            CompositeData sys_head = reqData.getStruct("SYS_HEAD");

            if (sys_head != null && sys_head.getField("SERVICE_CODE") != null){
                obj.setProperties("ServiceId", sys_head.getField("SERVICE_CODE").strValue());
            }
        }
    }

    /**
     * 发送流水
     */
    private static void doSendJournalLog(Properties journalLogger,int nodeType) {
        // The flow number is copied into four sequence keys. If ESBFlowNo is absent, put throws
        // NullPointerException because Properties rejects null values; WriteLogHandle's catch then
        // logs it and nothing is sent.
        String flowNo = (String) journalLogger.get("ESBFlowNo");
        journalLogger.put("ESBServSequ", flowNo);
        journalLogger.put("ReqFlowNo", flowNo);
        journalLogger.put("RespFlowNo", flowNo);
        journalLogger.put("ESBServiceFlowNo", flowNo);
        //普通类型
        journalLogger.put("ServiceType", "0");

        journalLogger.put("FlowStepId", "4");
        // Front-end records (0) get step id 4 plus the trans-log marker keys; back-end records (1)
        // get step id 3 and no markers.
        if(nodeType == 0){
            journalLogger.put("FlowStepId", "4");
            //交易类型为日志
            journalLogger.put("esb2_trans_log", "esb2_trans_log");

            journalLogger.put("ESB2_TRANS_LOG_STAMP", "ESB2_TRANS_LOG_STAMP");
            journalLogger.put("ESB2_TRANS_LOG_EXT", "ESB2_TRANS_LOG_EXT");
        }else{
            journalLogger.put("FlowStepId", "3");
        }
        
        // The error marker is added only when both RespStatus is "2" and ISERROR is "true", the
        // pair set by doRecordResData and doErrorDataHeader.
        if(journalLogger.getProperty("RespStatus")!= null &&journalLogger.getProperty("RespStatus").equals("2") && journalLogger.getProperty("ISERROR")!=null && journalLogger.getProperty("ISERROR").equals("true")){
            //交易表错误日志记录
            journalLogger.put("ESB2_TRANS_LOG_ERROR", "ESB2_TRANS_LOG_ERROR");
        }

        if (log.isInfoEnabled())
            log.info("[流水组件] 开始发送流水...");
        if (log.isInfoEnabled())
            log.info("[流水组件] 记录的流水信息:["+journalLogger+"]");

        // 组装并发送报文
        try {
            if (log.isDebugEnabled()) {
                log.debug("ESB Channelid: "+ journalLogger.getProperty("ChannelId"));
                log.debug("ESB Serviceid: "+ journalLogger.getProperty("ServiceId"));
                log.debug("ESB Flow No:" + journalLogger.getProperty("ESBFlowNo"));
                log.debug("ESB FlowStep: "+journalLogger.getProperty("FlowStepId"));
                log.debug("ESB Request Flow No: "+ journalLogger.getProperty("ReqFlowNo"));
                log.debug("ESB Response Flow No: "+ journalLogger.getProperty("RespFlowNo"));
                log.debug("ESB Service Flow No: "+ journalLogger.getProperty("ESBServiceFlowNo"));
                log.debug("Journal TimeStamp: Step1: "+journalLogger.getProperty("JTimeStamp1") + " | " +
                        "Step2: " +journalLogger.getProperty("JTimeStamp2") + " | " +
                        "Step3: " +journalLogger.getProperty("JTimeStamp3") + " | " +
                        "Step4: " +journalLogger.getProperty("JTimeStamp4"));
                log.debug("ESB Error Code: "+ journalLogger.getProperty("RespCode"));
                log.debug("ESB Error Message: "+ journalLogger.getProperty("RespMsg"));
            }

            // The adapter is looked up by name from the component manager on every send, and the
            // message carries the properties together with an empty byte array at index 0.
            ComponentManager manager = ComponentManagerGetter.getManager();
            Adapter adapter = (Adapter)manager.getComponent("ESBJournalLogTCPAdapter");
            
            DataSerializable data = new DataSerializable();
            data.setProperties(journalLogger);
            data.setByteArray(0, "".getBytes());

            adapter.doComm(data);
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("[流水组件] 流水发送异常：\n", e);
        }

    }

    /**
     * Returns the live Properties of the thread's record, creating the record if needed, so
     * changes made by the caller show in what is later written and sent.
     */
    public static Properties getProperties(){
        LogObject obj = JournalLogger.get();
        return obj.getProperties();
    }

    public static void setProperties(Properties prop){
        LogObject obj = JournalLogger.get();
        obj.setProperties(prop);
    }

    /**
     * 获取yyyy-MM-dd HH:mm:ss,SSS格式的时间
     * @return
     */
    public static String getCurrentTime() {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe and
        // this method can run on many threads.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        String time = sdf.format(c.getTime());
        return time;
    }

    /**
     * Records an exception on the current record: an exception item keyed by its ESB error number,
     * ISERROR "true" and the exception's header fields as properties.
     */
    public static void doErrorDataHeader(ExEsbException exception) {
        StringWriter sw = new StringWriter();
        try {
            JournalLogger.addExpData(exception, exception.getEsbErrorNo());
            JournalLogger.addJournalProp("ISERROR", "true");
            JournalLogger.addJournalProp("CHANNELNAME", exception.getChannelName());
            JournalLogger.addJournalProp("SERVICECODE", exception.getServiceCode());
            JournalLogger.addJournalProp("INSTANCEID", exception.getInstanceId());
            JournalLogger.addJournalProp("SUBSYSTEM", exception.getSubSystem());
            JournalLogger.addJournalProp("MODULEID", exception.getModuleId());
            JournalLogger.addJournalProp("ERRORCODE", exception.getErrorCode());

            exception.printStackTrace(new PrintWriter(sw, true));
            String errorMsg =  sw.toString();
            // The stack trace text is cut to its first 3800 characters, so a 5000-character trace
            // keeps characters 0 to 3799.
            if(errorMsg.length() > 3800){
                errorMsg = errorMsg.substring(0,3800);
            }

            JournalLogger.addJournalProp("ERRORMSG", errorMsg);
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("[流水组件] 记录异常信息捕获异常!",e);
        }finally{
            if(sw != null){
                try {
                    sw.close();
                } catch (IOException e) {
                    if (log.isErrorEnabled())
                        log.error("[流水组件] 记录异常信息捕获IO异常!",e);
                }
            }
        }

    }

}
