/*
 * Holds the string keys under which journal properties are stored and read, plus one timestamp
 * pattern. LogObject.update reads summary fields through these keys, and LogDataFile.write stores
 * file position data under the FILE* and LOGSIZE keys. The keys come in three spellings:
 * mixed-case names such as "ESBFlowNo", upper-case names with underscores, and lower camel-case
 * network names. A key's value is the text that lookups must match, so renaming a constant is safe
 * but changing its string is not.
 */
package com.renribex.bobjesb.journallog;

public class JournalPropName {
    /**
     * Flow and sequence numbers. LogObject.update fills its esbFlowNo field from the key held in
     * esbFlowno.
     */
    public static final String esbFlowno         = "ESBFlowNo";
    public static final String flowStepId        = "FlowStepId";
    public static final String esbServSequ       = "ESBServSequ";
    public static final String reqFlowNo         = "ReqFlowNo";
    public static final String respFlowNo        = "RespFlowNo";
    
    public static final String serviceType       = "ServiceType";    
    public static final String locationId        = "LocationId";  
    public static final String channelId         = "ChannelId";

    public static final String serviceId         = "ServiceId";

    public static final String providerId        = "ProviderId";
    public static final String respStatus        = "RespStatus";
    public static final String respCode          = "RespCode";
    public static final String respMsg           = "RespMsg";
    public static final String threadNo          = "ThreadNo";

    public static final String esbServiceFlowNo  = "ESBServiceFlowNo";
    public static final String revBinDate        = "RevBinDate";
    /**
     * LogDataFile.write checks the literal "JTimeStamp4", which equals jTimeStamp4's value, to
     * choose FILETYPE 1 or 2.
     */
    public static final String jTimeStamp1       = "JTimeStamp1";
    public static final String jTimeStamp2       = "JTimeStamp2";
    public static final String jTimeStamp3       = "JTimeStamp3";
    public static final String jTimeStamp4       = "JTimeStamp4";
    
    /**
     * LogObject.update uses CONSUMER_ID and CONSUMER_SEQ_NO to fill consSysid and consFlowNo.
     */
    public static final String consumerId        = "CONSUMER_ID";
    public static final String serviceScene      = "SERVICE_SCENE";
    public static final String consumerSeqNo     = "CONSUMER_SEQ_NO";
    
    public static final String tranDate          = "TRAN_DATE";
    public static final String tranTimeStamp     = "TRAN_TIMESTAMP";
    
    public static final String messageType       = "MESSAGE_TYPE";
    public static final String messageCode       = "MESSAGE_CODE";

    public static final String tranMode          = "TRAN_MODE";
    public static final String tranCode          = "TRAN_CODE";
    public static final String tranId            = "TRAN_ID";
    public static final String branchId          = "BRANCH_ID";
    public static final String userId            = "USER_ID";
    public static final String isPenetrate       = "ISPENETRATE";
    public static final String attribute1        = "ATTRIBUTE1";
    public static final String attribute2        = "ATTRIBUTE2";
    public static final String attribute3        = "ATTRIBUTE3";



    /**
     * Network endpoint and request/response time keys. LogObject.update copies each of these into
     * the field of the same name.
     */
    public static final String srcIp             = "srcIp";
    public static final String srcPort           = "srcPort";
    public static final String destIp            = "destIp";
    public static final String destPort          = "destPort";
    public static final String destReqTime       = "destReqTime";
    public static final String destResTime       = "destResTime";
    /**
     * A SimpleDateFormat-style pattern with millisecond precision, not a property key.
     */
    public static final String timeFormat        = "yyyy-MM-dd HH:mm:ss,SSS";

    public static final String acctNo1           = "acctNo1";
    public static final String acctNo2           = "acctNo2";
    
    /**
     * Upper-case keys without underscores, for error and channel attributes. None of the
     * journallog classes shown here read them.
     */
    public static final String isError           = "ISERROR";
    public static final String channelName       = "CHANNELNAME";
    public static final String serviceCode       = "SERVICECODE";
    public static final String instanceId        = "INSTANCEID";
    public static final String subSystem         = "SUBSYSTEM";
    public static final String moduleId          = "MODULEID";

    public static final String errorCode         = "ERRORCODE";
    public static final String errorMsg          = "ERRORMSG";

    public static final String errorAttribute1   = "ERRORATTRIBUTE1";
    public static final String errorAttribute2   = "ERRORATTRIBUTE2";
    public static final String errorAttribute3   = "ERRORATTRIBUTE3";

    /**
     * LogDataFile.write sets FILETYPE, FILEINDEX, FILEOFFSET and LOGSIZE on each record it writes,
     * so a reader can find the record by file index, byte offset and length.
     */
    public static final String FILETYPE          = "FILETYPE";
    public static final String FILEINDEX         = "FILEINDEX";
    public static final String FILEOFFSET        = "FILEOFFSET";
    public static final String LOGSIZE           = "LOGSIZE";
    public static final String FILEATTRIBUTE1    = "FILEATTRIBUTE1";
    public static final String FILEATTRIBUTE2    = "FILEATTRIBUTE2";
    public static final String FILEATTRIBUTE3    = "FILEATTRIBUTE3";
}
