/*
 * Collects everything journaled for one transaction: a Properties bag of key/value pairs, plus
 * separate ordered lists of data-step items and exception items. update() copies selected
 * properties into summary fields, and it only touches fields that are still null. toString renders
 * the summary, every data step and every exception. infoString renders the summary and only the
 * four main request/response steps, with the hex dump off. Call update() before rendering, or the
 * summary fields print as null.
 */
package com.renribex.bobjesb.journallog;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogObject {
    
    private static final Log log = LogFactory.getLog(LogObject.class);
    
    private String serviceId = null;

    private String esbFlowNo = null;

    private String consSysid = null;
    private String channelId = null;
    private String consFlowNo = null;
    private String prvdSysid = null;
    private String providerId = null;
    private String prvdFlowNo = null;
    private String servSts = null;
    private String retCode = null;
    private String retMsg = null;
    private String srcIp = null;
    private String srcPort = null;
    private String destIp = null;
    private String destPort = null;
    private String threadNo = null;
    private String destReqTime = null;
    private String destResTime = null;

    private ArrayList<LogItem> dataList = new ArrayList<LogItem>(15);
    private ArrayList<LogItem> expList = new ArrayList<LogItem>(5);
    
    private Properties journalProperties = new Properties();
    
    /**
     * Null values are dropped because Properties, a Hashtable, rejects null values with a
     * NullPointerException.
     */
    public void setProperties(String param, Object object) {
        if(object==null){
            return;
        }
        
        if(log.isDebugEnabled()){
            log.debug("[ESB JournalLogger] properties:["+param+"],'s value is:["+object+"]");
        }
        // Values may be any object, but update() reads through getProperty, which returns null for
        // non-String values. A non-String value therefore leaves its summary field unset.
        this.journalProperties.put(param, object);
    }
    
    /**
     * Each field is filled only while it is null, so calling update again after more properties
     * arrive fills any gaps but never overwrites an earlier value. A field whose key is still
     * missing stays null and is retried on the next call.
     */
    public void update(){
        //设置无服务ID数据
        if (serviceId == null) {
            serviceId =  this.journalProperties.getProperty(JournalPropName.serviceId);
            if(serviceId == null){
                // This fallback id is used when no ServiceId property exists.
                serviceId = "UNKW0000000000";
            }
        }
        if (esbFlowNo == null) {
            esbFlowNo = this.journalProperties.getProperty(JournalPropName.esbFlowno);
        }
        if (consSysid == null) {
            consSysid = this.journalProperties.getProperty(JournalPropName.consumerId);
        }
        if (consFlowNo == null) {
            consFlowNo = this.journalProperties.getProperty(JournalPropName.consumerSeqNo);
        }
        
        // The provider system id and flow number never come from properties. They only default to
        // empty strings here.
        if (prvdSysid == null) {
            prvdSysid = "";
        }
        if (prvdFlowNo == null) {
            prvdFlowNo = "";
        }
        if (channelId == null) {
            channelId = this.journalProperties.getProperty(JournalPropName.channelId);
        }
        if (providerId == null) {
            providerId = this.journalProperties.getProperty(JournalPropName.providerId );
        }
        if (servSts == null) {
            servSts =  this.journalProperties.getProperty(JournalPropName.respStatus);
        }
        if (retCode == null) {
            retCode =  this.journalProperties.getProperty(JournalPropName.respCode);
        }
        if (retMsg == null) {
            retMsg =  this.journalProperties.getProperty(JournalPropName.respMsg);
        }
        if (srcIp == null) {
            srcIp =  this.journalProperties.getProperty(JournalPropName.srcIp);
        }
        if (srcPort == null) {
            srcPort =  this.journalProperties.getProperty(JournalPropName.srcPort);
        }
        if (destIp == null) {
            destIp =  this.journalProperties.getProperty(JournalPropName.destIp);
        }
        if (destPort == null) {
            destPort = this.journalProperties.getProperty(JournalPropName.destPort);
        }
        if (threadNo == null) {
            threadNo =  this.journalProperties.getProperty(JournalPropName.threadNo);
        }
        if (destReqTime == null) {
            destReqTime =  this.journalProperties.getProperty(JournalPropName.destReqTime);
        }
        if (destResTime == null) {
            destResTime =  this.journalProperties.getProperty(JournalPropName.destResTime);
        }
    }

    public void addDataItem(LogItem item) {
        this.dataList.add(item);
    }

    public void addExpItem(LogItem item) {
        this.expList.add(item);
    }

    public String getServiceId() {
        return this.serviceId;
    }

    /**
     * The data steps are numbered from 1 in the order they were added, and the exception items
     * follow after them. Fields left null print as the text "null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("---------------------------------\n");
        sb.append("esbFlowNo=").append(this.esbFlowNo);
        sb.append(";    serviceId=").append(this.serviceId);
        sb.append(";    channelId=").append(this.channelId);
        sb.append(";    consSysid=").append(this.consSysid);
        sb.append(";    consFlowNo=").append(this.consFlowNo);
        sb.append(";    providerId=").append(this.providerId);
        sb.append(";    prvdSysid=").append(this.prvdSysid);
        sb.append(";    prvdFlowNo=").append(this.prvdFlowNo);
        sb.append(";    retCode=").append(this.retCode);
        sb.append(";    retMsg=").append(this.retMsg);
        sb.append(";    srcIp=").append(this.srcIp);
        sb.append(";    srcPort=").append(this.srcPort);
        sb.append(";    destIp=").append(this.destIp);
        sb.append(";    destPort=").append(this.destPort);
        sb.append(";    destReqTime=").append(this.destReqTime);
        sb.append(";    destResTime=").append(this.destResTime);
        sb.append(";    threadNo=").append(this.threadNo);
        
        int len = this.dataList.size();
        // 打印日志信息
        for (int i = 0; i < len; i++) {
            dataList.get(i).printString(sb, i + 1);
        }

        int len1 = this.expList.size();
        for (int i = 0; i < len1; i++) {
            expList.get(i).printExpString(sb);
        }

        sb.append("\n");
        return sb.toString();
    }
    
    public String infoString(){
        StringBuilder sb = new StringBuilder();
        sb.append("---------------------------------\n");
        sb.append("esbFlowNo=").append(this.esbFlowNo);
        sb.append(";    serviceId=").append(this.serviceId);
        sb.append(";    channelId=").append(this.channelId);
        sb.append(";    consSysid=").append(this.consSysid);
        sb.append(";    consFlowNo=").append(this.consFlowNo);
        sb.append(";    providerId=").append(this.providerId);
        sb.append(";    prvdSysid=").append(this.prvdSysid);
        sb.append(";    prvdFlowNo=").append(this.prvdFlowNo);
        sb.append(";    retCode=").append(this.retCode);
        sb.append(";    retMsg=").append(this.retMsg);
        sb.append(";    srcIp=").append(this.srcIp);
        sb.append(";    srcPort=").append(this.srcPort);
        sb.append(";    destIp=").append(this.destIp);
        sb.append(";    destPort=").append(this.destPort);
        sb.append(";    destReqTime=").append(this.destReqTime);
        sb.append(";    destResTime=").append(this.destResTime);
        sb.append(";    threadNo=").append(this.threadNo);
        
        // The step number is the item's position in the full list, so the printed numbers can
        // skip, for example STEP-01 followed by STEP-05.
        int len = this.dataList.size();
        // 打印日志信息
        for (int i = 0; i < len; i++) {
            String type = this.dataList.get(i).itemType;
            if(LogItem.RQ_SND_DATA.equals(type) || LogItem.RP_RCV_RDATA.equals(type) || LogItem.CONS_RQ_DATA.equals(type) || LogItem.CONS_RP_DATA.equals(type)){
                // This changes the item itself, so a later toString call also prints that item
                // without a hex dump.
                this.dataList.get(i).setHexFlag(false);
                this.dataList.get(i).printString(sb, i + 1);
            }
        }

        int len1 = this.expList.size();
        for (int i = 0; i < len1; i++) {
            this.expList.get(i).printExpString(sb);
        }

        sb.append("\n");
        return sb.toString();
    }

    /**
     * Returns the live Properties object, not a copy. Changes made through it affect later
     * update() calls.
     */
    public Properties getProperties(){
        return this.journalProperties;
    }
    
    /**
     * Replaces the whole bag. Fields that update() has already filled keep their old values.
     */
    public void setProperties(Properties prop){
        this.journalProperties = prop;
    }
}
