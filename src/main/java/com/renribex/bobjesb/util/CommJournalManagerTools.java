/*
 * Builds request messages for a sequence-number service and a system-date service, sends each
 * through a named Adapter component, and returns one value taken from the reply. Both builders
 * return "" without sending when the lowest bit of ESBLauncher.started is clear. Otherwise they
 * throw ExEsbException when the reply is null, has no RET entries, has a first RET_CODE other than
 * "0000", or lacks a non-blank result field. The overloads supply defaults such as the adapter
 * "ESB_StandAdapter" and an empty consumer id. Before sending, each builder copies ESBFlowNo from
 * JournalLogger's properties into the thread-local Properties from JMSThreadLocal.
 */
package com.renribex.bobjesb.util;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.launcher.ESBLauncher;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.journallog.SequenceGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>流水号工具</p>
 * <p>Description: 业务类与流水号生成组件交互工具类</p>
 *
 */
public class CommJournalManagerTools {

    private static Log log = LogFactory.getLog(CommJournalManagerTools.class);

    public CommJournalManagerTools() {
    }

    public static String getBizCommJournal(String organno) {
        return getBizCommJournal(organno, "", "00", "ESB_StandAdapter");
    }

    public static String getBizCommJournal(String organno, String seqnotype) {
        return getBizCommJournal(organno, "", seqnotype, "ESB_StandAdapter");
    }

    /**
     * Fields the caller does not give default through the overloads to consumerid "", seqnotype
     * "00" and the adapter "ESB_StandAdapter".
     */
    public static String getBizCommJournal(String organno, String consumerid, String seqnotype, String adapterName) {
        String seqno = null;
        // Drawn before the startup check, so a number is generated even when the method returns ""
        // early; it becomes CONSUMER_SEQ_NO in SYS_HEAD.
        String esbFlowNum = SequenceGenerator.getInstance().generate();
        CompositeData data = new CompositeData();
        CompositeData syshead = new CompositeData();
        // Only the lowest bit is tested: started = 2 gives 2 & 1 = 0 and an early return, while
        // started = 3 proceeds.
        if((ESBLauncher.started & 1) != 1){
        	log.info("[流水服务组件1]还没启动完成有交易就上来了");
        	return "";
        }

        // SYS_HEAD carries the service code, scene, local date, consumer sequence number, time and
        // consumer id. APP_HEAD carries the branch and the fixed user "ESB", and the body carries
        // the organ number and sequence type.
        data.addStruct("SYS_HEAD", syshead);
        syshead.addField("SERVICE_CODE", DataTools.getStringField("INBZ1200002800"));
        syshead.addField("SERVICE_SCENE", DataTools.getStringField("01"));

        SimpleDateFormat formatter=new SimpleDateFormat ("yyyyMMdd");
        Date now = new Date();
        String date=formatter.format(now);
        syshead.addField("TRAN_DATE", DataTools.getStringField(date));
       syshead.addField("CONSUMER_SEQ_NO", DataTools.getStringField(esbFlowNum));
       // Date and time come from one clock read, so they always describe the same moment.

       SimpleDateFormat sdf=new SimpleDateFormat ("HHmmss");
       String time=sdf.format(now);
       syshead.addField("TRAN_TIMESTAMP", DataTools.getStringField(time));
       // SYS_HEAD always gets CONSUMER_ID, even when empty, while the body field below is added
       // only for a non-blank id.
       syshead.addField("CONSUMER_ID", DataTools.getStringField(consumerid));

       CompositeData apphead = new CompositeData();
       data.addStruct("APP_HEAD", apphead);
       apphead.addField("BRANCH_ID", DataTools.getStringField(organno));
       apphead.addField("USER_ID", DataTools.getStringField("ESB"));

        data.addField("ORGAN_NO", DataTools.getStringField(organno));
        // The short overloads pass "", so their requests have no body CONSUMER_ID.
        if (consumerid != null && !consumerid.trim().equals("")) {
            data.addField("CONSUMER_ID", DataTools.getStringField(consumerid));
        }
        data.addField("SEQNO_TYPE", DataTools.getStringField(seqnotype));

        
        // The thread-local Properties is modified in place. ESBFlowNo must exist in
        // JournalLogger's properties, because Properties, being a Hashtable, rejects a null value
        // with NullPointerException.
        Properties prop = JMSThreadLocal.get();
        
        prop.put("ESBFlowNo", JournalLogger.getProperties().get("ESBFlowNo"));
        Adapter adapter = null;
        ComponentManager manager = ComponentManagerGetter.getManager();
        // The component is looked up by adapterName and cast to Adapter.
        adapter = (Adapter) manager.getComponent(adapterName);

        CompositeData backcd = (CompositeData) adapter.doComm(data);
        if (backcd == null) {
            if (log.isErrorEnabled()) {
                log.error("[流水服务组件]获取流水号执行结果为空");
            }
            throw new ExEsbException("10", "E910", "[流水服务组件]获取流水号执行结果为空!",data);
        }

        // Only the first RET entry is checked. Any RET_CODE other than "0000" becomes the
        // exception's code, so the caller sees the service's own error code rather than E910.
        CompositeData retsyshead = backcd.getStruct("SYS_HEAD");
        Array array = retsyshead.getArray("RET");
        if (array.size() <= 0) {
        	throw new ExEsbException("10", "E910", "[流水服务组件]获取流水号结果数据为空!",data);
        }
        CompositeData ret = array.getStruct(0);
        Field retcodeField = ret.getField("RET_CODE");
        String retCode = retcodeField.strValue();
        if(!retCode.equals("0000")){
        	throw new ExEsbException("10", retCode, "[流水服务组件]获取流水号失败!",data);
        }

       // The sequence number is read from the reply body, not from SYS_HEAD.
       Field organseqnoField = backcd.getField("ORGAN_SEQ_NO");
       if (organseqnoField == null){
    	   throw new ExEsbException("10", "E910", "[流水服务组件]获取流水号结果数据为空!",data);
       }

       seqno = organseqnoField.strValue();
       // A value made only of spaces counts as empty and is rejected with E910.
       if(seqno == null || seqno.trim().equals("")){
    	   throw new ExEsbException("10", "E910", "[流水服务组件]获取流水号结果数据为空!",data);
       }
       
       if (log.isDebugEnabled()) {
           log.debug("[流水服务组件]获取到机构:[" + organno + "],系统:[" + consumerid +
                     "]的[" + seqnotype + "]类流水号为:[" +
                     seqno + "]");
           
       }
       return seqno;
    }

    public static String updateBizDate(String organno, String consumerid) {
    	return updateBizDate(organno, consumerid, "");
    }

    /**
     * Sends DATE_TYPE "01" with an optional explicit date; the two-argument form passes "", which
     * leaves the body TRAN_DATE out.
     */
    public static String updateBizDate(String organno, String consumerid,String trandate) {
    	
        return getBizCommDate(organno, consumerid, "01", trandate, "ESB_StandAdapter");
    }

    /**
     * Sends DATE_TYPE "00" and never a body TRAN_DATE.
     */
    public static String queryBizDate(String organno, String consumerid) {
        return getBizCommDate(organno, consumerid, "00","", "ESB_StandAdapter");
    }

    /**
     * Follows the same sequence and checks as getBizCommJournal, with a different service code,
     * DATE_TYPE in place of SEQNO_TYPE, an optional body TRAN_DATE, and the reply's TRAN_DATE as
     * the result.
     */
    public static String getBizCommDate(String organno, String consumerid, String datetype, String tmptrandate, String adapterName) {
        String trandate = null;
        String esbFlowNum = SequenceGenerator.getInstance().generate();
        CompositeData data = new CompositeData();
        CompositeData syshead = new CompositeData();
        // Returns "" before building anything when the lowest bit of started is clear, just as the
        // sequence-number request does.
        if((ESBLauncher.started & 1) != 1){
        	log.info("[流水服务组件2]还没启动完成有交易就上来了");
        	return "";
        }

        data.addStruct("SYS_HEAD", syshead);
        syshead.addField("SERVICE_CODE", DataTools.getStringField("INBZ1200002900"));
        syshead.addField("SERVICE_SCENE", DataTools.getStringField("01"));

        SimpleDateFormat formatter=new SimpleDateFormat ("yyyyMMdd");
        Date now = new Date();
        String date=formatter.format(now);
        syshead.addField("TRAN_DATE", DataTools.getStringField(date));
       syshead.addField("CONSUMER_SEQ_NO", DataTools.getStringField(esbFlowNum));

       SimpleDateFormat sdf=new SimpleDateFormat ("HHmmss");
       String time=sdf.format(now);
       syshead.addField("TRAN_TIMESTAMP", DataTools.getStringField(time));
       syshead.addField("CONSUMER_ID", DataTools.getStringField(consumerid));

       CompositeData apphead = new CompositeData();
       data.addStruct("APP_HEAD", apphead);
       apphead.addField("BRANCH_ID", DataTools.getStringField(organno));
       apphead.addField("USER_ID", DataTools.getStringField("ESB"));

        data.addField("ORGAN_NO", DataTools.getStringField(organno));
        if (consumerid != null && !consumerid.trim().equals("")) {
            data.addField("CONSUMER_ID", DataTools.getStringField(consumerid));
        }
        data.addField("DATE_TYPE", DataTools.getStringField(datetype));
        // Two TRAN_DATE fields differ: the one in SYS_HEAD is always today's local date, while
        // this body field carries the caller's date only when it is non-blank.
        if (tmptrandate != null && !tmptrandate.trim().equals("")) {
            data.addField("TRAN_DATE", DataTools.getStringField(tmptrandate));
        }
        
        Properties prop = JMSThreadLocal.get();
        
        prop.put("ESBFlowNo", JournalLogger.getProperties().get("ESBFlowNo"));
        Adapter adapter = null;
        ComponentManager manager = ComponentManagerGetter.getManager();
        adapter = (Adapter) manager.getComponent(adapterName);

        CompositeData backcd = (CompositeData) adapter.doComm(data);
        if (backcd == null) {
            if (log.isErrorEnabled()) {
                log.error("[系统日期服务组件]获取系统日期执行结果为空");
            }
            throw new ExEsbException("10", "E910", "[系统日期服务组件]获取系统日期执行结果为空!",data);
        }

        CompositeData retsyshead = backcd.getStruct("SYS_HEAD");
        Array array = retsyshead.getArray("RET");
        if (array.size() <= 0) {
        	throw new ExEsbException("10", "E910", "[系统日期服务组件]获取系统日期结果数据为空!",data);
        }
        CompositeData ret = array.getStruct(0);
        Field retcodeField = ret.getField("RET_CODE");
        String retCode = retcodeField.strValue();
        if(!retCode.equals("0000")){
        	throw new ExEsbException("10", retCode, "[系统日期服务组件]获取系统日期失败!",data);
        }
        
       // The result is the body TRAN_DATE of the reply; a missing or blank value raises E910.
       Field trandateField = backcd.getField("TRAN_DATE");
       if (trandateField == null){
    	   throw new ExEsbException("10", "E910", "[系统日期服务组件]获取系统日期结果数据为空!",data);
       }

       trandate = trandateField.strValue();
       if(trandate == null || trandate.trim().equals("")){
    	   throw new ExEsbException("10", "E910", "[系统日期服务组件]获取系统日期结果数据为空!",data);
       }
       
       if (log.isDebugEnabled()) {
           log.debug("[系统日期服务组件]获取到机构:[" + organno + "],系统:[" + consumerid +
                     "]的[" + datetype + "]维护类别日期为:[" + trandate + "]");
       }
       return trandate;
    }
    
    
}
