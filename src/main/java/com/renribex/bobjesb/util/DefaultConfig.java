/*
 * Collects string constants used as property and map keys, flag names and default values; the
 * class has no behaviour of its own.
 */
package com.renribex.bobjesb.util;

/**
 * All members are static, so nothing needs an instance; any change to a value changes every place
 * that reads it.
 */
public class DefaultConfig {
	
	public static final String PIERCE="pierce";
	
	/**
	 * Several constant names differ in spelling from their values, for example SECANDCODING holds
	 * "secutitymode" and UNASC2OREBCDIDFLAG holds "unAsciiOrEbcdicFlag". When you trace a key
	 * through configuration or maps, search for the string value, not the constant name.
	 */
	public static final String SECANDCODING="secutitymode";
	
	public static final String SESSIONMANAGERNAME="normalSessionManager";
	
	public static final String UNASC2OREBCDIDFLAG="unAsciiOrEbcdicFlag";
	
	public static final String UNDECRPYTFLAG="unDecrpytFlag";
	
	public static final String ASC2OREBCDIDFLAG="asciiOrEbcdicFlag";
	
	public static final String ENCRPYFLAG="encrpyFlag";
	
	/**
	 * Eight timing keys follow: four start with cons_ and four with prov_, each with the suffixes
	 * reqin, reqout, repin and repout. Each value is the same as its name.
	 */
	public static final String cons_reqin_time="cons_reqin_time";
	
	public static final String cons_reqout_time="cons_reqout_time";
	
	public static final String cons_repin_time="cons_repin_time";
	
	public static final String cons_repout_time="cons_repout_time";
	
	public static final String prov_reqin_time="prov_reqin_time";
	
	public static final String prov_reqout_time="prov_reqout_time";
	
	public static final String prov_repin_time="prov_repin_time";
	
	public static final String prov_repout_time="prov_repout_time";
	
	public static final String prov_system="prov_system";
	
	public static final String cons_channel="cons_channel";
	
	public static final String esb_flow="esb_flow";
	
	public static final String esb_succ_flag="esb_succ_flag";
	
	public static final String esb_serv_sts="esb_serv_sts";
	
	public static final String prov_succ_flag="prov_succ_flag";
	
	public static final String prov_serv_sts = "prov_serv_sts";
	
	public static final String esb_ret_code = "esb_ret_code";
	
	public static final String cons_node_id="cons_node_id";
	
	public static final String cons_flow_no="cons_flow_no";
	
	public static final String cons_tran_id="cons_tran_id";
	
	public static final String cons_tran_time="cons_tran_time";
	
	
	/**
	 * This value is a four-digit code, not a key name like the constants around it.
	 */
	public static final String succ_ret_code = "0000";
	
	public static final String hashKey="timekey";
	
	public static final String serviceid="serviceid";
	
	public static final String SERVICE_CODE="SERVICE_CODE";
	
	public static final String BRANCH_ID="BRANCH_ID";
	
	public static final String USER_ID="USER_ID";
	
	public static final String CONSUMER_SVR_ID="CONSUMER_SVR_ID";
	
	public static final String CONSUMER_SEQ_NO = "CONSUMER_SEQ_NO";
	
	public static final String AUTH_USER_ID = "AUTH_USER_ID";
	
	public static final String AUTH_PASSWORD="AUTH_PASSWORD";
	
	public static final String AUTH_FLAG="AUTH_FLAG";
	
	public static final String APPR_USER_ID = "APPR_USER_ID";
	
	public static final String APPR_FLAG="APPR_FLAG";
	
	/**
	 * SEQ_NO, SERVER_ID, SVR_BRANCH and properties are not final. Any code can reassign them at
	 * runtime, and every later reader then sees the new value.
	 */
	public static String SEQ_NO = "SEQ_NO";
	
	public static String SERVER_ID = "SERVER_ID";
	
	public static String SVR_BRANCH = "SVR_BRANCH";
	
	/**
	 * These keys are spelled in mixed case, for example "connectorAttr" under the name
	 * connactorAttr and "provideridentfy" under providerIdentfy. Map lookups are case-sensitive,
	 * so copy the value exactly.
	 */
	public static final String packageType="packagetype";
	
	public static final String destination = "destination";
	
	public static final String connactorAttr = "connectorAttr";
	
	public static final String adapterattr="adapterAttr";
	
	public static final String originalData="originalData";
	
	public static final String resultData="resultData";
	
	public static final String providerIdentfy="provideridentfy";
	
	public static String properties="PROPERTIES";

	public static final String TRAN_LOG_FLAG="LOG_MAP";
	
	public static final String SERVICE_CHANNEL="SERVICE_CHANNEL";
	
	public static final String AUTO_FILL="autofill";
	
	public static final String PARAMS="PARAMETERS";
	
	public static final String CHANNELID="channelID";
	
	public static final String SECURITYFlag="SECURITYFlag";
	
	public static final String SECURITYKey="SECURITYKey";
    
    public static final String MESSAGE_TYPE="MESSAGE_TYPE";
	
	public static final String MESSAGE_CODE="MESSAGE_CODE";
	
	public static final String IDENTIFY="identify";
	
	/**
	 * The value of __8583CCSIDFlag begins with the "__" held here. A startsWith check against this
	 * flag therefore also matches "__CCSID".
	 */
	public static final String ebcdicToAsciiGoodFlag ="__";
	
	public static final String __8583CCSIDFlag ="__CCSID";

	public static final String dateResMappingSystemList="dateResMappingSystemList";
	
	public static final String dateFieldName="dateFieldName";
	
	public static final String RET = "RET";

	public static final String RET_CODE = "RET_CODE";

	public static final String RET_MSG = "RET_MSG";

	public static final String RET_STATUS = "RET_STATUS";
	
	public static final String isSplitChannel = "isSplitChannel";
	
	public static final String isFirstPackage = "isFirstPackage";
	
	public static final String detailsFlag = "detailsFlag";
	
	public static final String provider = "provider";
	
	public static final String none = "none";
	
	
	public static final String CDXML = "CDXML";
	
	public static final String reqByte = "reqByte";
	
	/**
	 * This is a fixed literal value rather than a key name. Change it only together with the code
	 * that compares against it.
	 */
	public static final String BOBFrontFATALERROR = "0000000017BOBFrontFATALERROR";
	
	/**
	 * The value starts with an underscore and reads as an ending to be joined to another name, not
	 * as a complete key.
	 */
	public static final String DetailsSuffix = "_Details";
	
	public static final String DefaultConvert = "Convert";
	
	public static final String converterName = "converterName";
	
	public static final String adapterName = "adapterName";
	
	public static final String maxByte = "maxByte";
	
	public static final String session = "session";
	
	/**
	 * Seven names are held in one comma-separated string. Matching an entry needs a split on ',';
	 * a plain contains check would also accept a fragment of a longer name.
	 */
	public static final String MBSDSYSTEM = "MBSD,SmartBranch,Branch,DataExchange,SmartTeller,FrontTeller,SVR_BRANCH";
	
	public static final String fileAdapter = "fileAdapter";
	
	public static final String DefaultFileAdapterName = "MBSDFileAdapter";

	/**
	 * "NAS" is the default file mode; the other mode values declared below are "TCPUPLOAD" and
	 * "TCPDOWNLOAD".
	 */
	public static final String DefaultfileMode = "NAS";
	
	public static final String FILE_MODE = "FILE_MODE";
	
	public static final String FILE_ADAPTER = "FILE_ADAPTER";
	
	public static final String FileModeTCPUpload = "TCPUPLOAD";
	
	public static final String FileModeTCPDownLoad = "TCPDOWNLOAD";
	
	public static final String FileOptype = "optype";
	
	public static final String filename = "filename";
	
	/**
	 * "GET" and "PUT" sit next to the optype key name, FileOptype.
	 */
	public static final String FileGET = "GET";
	
	public static final String FilePUT = "PUT";
	
	public static final String isDetailsBase64Exchange = "isDetailsBase64Exchange";
	
	public static final String Encoding = "Encoding";
	
	/**
	 * This is a single-letter "Y" value, unlike the key names around it.
	 */
	public static final String YFlag = "Y";
	
	public static final String isMBSDMapping="isMBSDMapping";

	public static final String noMBSDMappingChannelList="noMBSDMappingChannelList";

	public static final String isXML8583 = "isXML8583";

	public static final String isXML8583ToBJ8583Exchange = "isXML8583ToBJ8583Exchange";
	
	public static final String channelType = "channelType";
	
	/**
	 * "ZH" and "UN" are declared next to the channelType key name.
	 */
	public static final String channelZH = "ZH";
	
	public static final String channelUN = "UN";
	
	public static final String isDetailsSplit = "isDetailsSplit";
	
	public static final String NOPenetrateServiceFlag = "NOPenetrateServiceID";
	
	/**
	 * Because of the leading and trailing commas, a contains check on "," + id + "," matches only
	 * whole entries. For example ",StandardService," does not match a call for "Service".
	 */
	public static final String DefaultNOPenetrateServiceID=",ConsumerStandardService,StandardService,";
	
	public static final String  destservicecode = "destservicecode";
	/**
	 * 金开的渠道标记为CBOD
	 */
	public static final String CBOD = "CBOD";
	
	public static final String isInterceptPre4Char = "isInterceptPre4Char";
}
