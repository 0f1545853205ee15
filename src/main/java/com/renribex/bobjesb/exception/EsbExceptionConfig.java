/*
 * Defines the string codes used to label ESB errors (subsystem codes, module codes, and error
 * codes grouped by module into ranges such as E3xx or ECxx), and builds error reply messages from
 * a request's CompositeData. Both builders put a single RET entry holding the code and message
 * into SYS_HEAD, set RET_STATUS, and may raise MESSAGE_TYPE by 10. getEsbExceptionRetData reuses
 * the request's own header structs. getMBSDExceptionRetData instead copies a fixed set of SYS_HEAD
 * fields into new structs and fills in a transaction date and timestamp when the request lacks
 * them.
 */
package com.renribex.bobjesb.exception;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds only static constants and static builders, so instances keep no state.
 */
public class EsbExceptionConfig {
	/*************系统枚举类**************************************/
	/*** 消费方系统 ******/
	public static final String SUBSYS_CONSUMER = "01";
    /*** 提供方系统 ******/
    public static final String SUBSYS_PROVIDER = "02";
    /*** ESB控制台 */
    public static final String SUBSYS_CONSOLE = "03";
    /*** ESB ROUTER */
    public static final String SUBSYS_ROUTER = "04";
    /*** ESB QC服务软件 ******/
    public static final String SUBSYS_QC = "05";
    /*** 未知软件 ******/
    public static final String SUBSYS_UNKOWN = "99";
    /*************模块枚举类**************************************/
    /** 通用模块 */
    public static final String MODULE_COMMON = "10"; 
    /** 通道处理 */
    public static final String MODULE_CONNECTOR = "20"; 
    /** 解包处理 */
    public static final String MODULE_CONVERT = "30";
    /**  业务识别 */
    public static final String MODULE_IDENTIFY = "40";
    /**  字段映射 */
    public static final String MODULE_MAPPING = "50";
    /**  业务处理 */
    public static final String MODULE_SERVICE = "60";
    /**  适配器调用 */
    public static final String MODULE_ADAPTER = "70";
    /** 消息分发 */
    public static final String MODULE_DISPATCH = "80";
    /** 日志模块 */
    public static final String MODULE_LOG = "90";
    /** 性能监控模块 */
    public static final String MODULE_MONITOR = "A0";
    /** 路由模块 */
    public static final String MODULE_ROUTER = "B0";
    /** 安全模块 */
    public static final String MODULE_SECURITY = "C0";
    /** 未识别模块 */
    public static final String MODULE_UNKOWN = "99";
    /*
     * 错误代码定义
     * 错误代码组成：一位固定位的错误级别+3位序号组成
     */
    /**无效请求数据*/
    public static final String ERRCODE_INVALID_REQ_DATA = "E001";
    /**空响应数据*/
    public static final String ERRCODE_NULL_RES_DATA = "E002";
    /**消息分发失败*/
    public static final String ERRCODE_DISPATCH_EXCEPTION = "E003";
    /**权限检查失败*/
    public static final String ERRCODE_TOKEN_FAILED = "E004";
    /**服务异常*/
    public static final String ERRCODE_SERVER_FAILED = "E005";
    /**业务处理异常*/
    public static final String ERRCODE_SERVICE_EXCEPTION = "E006";
    /**无效响应数据*/
    public static final String ERRCODE_INVALID_RES_DATA = "E007";
    /** 数据大小超出限制 */
    public static final String ERRCODE_DATA_EXCEEDED = "E008";
    /**文件不存在*/
    public static final String ERRCODE_FILE_NOT_FOUND = "E021";
    /**文件读取错误*/
    public static final String ERRCODE_FILE_READ_ERROR = "E022";
    /**文件写入错误*/
    public static final String ERRCODE_FILE_WRITE_ERROR = "E023"; 
    /*
     * 通道处理模块错误编码：2段
     * 错误：E2xx
     */
    /**适配器配置过程异常*/
    public static final String ERRCODE_CONNECTOR_CONFIG_FAILED = "E201";
    /**传入数据对象为null*/
    public static final String ERRCODE_CONNECTOR_DATA_NULL = "E202";
    /**连接器执行异常*/
    public static final String ERRCODE_CONNECTOR_EXCEPTION = "E203";
    /*
     * 解包操作处理模块错误编码：3段
     * 错误：E3xx
     */
    /**解包过程中报文格式配置异常*/
    public static final String ERRCODE_PACK_ERROR = "E301";	
    /**解包过程中无法完成初始化*/
    public static final String ERRCODE_PACK_CONFIG_ERROR = "E302";
    /**解包过程中配置文件没有配置*/
    public static final String ERRCODE_PACK_CONFIG_NULL = "E303";
    /**解包过程中异常*/
    public static final String ERRCODE_UNPACK_ERROR = "E311";
    /**解包过程中无法完成初始化*/
    public static final String ERRCODE_UNPACK_CONFIG_ERROR = "E312";
    /**解包图形格式异常*/
    public static final String ERRCODE_UNPACK_ERRFORMAT = "E313";
    /**解包过程中编码类型错误*/
    public static final String ERRCODE_UNPACK_ERRUNCODING = "E314";
    /**解包过程中路由配置文件有问题*/
    public static final String ERRCODE_UNPACK_NULL = "E315";
    /*
     * 子报文配置模块错误编码：3段
     * 错误：E3xx
     */
    /**子报文配置过程中出现异常*/
    public static final String ERRCODE_PACK_DETAILS_ERROR="E321";
    
    /**
     * Starts the E33x range of unpacking sub-configuration codes, which the next four constants
     * continue.
     */
    public static final String ERRCODE_UNPACK_DETAILS_ERROR="E331";
    /**解包子配置为0, 完全按json解析*/
    public static final String ERRCODE_UNPACK_DETAILS_ZERO="E332";
    /**解包子配置为null*/
    public static final String ERRCODE_UNPACK_DETAILS_NULL="E333";
    /**解包子配置的数据格式不对，不是JSON格式*/
    public static final String ERRCODE_UNPACK_DETAILS_ERRFORMAT="E334";
    /**解包子配置编码类型错误*/
    public static final String ERRCODE_UNPACK_DETAILS_ERRUNCODING="E335";
    /*
     * 业务识别处理模块错误编码：4段
     * 错误：E4xx
     */
    /**业务识别错误*/
    public static final String ERRCODE_IDENTIFY_FAILED = "E401";
    /**业务识别初始化失败*/
    public static final String ERRCODE_IDENTIFY_CONFIG_FAILED = "E402"; 
    /*
     * 字段映射处理模块错误编码：5段
     * 错误：E5xx
     */
    /**映射合成输入数据出错*/
    public static final String ERRCODE_MAPPING_REQ_FAILED = "E501";
    /**映射合成输出数据出错*/
    public static final String ERRCODE_MAPPING_RES_FAILED = "E502";    
    /*
     * 业务服务执行模块错误编码：6段
     * 错误：E6xx
     */
    /**业务服务处理错误*/
    public static final String ERRCODE_SERVICE_ERROR = "E601";
    /**业务服务配置异常*/
    public static final String ERRCODE_SERVICE_CONFIG_ERROR = "E602";
    /**业务服务执行异常*/
    public static final String ERRCODE_BUSINESS_SERVICE_ERROR = "E621";
    /*
     * 后台适配器错误编码： 7段
     * 错误：E7xx
     */
    /**无法找到服务提供方服务地址*/
    public static final String ERRCODE_ADAPTER_UNKOWN_HOST = "E701";
    /**Socket地址配置定义错误*/
    public static final String ERRCODE_ADAPTER_CONFIG_ERROR = "E702";
    /**Socket通讯出错*/
    public static final String ERRCODE_ADAPTER_COMM_ERROR = "E703";	
    /**数据流读写错误*/
    public static final String ERRCODE_ADAPTER_IO_ERROR = "E704";
    /**相应报文编码格式错误*/
    public static final String ERRCODE_ADAPTER_ENCODING_ERROR = "E705";
    /**相应报文格式错误*/
    public static final String ERRCODE_ADAPTER_FORMAT_ERROR = "E706";
    /**相应报文长度不一致*/
    public static final String ERRCODE_ADAPTER_LENGTH_ERROR = "E707";
    /*
     * 消息分发模块错误编码：8段
     * 错误：E8xx
     */
    /**消息分发错误*/
    public static final String ERRCODE_DISPATCH_ERR = "E801";
    
    /*
     * 数据访问模块错误编码：9段
     * 错误：E9xx
     */
    /**路由云组件计算失败*/
    public static final String ERRCODE_JOURNAL_ERR = "E901";
    
    /**
     * Falls in the E9xx range of the block above, numbered apart from E901.
     */
    public static final String ERRCODE_JOURNAL_MCOMPONENT_ERR = "E910";
    
    public static final String ERRCODE_JOURNAL_MCOMPONENT_BRANCH_NOT_FOUND = "E911";
    
    /*
     * 安全模块错误代码：EC
     * 错误：ECxx
     */
    /** 安全操作错误*/
    public static final String ERRCODE_SECURITY_ERROR = "EC01";
    /** 安全模块配置问题*/
    public static final String ERRCODE_SECURITY_CONFIG = "EC02";
    /** 安全组件的初始化发生异常*/
    public static final String ERRCODE_SECURITY_INIT = "EC03";
    /** 安全组件缺乏3rd库(如BouncyCastle)等解析，其它资源无法释放*/
    public static final String ERRCODE_SECURITY_RELEASE_RESOURCE = "EC04";
    /** Security表达式转换失败(如字符串、整型、浮点数转换)*/
    public static final String ERRCODE_SECURITY_Expression="EC05";
    /** Sha1加密算法失败*/
    public static final String ERRCODE_SECURITY_SHA1Digest="EC10";
    /** W3CC14N算法失败*/
    public static final String ERRCODE_SECURITY_W3CC14N="EC11";
    /** BASE64Encode加密算法失败*/
    public static final String ERRCODE_SECURITY_BASE64ENCODE="EC12";
    /** BASE64Decode加密算法失败*/
    public static final String ERRCODE_SECURITY_BASE64DECODE="EC13";
    /** Schema算法失败*/
    public static final String ERRCODE_SECURITY_SchemaValidator="EC14";
    /*
     * 错误：E999
     */
    /**未明确错误*/
    public static final String ERRCODE_UNKOWN = "E999";
    
    
    /**
     * 为错误服务请求生成错误返回信息
     * @param code 错误编码
     * @param msg 错误信息
     * @param status 返回状态
     * @param data 输入的返回数据
     * @return 返回封装后的结果
     */
    public static CompositeData getEsbExceptionRetData(
				String code, 
				String msg, 
				String status, 
				CompositeData data){
		
    		// The reply starts empty and only SYS_HEAD and APP_HEAD are placed into it, so any
    		// body the request carried is not part of the result.
    		CompositeData retData = new CompositeData ();
		
		//添加报文头信息
		if(data.getStruct ("SYS_HEAD") == null)
			data.addStruct ("SYS_HEAD", new CompositeData ());
		if(data.getStruct ("APP_HEAD") == null)
			data.addStruct ("APP_HEAD",new CompositeData ());

		// Each header is looked up again after the steps above, so neither struct passed to
		// addStruct is null.
		retData.addStruct("SYS_HEAD", data.getStruct("SYS_HEAD"));
		retData.addStruct("APP_HEAD", data.getStruct("APP_HEAD"));
		
		//添加错误信息
		com.dc.eai.data.Array array = new com.dc.eai.data.Array();
		// RET is an array holding one entry with RET_CODE and RET_MSG, each wrapped as a string
		// field by DataTools.
		CompositeData ret = new CompositeData();
		array.addStruct(ret);		
		ret.addField("RET_CODE", DataTools.getStringField(code));
		ret.addField("RET_MSG",  DataTools.getStringField(msg));
		retData.getStruct("SYS_HEAD")
			.addArray("RET", array);
		
		//添加处理状态
		retData.getStruct("SYS_HEAD")
			.addField("RET_STATUS", DataTools.getStringField(status));
		//添加报文类型
		if(retData.getStruct("SYS_HEAD")
			.contains("MESSAGE_TYPE"))
		{
			// MESSAGE_TYPE is read as a decimal integer and replaced by that value plus 10. For
			// example, "0100" parses to 100 and becomes "110", so leading zeros are dropped. A
			// non-numeric value throws NumberFormatException out of this method.
			String messageType = retData.getStruct("SYS_HEAD")
								.getField("MESSAGE_TYPE").strValue();
			retData.getStruct("SYS_HEAD").getField("MESSAGE_TYPE").setValue(
					String.valueOf(Integer.parseInt(messageType) + 10));
		}
		
		// Code, message and status all end up in SYS_HEAD, while APP_HEAD is passed through as
		// found in the request.
		return retData;
    }/*
     * 获得MBSD异常的返回报文
     */
    public static CompositeData getMBSDExceptionRetData(
				String code, 
				String msg, 
				String status, 
				CompositeData data,
				String SERVICE_CODE){
		
    		// Unlike getEsbExceptionRetData, this reply is built from new header structs, and the
    		// request's SYS_HEAD serves only as a source of values.
    		CompositeData retData = new CompositeData ();
		
		//添加报文头信息
		if(!data.contains ("SYS_HEAD"))
			data.addStruct ("SYS_HEAD", new CompositeData ());
		CompositeData syshead=data.getStruct("SYS_HEAD");
		CompositeData apphead=data.getStruct("APP_HEAD");
		CompositeData tempsyshead=new CompositeData();
		CompositeData tempapphead=new CompositeData();
		//填充MESSAGE头
		Calendar c = Calendar.getInstance();

		// Each listed field is copied only when present, as a new string field built from its
		// strValue. Any SYS_HEAD field not named in these checks is left out of the reply.
		if(syshead.contains("BRANCH_ID"))
			tempsyshead.addField("BRANCH_ID", DataTools.getStringField(
					syshead.getField("BRANCH_ID").strValue()));
		if(syshead.contains("SOURCE_BRANCH_NO"))
			tempsyshead.addField("SOURCE_BRANCH_NO", DataTools.getStringField(
					syshead.getField("SOURCE_BRANCH_NO").strValue()));
		if(syshead.contains("DEST_BRANCH_NO"))
			tempsyshead.addField("DEST_BRANCH_NO", DataTools.getStringField(
					syshead.getField("DEST_BRANCH_NO").strValue()));
		if(syshead.contains("MESSAGE_CODE"))
			tempsyshead.addField("MESSAGE_CODE", DataTools.getStringField(
					syshead.getField("MESSAGE_CODE").strValue()));
		if(syshead.contains("SEQ_NO"))
			tempsyshead.addField("SEQ_NO", DataTools.getStringField(
					syshead.getField("SEQ_NO").strValue()));
		if(syshead.contains("SERVICE_CODE"))
			tempsyshead.addField("SERVICE_CODE", DataTools.getStringField(
					syshead.getField("SERVICE_CODE").strValue()));
		if(syshead.contains("FILE_PATH"))
			tempsyshead.addField("FILE_PATH", DataTools.getStringField(
					syshead.getField("FILE_PATH").strValue()));
		// TRAN_DATE is always present in the reply. It is copied when the request has it, and
		// otherwise set to the current date as yyyyMMdd in the default time zone.
		if(syshead.contains("TRAN_DATE"))
			tempsyshead.addField("TRAN_DATE", DataTools.getStringField(
					syshead.getField("TRAN_DATE").strValue()));
		else{
			// A new SimpleDateFormat is created on each call, so concurrent calls share no
			// formatter.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
			String trandate = sdf.format(c.getTime());
			tempsyshead.addField("TRAN_DATE", DataTools.getStringField(
					trandate));
		}
		// TRAN_TIMESTAMP follows the same rule as TRAN_DATE, using the same instant, formatted
		// down to seconds.
		if(syshead.contains("TRAN_TIMESTAMP"))
			tempsyshead.addField("TRAN_TIMESTAMP", DataTools.getStringField(
					syshead.getField("TRAN_TIMESTAMP").strValue()));
		else{
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
			String tranTimestamp = sdf.format(c.getTime());
			tempsyshead.addField("TRAN_TIMESTAMP", DataTools.getStringField(
					tranTimestamp));
		}
		//添加错误信息
		Array array = new Array();
		CompositeData ret = new CompositeData();
		array.addStruct(ret);		
		ret.addField("RET_CODE", DataTools.getStringField(code));
		ret.addField("RET_MSG",  DataTools.getStringField(msg));
		tempsyshead.addArray("RET", array);
		
		//添加处理状态
		tempsyshead.addField("RET_STATUS", DataTools.getStringField(status));
		//添加报文类型
		if(syshead.contains("MESSAGE_TYPE"))
		{
			if(!syshead.contains("RET_STATUS"))
				tempsyshead.addField("MESSAGE_TYPE", DataTools.getStringField(
						syshead.getField("MESSAGE_TYPE").strValue()));
			else{
				String messageType = syshead.getField("MESSAGE_TYPE").strValue();
				tempsyshead.addField("MESSAGE_TYPE", DataTools.getStringField(
						String.valueOf(Integer.parseInt(messageType) + 10)));
			}
		}
		// The reply's APP_HEAD is always empty, whatever the request carried.
		retData.addStruct("SYS_HEAD",tempsyshead);
		retData.addStruct("APP_HEAD",new CompositeData());
		
		return retData;
    }
}
