/*
 * Packages a journal record for the ESB journal service by serializing the caller's body and
 * header into one DataSerializable. That record is then nested as the payload of a second
 * DataSerializable that carries fixed admin-message routing headers. Flow parameters are read only
 * for debug logging, and any exception raised inside the try block is logged rather than thrown.
 */
package com.renribex.bobjesb.journallog;

import com.dc.esb.journallog.impls.DataSerializable;
import com.renribex.impls.esb.client.ClientConfig;

import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * 流水组件公用类 ,提供发送流水的方法
 * 
 */
public class SendjournalLog {
    private static Log log = LogFactory.getLog(SendjournalLog.class);

    /**
     * 客户端发送流水入口
     */
    public static boolean sendJournalLog(byte[] body, Properties appHeader) throws IOException, SAXException, ParserConfigurationException {
        DataSerializable data = new DataSerializable();
        data.setProperties(appHeader);
        // The body goes in slot 0, with the header properties kept alongside it in the same
        // record.
        data.setByteArray(0, body);

        String flowFlag = "0";
        String flowLoc = "";
        try {
            appHeader.getProperty("nodetype");
            appHeader.getProperty("FlowStepId");
            flowFlag = appHeader.getProperty("flowFlag");
            flowLoc = appHeader.getProperty("flowLoc");
            if (log.isDebugEnabled()) {
                log.debug("[流水组件] 流水参数，flowFlag=" + flowFlag + " flowloc=" + flowLoc);
            }

            // The outer header's fixed entries mark the message as a one-way admin journal command
            // addressed to journalSrv.
            Properties esbAppHeader = new Properties();
            esbAppHeader.setProperty("MXSD_MSG_TYPE" // 消息类型
                    , "ADMIN_MESSAGE");
            esbAppHeader.setProperty("MXSD_ADMIN_SUB_TYPE" // 消息子类型
                    , "JOURNALLOGSENDCOMMAND");
            esbAppHeader.setProperty("MXSD_DISTINCT_TO", "journalSrv");
            esbAppHeader.setProperty("MXSD_SENDONEWAY", "true");

            // Sender location and service name are read from the client configuration on each
            // call.
            esbAppHeader.put("MXSD_DISTINCT_FROM", ClientConfig.getInstance().getLocation());
            esbAppHeader.put("MXSD_FROM", ClientConfig.getInstance().getServiceName());
            esbAppHeader.put("MXSD_TO", "JournalLogService");

            // The inner record is serialized first so that its bytes can become slot 0 of the
            // outer envelope.
            byte[] journalBytes = DataSerializable.toBytes(data);
            if (log.isDebugEnabled()) {
                log.debug("[流水组件] 发送流水：[" + appHeader + "]");
            }
            DataSerializable dsJournal = new DataSerializable();
            dsJournal.setProperties(esbAppHeader);
            dsJournal.setByteArray(0, journalBytes);
            DataSerializable.toBytes(dsJournal);
        } catch (Exception e) {
            log.error("[流水组件] 发送流水捕获异常!", e);
        }
        // Returns false on every path, whether or not an exception was caught.
        return false;
    }
}
