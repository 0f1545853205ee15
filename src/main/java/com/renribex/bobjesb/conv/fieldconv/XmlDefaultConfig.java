/*
 * Holds the shared string constants for XML message conversion: fixed header and trailer text, key
 * names for heads, body and batch data, and templates with placeholders. XML_BEGIN declares GBK
 * encoding and opens the bob and pub elements that XML_END closes. XmlFieldConverter fills
 * BODYVALUE by replacing the literal tokens fieldName and fieldValue, so those tokens must stay in
 * the template exactly as written.
 */
package com.renribex.bobjesb.conv.fieldconv;

/**
 * 单笔、批量、明细优化项目XML报文参数统一配置类
 *	
 */
public class XmlDefaultConfig {
	
	/** 非批量	 */
	public static final String SINGLE = "single";
	
	/** 明细	 */
	public static final String DETAILS = "details";
	
	/** 批量笔数	 */
	public static final String BATCH_COUNT = "batch_count";
	
	/** 文件路径	 */
	public static final String FILE_PATH = "FILE_PATH";
	
	/** xml报文头	 */
	public static final String XML_BEGIN = "<?xml version=\"1.0\" encoding=\"GBK\"?><bob><pub>";
	
	/** xml报文尾	 */
	public static final String XML_END = "</pub></bob>";
	
	/** key value对	 */
	public static final String BODYVALUE="<key><name>fieldName</name><value>fieldValue</value></key>";

	/** 明细Value对	*/
	
	public static final String DETAILS_VALUE = "<mx><value>fieldValue</value></mx>";
	
	/** 交易服务	*/
	public static final String SERVICE_CODE = "SERVICE_CODE";

	/** 交易服务场景	*/
	public static final String SERVICE_SCENE = "SERVICE_SCENE";
	
	/** 多次响应服务数组	*/
	public static final String subServiceArr = "subServiceArr";
	
	/** ESB随机码	*/
	public static final String SUBFLAG = "SUBFLAG";
	
	/** 系统标识	*/
	public static final String SYSFLAG = "AS400";
	
	/** 系统头	*/
	public static final String SYS_HEAD = "SYS_HEAD";

	/** 请求响应方信息	*/
	public static final String APP_HEAD = "APP_HEAD";
	
	/** ESB请求响应方信息	*/
	public static final String LOCAL_HEAD = "LOCAL_HEAD";
	
	/** Body体	*/
	public static final String BODY = "BODY";
	
	/** 批量明细名称	*/
	public static final String DetailsName = "details_name";
	
	/**
	 * 以下是渠道端交易头中的字段
	 */
	
	/** 交易代码	*/
	public static final String TRAN_ID = "TRAN_ID";
	
	/** 渠道流水号	*/
	public static final String CONSUMER_SEQ_NO = "CONSUMER_SEQ_NO";
	
	/** 交易日期	*/
	public static final String TRAN_DATE = "TRAN_DATE";

	/**营业网点号 */
	public static final String BRANCH_ID = "BRANCH_ID";

	/**批量数据 */
	public static final String BATCH = "BATCH";
	/**明细 */
	public static final String DETAILSNAME = "DETAILS";
	/**
	 * The value equals the constant's own name, like TRAN_ID and the other channel header keys
	 * above.
	 */
	public static final String TRAN_FLAG = "TRAN_FLAG";
}
