/*
 * Runs one channel request end to end: raw bytes, or an already parsed CompositeData, are
 * identified to a service, mapped, executed by a service executor, mapped back and, for byte
 * input, packed into the reply. setConfig only stores component names. The first dispatch call
 * resolves the identifier, converter, mapping handler, service executor and session manager from
 * the component manager, so setConfig must run before any dispatch. doDispatch and dispatch share
 * one outline: a journal flow number, per-call session values, a single catch that turns any
 * failure into an error reply, and a finally block that stamps timestamps, writes the journal and
 * removes the session. Private helpers wrap each stage and turn component failures into
 * ExEsbException codes, while the detail helpers unpack and repack a nested list of records under
 * a configurable field name and reconcile its batch_count.
 */
package com.renribex.bobjesb.dispatch.impl;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.connector.impl.MBSDConnector;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.exception.EsbExceptionConfig;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.journallog.JournalLogger;
import com.renribex.bobjesb.journallog.SequenceGenerator;
import com.renribex.bobjesb.mapping.impl.BOBExtendsMappingHandler;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.config.ConfigContainer;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.convert.config.ConvertionConfig;
import com.renribex.integrator.channel.platform.convert.others.MessageConvertContainerFactory;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;
import com.renribex.integrator.channel.platform.exception.app.ConfigContainerException;
import com.renribex.integrator.channel.platform.exception.app.TranConnoisseurException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;
import com.renribex.integrator.channel.platform.service.ServiceExecutor;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * <p>Title: ESB</p>
 *
 * <p>Description: FrontEND调度器组件</p>
 */

public class FrontStandardDispatchImpl implements ApplicationDispatch, IChannelSupport {
   //日志对象
    private static Log log = LogFactory.getLog(FrontStandardDispatchImpl.class);
    //前置配置对象
    private DispatchConfig config;
    //识别器标识名称
    private String connoisseurName;
    //识别器引用
    private TranConnoisseur connoisseur;
    //转换器标识名称
    private String converterName;
    //转换器引用
    private MessageConverter converter;
    //映射器标识名称
    private String mappingHandlerName;
    //映射器引用
    private MappingHandler mappingHandler;
    //服务执行器名称
    private String serviceExecutorName;
    //服务执行器引用
    private ServiceExecutor serviceExecutor;
  //会话管理器
  private SessionManager sessionManager=null;
  //会话管理器名称
  private String sessionManagerName = null;
    //组件加载标识
    private volatile Boolean componentsIsLoad = false;

    /**
     * 设置标准调度器中各个组件配置
     *
     * @param config DispatchConfig
     */
    public void setConfig(DispatchConfig config) {
        // Only names are copied here. componentsLoader resolves the components on the first
        // dispatch and then sets its flag, so a later setConfig does not replace loaded
        // components. The one exception is the identifier, which doIdentify looks up again on
        // every call using config's current name.
        this.config = config;
        connoisseurName = this.config.getServiceIdentifyName();
        converterName = this.config.getConverterName();
        mappingHandlerName = this.config.getMappingHandlerName();
        serviceExecutorName = this.config.getServiceExecutorName();
        sessionManagerName = this.config.getSessionManagerName();
    }

    /**
     * 调度器代码(里面包括接入数据的拆包与组包，映射，服务访问等执行)
     *
     * @param paramChannel 外系统可能传入的渠道标识
     * @param obj Object 接入数据需为byte[]数组
     *  @param attributes HashMap<String,String> 从前置获取到的属性列表
     * @return byte[] 返回数据为经直接组包后的byte[]数组
     */
    public byte[] doDispatch(String paramChannel, Object obj,HashMap<String,String> attributes) {
    	
        if (log.isInfoEnabled()) {
            log.info("[应用调度组件][FrontStandardDispatch][doDispatch]开始执行..");
        }
        // Makes sure the current thread holds a Properties object in JMSThreadLocal. An existing
        // one is reused and set back unchanged.
        Properties prop = JMSThreadLocal.get();
        if(null == prop){
            prop = new Properties();
        }
        JMSThreadLocal.set(prop);
        boolean newflowno = false;
        // A flow number already present in the thread's journal properties is reused. Only when
        // none exists is a new one generated and stamped with the start time, the instance id from
        // ESBConfig and the thread name.
        String esbFlowNum = JournalLogger.getProperties().getProperty("ESBFlowNo");
        if(esbFlowNum == null){
            newflowno = true;
            esbFlowNum = SequenceGenerator.getInstance().generate();
            JournalLogger.addJournalProp("ESBFlowNo", esbFlowNum);
            JournalLogger.addJournalProp("JTimeStamp1",(String.valueOf(System.currentTimeMillis())));
            JournalLogger.addJournalProp("LocationId",ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid"));
            JournalLogger.addJournalProp("ThreadNo",Thread.currentThread().getName());
        }
        // Components are loaded before the try block, so a failure here is neither turned into an
        // error reply nor followed by the journal and session cleanup in finally.
        componentsLoader();
         byte[] reqByte = null;
        CompositeData reqData = null;
        CompositeData repDataBeforeMapping = null;
        // Starts as an empty object rather than null, so the journal call in finally always gets a
        // value even when packing is never reached.
        CompositeData resDataBeforePack = new CompositeData();
        CompositeData resData = null;
        byte [] resByte = null;
        Identify identify = null;
        Identify preIdentify = null;
        String isFirstPackage = null;
        //外系统可能传入的渠道标识
        String channel = paramChannel;
        String packagetype = null;
        ServiceResult result = null;
        String destination = null;
        String  destservicecode = null;
        boolean identifyNULLFlag = false;
        // attributes must not be null; the two-argument overload passes an empty map. A missing or
        // blank Encoding falls back to GBK, which is then used for the journal byte logging.
        String isMBSDMapping = attributes.get("isMBSDMapping");
        String encoding =  attributes.get("Encoding");
        if(encoding == null || encoding.trim().equals("")){
        	encoding = "GBK";
        }
        try {
            // Checks run in this order: channel present, data present, data is a byte array. Each
            // one fails before anything is recorded in the journal or the session.
            if (channel == null) {
                throw new ExEsbException("80", "E201", "[应用调度组件]渠道系统标识为空", null);
            }
            if (obj == null) {
                throw new ExEsbException("80", "E001", "[应用调度组件]请求数据为空", null);
            }
            if (!(obj instanceof byte[])) {
                throw new ExEsbException("80", "E001", "[应用调度组件]请求数据类型不为:[byte[]]", null);
            }
           
            reqByte = (byte[]) obj;
            //报文请求数据记录到日志中
            JournalLogger.addRqData(reqByte,encoding);
            //将属性填充到会话中
            sessionManager.putSessionValue("connectorAttr",attributes);
            //将请求报文填充到会话中
            sessionManager.putSessionValue("reqByte",reqByte);
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]请求报文为:[" + new String(reqByte) + "]");
            }
            isFirstPackage = attributes.get("isFirstPackage");
            packagetype = attributes.get("packagetype");
            if(log.isInfoEnabled()){
                log.info("[应用调度组件]获取到的渠道名为["+channel+"],获取到拆组包标识为["+packagetype+"],ESB交易流水号为:[" + esbFlowNum + "]");
            }
            // A missing or blank isFirstPackage counts as "Y". In that mode the bytes are unpacked
            // first, using packagetype as the transaction ID, and identification then works on the
            // unpacked data. Any other value identifies from the raw bytes and unpacks afterwards
            // with the identified format.
            if (isFirstPackage == null || isFirstPackage.trim().equals("")) {
                isFirstPackage = "Y";
            }
            if (isFirstPackage.equalsIgnoreCase("Y")) {
                // preIdentify carries only the channel, packagetype as the transaction ID, and an
                // empty service ID. It drives the unpack here and, in this mode, the final pack,
                // so the reply uses the same format as the request.
                preIdentify = IdentifyFactory.getInstance();
                preIdentify.setChannel(channel);
                preIdentify.setTranID(packagetype);
                preIdentify.setServiceID("");
                // A packagetype of "none", in any case, is rejected before unpacking is attempted.
                if(packagetype.equalsIgnoreCase("none")){
                    throw new ExEsbException("80","E201","[应用调度组件]系统暂不支持package为:[none]的配置",null);
                }
                reqData = doUnpack(preIdentify, reqByte);
                // A non-blank SYS_HEAD CONSUMER_SVR_ID replaces the channel for identification,
                // mapping, journal and the error reply. The original paramChannel is kept for the
                // channel-list test in the catch block.
                Field consumerSVRIDField = reqData.getStruct("SYS_HEAD").
                                             getField("CONSUMER_SVR_ID");
                if (consumerSVRIDField != null &&
                    !consumerSVRIDField.strValue().trim().equals("")) {
                    channel = consumerSVRIDField.strValue();
                }
                identify = doIdentify(channel, reqData);
                // A null result means the identifier found no service. The request then goes
                // through unchanged to the service named by the destination attribute, and
                // identifyNULLFlag stays true for the rest of the call.
                if (identify == null) {
                    identifyNULLFlag = true;
                }
                if (identifyNULLFlag) {
                    destination =
                        attributes.get("destination");
                    if (destination == null ||
                        destination.equals("")) {
                        if (log.isErrorEnabled()) {
                            log.error(
                                "[应用调度组件]接入适配器配置信息错误, 服务识别结果为空且[destination]配置为空!");
                        }
                        // The channel is journaled with empty identification fields before the
                        // configuration error is thrown.
                        JournalLogger.addIdtyInfo(channel,null,null,null);
                        throw new ExEsbException("80", "E402",
                                                 "[应用调度组件]接入适配器配置信息错误, 服务识别结果为空且[destination]配置为空!",
                                                 null);
                    }
                    identify = IdentifyFactory.getInstance();
                    identify.setServiceID(destination);
                    identify.setChannel(channel);
                    String tmppackagetype = packagetype;
                    if (log.isDebugEnabled()) {
                        log.debug("[应用调度组件]开始执行穿透处理...");
                    }
                    // The test is a substring match, so any packagetype containing "CBOD" takes
                    // this path. There, destservicecode becomes the transaction ID and the fixed
                    // mapping ID "COMMCBODIN" is set, so the request is still mapped. Other
                    // passthrough requests have no mapping ID, and doMapping returns them
                    // unmapped.
                    if (packagetype.indexOf("CBOD") != -1) {
                        destservicecode =
                            attributes.get("destservicecode");
                        if (destservicecode == null || destservicecode.equals("")) {
                            if (log.isErrorEnabled()) {
                                log.error("[应用调度组件]接入适配器配置信息错误, 服务识别结果为空且CBOD类协议[destservicecode]配置为空!");
                            }
                            JournalLogger.addIdtyInfo(channel,null,null,null);
                            throw new ExEsbException("80", "E402",
                                                     "[应用调度组件]接入适配器配置信息错误, 服务识别结果为空且CBOD类协议[destservicecode]配置为空!",
                                                     null);
                        }
                        tmppackagetype = destservicecode;
                        identify.setMappingID("COMMCBODIN");
                    }
                    identify.setTranID(tmppackagetype);
                }
            } else {
                // Identification from the raw bytes. When the identifier finds nothing, the same
                // destination fallback is built, using packagetype as the transaction ID.
                identify = doIdentify(channel, reqByte);
                if (identify == null) {
                    identifyNULLFlag = true;
                    destination = attributes.get("destination");
                    if (destination == null ||destination.equals("")) {
                        if (log.isErrorEnabled()) {
                            log.error(
                                "[应用调度组件]接入适配器配置信息错误, 服务识别结果为空且[destination]配置为空!");
                        }
                        throw new ExEsbException("80", "E402",
                                                 "[应用调度组件]接入适配器配置信息错误, 服务识别结果为空且[destination]配置为空!",
                                                 null);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("[应用调度组件]开始执行穿透处理...");
                    }
                    identify = IdentifyFactory.getInstance();
                    identify.setChannel(channel);
                    identify.setServiceID(destination);
                    identify.setTranID(packagetype);
                }
                // From here on packagetype holds the identified transaction ID rather than the
                // attribute value. The 8583 checks and the error reply then follow the identified
                // format.
                packagetype = identify.getTranID();

                reqData = doUnpack(identify, reqByte);
            }
            //记录前置传入渠道号
            JournalLogger.addJournalProp("ChannelId",channel);
            // identify is non-null at this point in both paths, because every null case either
            // falls back to a built Identify or throws.
            JournalLogger.addIdtyInfo(channel,identify.getMappingID(),identify.getTranID(),identify.getServiceID());
            if (log.isInfoEnabled()) {
                log.info("[应用调度组件]请求数据为:[" + reqData + "]");
            }
            // Detail records are unpacked after identification, so their converter lookup can use
            // identify's channel and transaction ID.
            reqData = doDetailsUnpack(identify, reqData,attributes,identifyNULLFlag);
            JournalLogger.addRqUnpackData(reqData);
            // When isMBSDMapping is "Y" and no service was identified, the service ID is replaced
            // by the destination of the connector registered under the trimmed, upper-cased
            // channel. This happens only if that connector exists and its destination is
            // non-empty; otherwise the destination attribute stays in effect.
            if(isMBSDMapping != null && isMBSDMapping.equals("Y") && identifyNULLFlag){
                String tmpMBSDChannel = identify.getChannel().trim();
                MBSDConnector connector = MBSDConnector.getConnector(tmpMBSDChannel.toUpperCase());
                if(connector != null && !connector.getDestination().equals("")){
                    String tmpMBSDDestination = connector.getDestination();
                    identify.setServiceID(tmpMBSDDestination);
                    if(log.isWarnEnabled()){
                     log.warn("[应用调度组件] MBSD系统使用服务识别为空,设置渠道:["+tmpMBSDChannel+"]简单服务为:["+tmpMBSDDestination+"]");
                    }
                }
            }
            //将识别信息填充到会话中
            sessionManager.putSessionValue("identify",identify);
            //保留映射前请求数据引用,供8583报文处理渠道编号使用
            CompositeData tmpreqData = reqData;
            //请求数据映射
            reqData = doMapping(channel,identify, reqData,identifyNULLFlag,attributes);
            String mappingid = identify.getMappingID();
            //8583类报文且存在映射配置时，处理传递给ESB服务的渠道编号
            if(mappingid != null && !mappingid.trim().equals("") && packagetype != null && !packagetype.trim().equals("")
            	&& packagetype.indexOf("8583") != -1){
            		DataTools.dealinConsumerid(tmpreqData, reqData);
            	}
            // The reference is dropped once the consumer-id step is done; nothing later reads it.
            tmpreqData = null;
            //检测是否进行穿透服务处理
            DataTools.detectIsPenetrateService(identify,attributes);
            //请求数据映射后记录到日志中
            JournalLogger.doRecordReqData(reqData,identify);
            JournalLogger.addRqData(reqData);
            //执行简单服务
            result = doService(identify, reqData);
            if (null == result || null == result.getOutput()) {
                throw new ExEsbException("80", "E601", "[应用调度组件]简单服务执行结果为空",
                                         reqData);
            }
            //获取服务返回数据
            resData = result.getOutput();
            // The service output is checked against packagetype before it is logged or mapped
            // back.
            DataTools.checkNewStatus(resData , packagetype);
            if (log.isInfoEnabled()) {
                log.info("[应用调度组件]服务返回数据:[" + resData + "]");
            }
            JournalLogger.addRpData(resData);
            // Keeps the raw service output for the journal in finally, because the next step
            // replaces resData with the mapped result.
            repDataBeforeMapping = resData;
            //返回数据映射
            resData = doMapping(channel,identify, result.status(), result.getOutput(),identifyNULLFlag,attributes);
            JournalLogger.addRpMapAData(resData);
            //组包前对返回数据进行处理
            resData = doDetailsPack(identify,result.status(), resData,attributes,identifyNULLFlag);
            // FILE_ADAPTER is dropped from SYS_HEAD so it is not packed into the channel reply.
            if(resData.getStruct("SYS_HEAD").contains("FILE_ADAPTER")){
                resData.getStruct("SYS_HEAD").removeObject("FILE_ADAPTER");
            }
            //组包前对数据拷贝,拷贝内容用于记录流水
            CompositeDataHelper.deepCopy(resData,resDataBeforePack);
            // In first-package mode the reply is packed with preIdentify, the format used to
            // unpack the request. Otherwise the identified format is used.
            if(isFirstPackage.equalsIgnoreCase("Y")){
                resByte = doPack(preIdentify,result.status(), resData,attributes);
            }else{
                resByte = doPack(identify,result.status(),resData,attributes);  
            }
            //返回数据记录至日志中
            JournalLogger.addRpData(resByte,encoding);
        } catch (Exception e) {
            // Every Exception from the try block ends up here, including the ExEsbException codes
            // raised by the helper methods.
            if(log.isDebugEnabled()){
                log.debug("[应用调度组件]进入调度器统一异常处理");
            }
            // packagetype is recomputed for the error reply. preIdentify's transaction ID wins,
            // then identify's. If neither exists, the value read from the attributes is kept.
            if(preIdentify != null){
                packagetype = preIdentify.getTranID();
            }else if(identify != null){
                packagetype = identify.getTranID();
            }
            ExEsbException exception;
            // An existing ExEsbException keeps its code, and only a missing channel, service code
            // or subsystem ("01") is filled in. Any other exception is wrapped as E999 with
            // whatever reqData held at the time of failure: null, unpacked or mapped.
            if(e instanceof ExEsbException){
                exception = (ExEsbException)e;
                if(exception.getChannelName() == null){
                    exception.setChannelName(channel);
                }
                if(exception.getServiceCode() == null){
                    exception.setServiceCode(packagetype);
                }
                if(exception.getSubSystem() == null){
                    exception.setSubSystem("01");
                }
            }else{
              //generate ExEsbException instance
              exception = new ExEsbException(channel,
                                             packagetype,
                                             "01",
                                             "80",
                                             "E999",
                                             "Front 未定义异常",
                                              reqData,
                                              e
                                             );
          }
            JournalLogger.doErrorDataHeader(exception);
            if (log.isErrorEnabled()) {
                StringBuilder sb = new StringBuilder("\n");
                sb.append("######[FrontStandardDispatch]捕获运行时异常,开始打印异常信息...\n");
                sb.append("######[Front 错误编号]：" + exception.getEsbErrorNo() + "\n");
                sb.append("######[Front 错误代码]：" + exception.getErrorCode() + "\n");
                sb.append("######[Front 错误信息]：" + exception.getMessage() + "\n");
                sb.append("######[Front 异常堆栈]：");
                if(log.isErrorEnabled()){
                log.error(sb.toString(), exception);
                log.error("\n######[FrontStandardDispatch]打印异常信息结束");
                }
            }
            //异常记录
            JournalLogger.addExpData(exception,exception.getEsbErrorNo());
            try{
                if(log.isErrorEnabled()){
                 log.error("[应用调度组件]尝试组织异常返回报文...");
                }
                // This is a substring test on a comma-joined literal, so a channel matches if its
                // text appears anywhere in it. For example, "Branch" matches, and so does
                // "SmartTeller" coming from CONSUMER_SVR_ID even when paramChannel is not listed.
                // Matching channels get getMBSDExceptionRetData; all others get
                // getEsbExceptionRetData.
                if("MBSD,SmartBranch,Branch,DataExchange,SmartTeller,FrontTeller,SVR_BRANCH".
                                    contains(paramChannel)  || "MBSD,SmartBranch,Branch,DataExchange,SmartTeller,FrontTeller,SVR_BRANCH".contains(channel)){
                    resData = EsbExceptionConfig.
                              getMBSDExceptionRetData(exception.getErrorCode(),
                                                      exception.getMessage(),
                                                      "F",
                                                      reqData,"");
                  }else{
                      resData = EsbExceptionConfig.getEsbExceptionRetData(exception.getErrorCode(),
                                              exception.getMessage(),
                                              "F",
                                              reqData);
                  }
            }catch(Exception ex){
                if(log.isErrorEnabled()){
                  log.error("[应用调度组件]组织异常返回报文失败,返回默认异常报文");
                }
                // When building the configured error reply fails, a plain reply carrying only the
                // error code, message and "F" is used instead.
                resData = DataTools.getRetData(exception.getErrorCode(),
                                                                       exception.getMessage(),
                                                                       "F");
            }
            JournalLogger.addRpData(resData);
            repDataBeforeMapping = resData;
            // Error mapping runs only when identify has a mapping ID. If it fails, the failure is
            // logged and the unmapped error reply is kept, so the reply can still be packed.
            try {
                if (identify != null && identify.getMappingID() != null && !identify.getMappingID().equals("")) {
                    if (log.isErrorEnabled()) {
                        log.error("[应用调度组件]开始异常映射");
                    }
                    resData = doMapping(channel, identify,ServiceResultStatus.ERROR,resData, identifyNULLFlag,attributes);
                }
            } catch (Exception ex) {
                if (log.isErrorEnabled()) {
                    log.error("[应用调度组件]异常映射失败", ex);
                }
            }
            // For 8583 formats, PP039 takes the error code when it is absent, and single is set to
            // "0". doPack then recomputes single from batch_count whenever that field is present.
            if(packagetype != null && packagetype.indexOf("8583") != -1){
                if(resData.getField("PP039") == null){
                    resData.addField("PP039",DataTools.getStringField(exception.getErrorCode()));
                }
                 if(resData.getField("single") != null){
                	 resData.getField("single").setValue("0");
                }else{
                     resData.addField("single",DataTools.getStringField("0"));
                }
            }
            //重组结果
            result = new ServiceResult();
            result.setOutput(resData);
            result.setStatus(ServiceResultStatus.ERROR);
            //重设识别对象信息
            identify = IdentifyFactory.getInstance();
            identify.setChannel(channel);
            identify.setTranID(packagetype);
            CompositeDataHelper.deepCopy(resData,resDataBeforePack);
            try{
                resByte = doPack(identify,result.status(),resData,attributes);
            }catch(Exception ex){
        	if (log.isErrorEnabled()) {
                    log.error("[应用调度组件]异常组包失败");
                }
                // If even the error reply cannot be packed, this fixed literal is returned,
                // encoded with the platform default charset.
                String tmp = "0000000017BOBFrontFATALERROR";
                resByte = tmp.getBytes();
            }
            JournalLogger.addRpData(resByte,encoding);
		} finally {
            //服务执行完成后记录各阶段时间戳
            if(JournalLogger.getProperties().getProperty("JTimeStamp2") == null){
               JournalLogger.addJournalProp("JTimeStamp2",(String.valueOf(System.currentTimeMillis()))); 
            }
            if(JournalLogger.getProperties().getProperty("JTimeStamp3") == null){
               JournalLogger.addJournalProp("JTimeStamp3",(String.valueOf(System.currentTimeMillis())));
            }
            JournalLogger.addJournalProp("JTimeStamp4",(String.valueOf(System.currentTimeMillis())));
            //记录返回数据
            JournalLogger.doRecordResData(resDataBeforePack,repDataBeforeMapping);
            if(log.isInfoEnabled()){
                 log.info("[应用调度组件]记录应用流水日志..");
            }
            try{
                // A failed journal write is logged with the flow number and swallowed, so the
                // reply is still returned.
                JournalLogger.writeAndClearC();
            }catch(Exception e){
                if(log.isWarnEnabled()){
                    log.warn("[应用调度组件]记录流水号:["+esbFlowNum+"]流水失败",e);
                }
            }
            //移除会话
            sessionManager.removeSession();
		}
        if (log.isInfoEnabled()) {
            log.info("[应用调度组件][FrontStandardDispatch][doDispatch]执行完成..");
        }
        // On a normal return resByte has been set either by doPack, which never returns null, or
        // by the fallback literal.
        return resByte;
    }
/**
 * 以CompositeData数据结构直接进行识别、映射与服务调用
 * @param paramChannel String
 * @param obj Object
 * @return CompositeData
 */
public CompositeData dispatch(String paramChannel, Object obj) {
    // Variant for callers that already hold a CompositeData. It does no unpack, pack or detail
    // handling, and it requires identification: there is no destination passthrough, and a null
    // result fails with E402.
    if (log.isInfoEnabled()) {
        log.info("[应用调度组件][FrontStandardDispatch][doDispatch]开始执行..");
    }
    boolean newflowno = false;
    // Same flow-number handling as doDispatch, but this method does not set up a JMSThreadLocal
    // Properties.
    String esbFlowNum = JournalLogger.getProperties().getProperty("ESBFlowNo");
    if(esbFlowNum == null){
        newflowno = true;
        esbFlowNum = SequenceGenerator.getInstance().generate();
        JournalLogger.addJournalProp("ESBFlowNo", esbFlowNum);
        JournalLogger.addJournalProp("JTimeStamp1",(String.valueOf(System.currentTimeMillis())));
        JournalLogger.addJournalProp("LocationId",ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid"));
        JournalLogger.addJournalProp("ThreadNo",Thread.currentThread().getName());
    }
    // As in doDispatch, a loading failure here happens outside the try block and skips the finally
    // cleanup.
    componentsLoader();
    CompositeData reqData = null;
    CompositeData repDataBeforeMapping = null;
    CompositeData resData = null;
    Properties prop = null;
    Identify identify = null;
    //外系统可能传入的渠道标识
    String channel = paramChannel;
    ServiceResult result = null;
    String servicecode = null;
    try {
        if (channel == null) {
          throw new ExEsbException("80", "E201", "[应用调度组件]渠道系统标识为空", null);
        }
        if (obj == null) {
          throw new ExEsbException("80", "E001", "[应用调度组件]请求数据为空", null);
        }
        if (!(obj instanceof CompositeData)) {
          throw new ExEsbException("80","E001","[应用调度组件]请求数据类型不为:[CompositeData]",null);
        }
        reqData = (CompositeData)obj;
        JournalLogger.addRqUnpackData(reqData);
        // A non-blank CONSUMER_SVR_ID overrides the passed channel, exactly as on the byte path.
        Field consumerSVRIDField = reqData.getStruct("SYS_HEAD").getField("CONSUMER_SVR_ID");        
        if (consumerSVRIDField != null && !(consumerSVRIDField.strValue().trim().equals(""))) {
            channel = consumerSVRIDField.strValue();
        }
        if(log.isInfoEnabled()){
            log.info("[应用调度组件]获取到的渠道名为["+channel+"],ESB交易流水号为:[" + esbFlowNum + "]");
        }
        //记录前置传入渠道号
        JournalLogger.addJournalProp("ChannelId",channel);
        // servicecode is read only to fill the service code of an exception raised in the catch
        // block.
        if (reqData.getStruct("SYS_HEAD").contains("SERVICE_CODE")) {
            servicecode = reqData.getStruct("SYS_HEAD").getField("SERVICE_CODE").
                          strValue();
        } else if (prop != null) {
            servicecode = (String) prop.get("destination");
        }
        if (log.isInfoEnabled()) {
            log.info("[应用调度组件]请求数据为:[" + reqData + "]");
        }
        // Identification works on the CompositeData directly. Both identifier exceptions that
        // doIdentify turns into null end in E402 here.
        identify = doIdentify(channel, reqData);
        if (identify == null) {
            throw new ExEsbException("80", "E402",
                                     "[应用调度组件]接入适配器配置信息错误, 服务识别结果为空!", null);
        }
        
        JournalLogger.addIdtyInfo(channel,identify.getMappingID(),identify.getTranID(),identify.getServiceID());
        //将识别信息填充到会话中
        sessionManager.putSessionValue("identify",identify);
        //请求数据映射
        reqData = doMapping(channel,identify, reqData,false,new HashMap<String,String>());
         //检测是否进行穿透服务处理
        DataTools.detectIsPenetrateService(identify,new HashMap<String,String>());
        //请求数据映射后记录到日志中
        JournalLogger.doRecordReqData(reqData,identify);
        JournalLogger.addRqData(reqData);

        //执行简单服务
        result = doService(identify, reqData);
        // A missing result or output fails with E601, with the mapped request attached.
        if (null == result || null == result.getOutput()) {
            throw new ExEsbException("80", "E601", "[应用调度组件]简单服务执行结果为空",reqData);
        }
     //获取服务返回数据
        resData = result.getOutput();
        if (log.isInfoEnabled()) {
            log.info("[应用调度组件]服务返回数据:[" + resData + "]");
        }
        JournalLogger.addRpData(resData);
        repDataBeforeMapping = resData;
        //返回数据映射
        resData = doMapping(channel,identify, result.status(), result.getOutput(),false,new HashMap<String,String>());
        JournalLogger.addRpMapAData(resData);
        // FILE_MODE and FILE_ADAPTER are removed from SYS_HEAD of the data returned to the caller.
        if(resData.getStruct("SYS_HEAD").contains("FILE_MODE")){
            resData.getStruct("SYS_HEAD").removeObject("FILE_MODE");
        }
        if(resData.getStruct("SYS_HEAD").contains("FILE_ADAPTER")){
            resData.getStruct("SYS_HEAD").removeObject("FILE_ADAPTER");
        }
    } catch (Exception e) {
        if(log.isDebugEnabled()){
            log.debug("[应用调度组件]进入调度器统一异常处理");
        }
        ExEsbException exception;
        // Same wrapping as doDispatch, except that non-ESB exceptions become E801 and carry the
        // SERVICE_CODE found in the request.
        if(e instanceof ExEsbException){
            exception = (ExEsbException)e;
            if(exception.getChannelName() == null){
                exception.setChannelName(channel);
            }
            if(exception.getServiceCode() == null){
                exception.setServiceCode(servicecode);
            }
            if(exception.getSubSystem() == null){
                exception.setSubSystem("01");
            }
        }else{
          //generate ExEsbException instance
          exception = new ExEsbException(channel,
                                         servicecode,
                                         "01",
                                         "80",
                                         "E801",
                                         "调度器[FrontStandardDispatch]执行异常",
                                         reqData,
                                         e);
      }
       JournalLogger.doErrorDataHeader(exception);
        if (log.isErrorEnabled()) {
            StringBuilder sb = new StringBuilder("\n");
            sb.append("######[FrontStandardDispatch]捕获运行时异常,开始打印异常信息...\n");
            sb.append("######[Front 错误编号]：" + exception.getEsbErrorNo() + "\n");
            sb.append("######[Front 错误代码]：" + exception.getErrorCode() + "\n");
            sb.append("######[Front 错误信息]：" + exception.getMessage() + "\n");
            sb.append("######[Front 异常堆栈]：");
            if(log.isErrorEnabled()){
            log.error(sb.toString(), exception);
            log.error("######[FrontStandardDispatch]打印异常信息结束");
            }
        }
        JournalLogger.addExpData(exception,exception.getEsbErrorNo());
        try{
            if(log.isErrorEnabled()){
             log.error("[应用调度组件]尝试组织异常返回报文...");
            }
            // Same substring channel-list test as doDispatch, choosing between the two error reply
            // builders.
            if("MBSD,SmartBranch,Branch,DataExchange,SmartTeller,FrontTeller,SVR_BRANCH".
                                contains(paramChannel)  || "MBSD,SmartBranch,Branch,DataExchange,SmartTeller,FrontTeller,SVR_BRANCH".contains(channel)){
                resData = EsbExceptionConfig.
                          getMBSDExceptionRetData(exception.getErrorCode(),
                                                  exception.getMessage(),
                                                  "F",
                                                  reqData,"");
              }else{
                  resData = EsbExceptionConfig.getEsbExceptionRetData(exception.getErrorCode(),
                                          exception.getMessage(),
                                          "F",
                                          reqData);
              }
        }catch(Exception ex){
            if(log.isErrorEnabled()){
              log.error("[应用调度组件]组织异常返回报文失败,返回默认异常报文");
            }
            resData = DataTools.getRetData(exception.getErrorCode(),
                                                                   exception.getMessage(),
                                                                   "F");
        }
        JournalLogger.addRpData(resData);
        repDataBeforeMapping = resData;
        // Error mapping is attempted only when a mapping ID exists. A failure keeps the unmapped
        // error reply.
        try {
            if (identify != null &&
                identify.getMappingID() != null &&
                !identify.getMappingID().equals("")) {
                if (log.isErrorEnabled()) {
                    log.error("[应用调度组件]开始异常映射");
                }
                resData = doMapping(channel,identify,
                                    ServiceResultStatus.ERROR,
                                    resData,false,new HashMap<String,String>());
            }
        } catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error("[应用调度组件]异常映射失败", ex);
            }
        }
    } finally {
        if(JournalLogger.getProperties().getProperty("JTimeStamp2") == null){
           JournalLogger.addJournalProp("JTimeStamp2",(String.valueOf(System.currentTimeMillis()))); 
        }
        if(JournalLogger.getProperties().getProperty("JTimeStamp3") == null){
           JournalLogger.addJournalProp("JTimeStamp3",(String.valueOf(System.currentTimeMillis())));
        }
        JournalLogger.addJournalProp("JTimeStamp4",(String.valueOf(System.currentTimeMillis())));
        //记录返回数据
        JournalLogger.doRecordResData(resData,repDataBeforeMapping);
        if(log.isInfoEnabled()){
             log.info("[应用调度组件]记录应用流水日志..");
        }
        try{
            JournalLogger.writeAndClearC();
        }catch(Exception e){
            if(log.isWarnEnabled()){
                log.warn("[应用调度组件]记录流水号:["+esbFlowNum+"]流水失败",e);
            }

        }
        //移除会话
        sessionManager.removeSession();
    }
    if (log.isInfoEnabled()) {
        log.info("[应用调度组件][FrontStandardDispatch][doDispatch]执行完成..");
    }
    // On failure this is the error reply built in the catch block, so normal returns always carry
    // a CompositeData reply.
    return resData;
}
 
    /**
     * 重载doDispatch方法
     *
     * @param channel String
     * @param obj Object
     * @return byte[]
     */
    public byte[] doDispatch(String channel, Object obj) {
        // Passes an empty attribute map, so every attribute-driven option in doDispatch falls back
        // to its default, such as isFirstPackage "Y" and GBK encoding.
        return doDispatch(channel,obj,new HashMap<String,String>());
    }

    /**
     * 完成报文识别操作,初始化识别器并进行识别
     *
     * @param channel String
     * @param data Object
     * @return Identify
     */
    private Identify doIdentify(String channel, Object data) {
        if (log.isDebugEnabled()) {
            log.debug(
                "[应用调度组件]服务识别开始,进入服务识别前接入的数据为：[" +
                data +
                "]");
        }
        Identify identify = null;
        // The identifier is fetched again on every call by config's current name, overwriting the
        // one componentsLoader stored.
        connoisseur = (TranConnoisseur) ComponentManagerGetter.getManager().
                      getComponent(config.getServiceIdentifyName()); //转化获取对象
        try {
            // Only CompositeData and byte[] are identified; any other type leaves the result null.
            if (data instanceof CompositeData) {
                //调用识别器识别得到识别结果文件
                identify = connoisseur.identify(channel, (CompositeData) data);
            } else if (data instanceof byte[]) {
                identify = connoisseur.identify(channel, (byte[]) data);
            }
        }//识别异常
        catch (TranConnoisseurException e) {
            // A TranConnoisseurException, like the missing-configuration case below, is treated as
            // "no service found". Callers receive null: doDispatch switches to passthrough and
            // dispatch fails with E402.
            identify = null;
        } //配置不存在
        catch (ConfigContainerException e) {
            identify = null;
        } catch (Exception e) {
            // Any other failure becomes E401, with the data attached only when it is a
            // CompositeData.
            throw new ExEsbException("80", "E401",
                                     "[应用调度组件]服务识别发生异常",
                                     data instanceof CompositeData ? (CompositeData) data : null, e);
        }
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]服务识别执行结束...");
        }
        return identify;
    }

    /**
     *
     * @param channel String
     * @param identify Identify
     * @param data CompositeData
     * @param identifyNULLFlag boolean
     * @param attributes HashMap
     * @return CompositeData
     */
    private CompositeData doMapping(String channel,
                                    Identify identify,
                                    CompositeData data,
                                    boolean identifyNULLFlag,HashMap<String,String> attributes) {
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]映射前数据为：[" + data + "]");
        }
        CompositeData mdata = null;
        boolean mappingidNULLFlag = false;
        //获取映射标识
        String mappingid = identify.getMappingID();
        // A null or blank mapping ID counts as having no mapping.
        if (mappingid == null || mappingid.trim().equals("")) {
            mappingidNULLFlag = true;
        }
        String isMBSDMapping = attributes.get("isMBSDMapping");
        String noMBSDMappingChannelList = attributes.get("noMBSDMappingChannelList");
        if(noMBSDMappingChannelList == null){
            noMBSDMappingChannelList = "";
        }
        
        // The channel is excluded only when ",channel," occurs in noMBSDMappingChannelList, so the
        // list needs leading and trailing commas. For example, ",A,B," excludes channel A, but
        // "A,B" does not. Otherwise this branch runs when isMBSDMapping is "Y" and either no
        // service was identified or no mapping ID exists.
        if ((noMBSDMappingChannelList.indexOf("," + channel + ",") == -1) && isMBSDMapping != null && isMBSDMapping.equals("Y") && (identifyNULLFlag || mappingidNULLFlag)) {
            // The mapping ID is derived from the channel; for example, channel "XYZ" maps with
            // "XYZtoESB".
            String newMappingId = channel + "toESB";
            mdata = new CompositeData();
            // The body comes from a deep copy of the input, and only SYS_HEAD and APP_HEAD are
            // taken from the mapping result. The mapping handler still receives the original data.
            CompositeDataHelper.deepCopy(data, mdata);
            CompositeData tmpMdata = mappingHandler.requestMapping(newMappingId,
                    data,
                    channel);
            mdata.removeObject("SYS_HEAD");
            mdata.removeObject("APP_HEAD");
            mdata.addStruct("SYS_HEAD", tmpMdata.getStruct("SYS_HEAD"));
            mdata.addStruct("APP_HEAD", tmpMdata.getStruct("APP_HEAD"));
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]映射后数据为：[" + mdata + "]");
            }
            return mdata;
        } else if (mappingidNULLFlag) {
            if (log.isWarnEnabled()) {
                log.warn(new StringBuffer().append("[应用调度组件]当前处理交易[").
                         append(identify.getTranID()).
                         append("]无数据映射配置，该处理不执行..."));
            }
            //映射为空时设置ISPENETRATE为1，表示执行了穿透服务
            JournalLogger.addJournalProp("ISPENETRATE","1");
            return data;
        } else {
            //判断是否在现有映射约定的前提下采用扩展映射
            mdata = BOBExtendsMappingHandler.requestMapping(identify,data,mappingHandler);
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]映射后数据为：[" + mdata + "]");
            }
        }
        return mdata;
    }

    /**
     * 返回数据映射
     *
     * @param channel String
     * @param identify Identify
     * @param status ServiceResultStatus
     * @param data CompositeData
     * @param identifyNULLFlag boolean
     * @param attributes HashMap
     * @return CompositeData
     */
    private CompositeData doMapping(String channel,
                                    Identify identify,
                                    ServiceResultStatus status,
                                    CompositeData data,
                                    boolean identifyNULLFlag,HashMap<String,String> attributes
                                ) {
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]返回数据映射前值为：[" + data + "]");
        }
        CompositeData mdata = null;
        //获取映射标识
        String mappingid = identify.getMappingID();
        boolean mappingidNULLFlag = false;
        if (null == mappingid || mappingid.trim().equals("")) {
            mappingidNULLFlag = true;
        }
        String isMBSDMapping = attributes.get("isMBSDMapping");
        String noMBSDMappingChannelList = attributes.get("noMBSDMappingChannelList");
        if(noMBSDMappingChannelList == null){
            noMBSDMappingChannelList = "";
        }
        // Same exclusion test and conditions as request mapping, so a request mapped through
        // channel plus "toESB" is also mapped back through it.
        if ((noMBSDMappingChannelList.indexOf("," + channel + ",") == -1) && isMBSDMapping != null && isMBSDMapping.equals("Y") && (identifyNULLFlag || mappingidNULLFlag)) {
            String mappingId = channel + "toESB";
            mdata = new CompositeData();
            CompositeDataHelper.deepCopy(data, mdata);
            // The response mapping result again supplies only SYS_HEAD and APP_HEAD, placed over a
            // deep copy of the service output.
            CompositeData tmpdata = mappingHandler.responseMapping(mappingId,
                    data,
                    channel);
            mdata.removeObject("SYS_HEAD");
            mdata.removeObject("APP_HEAD");
            mdata.addStruct("SYS_HEAD", tmpdata.getStruct("SYS_HEAD"));
            mdata.addStruct("APP_HEAD", tmpdata.getStruct("APP_HEAD"));
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]返回数据映射后值为：[" +
                          mdata + "]");
            }
            return mdata;
        } else if (mappingidNULLFlag) {
            if (log.isWarnEnabled()) {
                log.warn(new StringBuffer().append("[应用调度组件]当前处理交易[").
                         append(identify.getTranID()).
                         append("]无数据映射配置，该处理不执行..."));
            }
            return data;
        } else {
            //判断返回数据是否在现有映射约定的前提下采用扩展映射
            mdata = BOBExtendsMappingHandler.responseMapping(identify,data,mappingHandler,status);
            if (log.isDebugEnabled()) {
                log.debug("返回数据映射后值为：[" + mdata + "]");
            }
            return mdata;
        }
    }

    /**
     *
     * @param identify Identify
     * @param data CompositeData
     * @return ServiceResult
     */
    private ServiceResult doService(Identify identify, CompositeData data) {
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]接出服务执行开始...");
        }
        ServiceResult serviceResult = null;
        String serviceid = identify.getServiceID();
        if (serviceid == null) {
            // A null service ID fails here. An empty string still reaches the service executor.
            throw new ExEsbException("80", "E602", "[应用调度组件]服务ID为空", data);
        }
        // The service executor resolves and runs the service by ID. Its result is returned as is,
        // and callers check it for null.
        serviceResult = serviceExecutor.execute(serviceid, data);
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]接出服务执行结束...");
        }
        return serviceResult;
    }

    /**
     * 组包
     *
     * @param identify Identify
     * @param status ServiceResultStatus
     * @param data CompositeData
     * @param attributes HashMap
     * @return byte[]
     */
    private byte[] doPack(Identify identify, ServiceResultStatus status,
                          CompositeData data,HashMap<String,String> attributes) {
        byte[] response = null;
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]组包前数据为:[" + data + "]");
        }
        try {
            // For 8583 formats, PP039 is set to "E999" when missing. single is then set from
            // batch_count: for example, "3" gives "1" and "0" gives "0", and a missing batch_count
            // also gives "0". A non-numeric batch_count makes parseInt throw, which surfaces as
            // E301.
            if(identify.getTranID().indexOf("8583") != -1){
                if(data.getField("PP039") == null){
                    data.addField("PP039",DataTools.getStringField("E999"));
                }
             Field batchCountField = data.getField("batch_count");
                if(data.getField("single") != null){
                    if(batchCountField != null){
                        int detailsNum = Integer.parseInt(batchCountField.strValue());
                        if(detailsNum > 0){
                            data.getField("single").setValue("1");
                        }else{
                            data.getField("single").setValue("0");
                        }
                    }else{
                        data.getField("single").setValue("0");
                    }
                }else{
                    if(batchCountField != null){
                        int detailsNum = Integer.parseInt(batchCountField.strValue());
                        if(detailsNum > 0){
                            data.addField("single",DataTools.getStringField("1"));
                        }else{
                            data.addField("single",DataTools.getStringField("0"));
                        }
                    }else{
                        data.addField("single",DataTools.getStringField("0"));
                    }
                }
            }
            // Only an explicit SUCCESS status uses pack; ERROR or a null status uses errpack.
            if (status != null && status.equals(ServiceResultStatus.SUCCESS)) {
                response = converter.pack(data, identify);

            } else {
                response = converter.errpack(data, identify);

            }
        } catch (ExEsbException ee) {
            // ESB exceptions are rethrown unchanged to keep their codes. Any other failure, and a
            // null packed result, become E301.
            throw ee;
        } catch (Exception e) {
            throw new ExEsbException("80", "E301",
                                     "[应用调度组件]数据打包异常", data, e);
        }
        if (response == null) {
            throw new ExEsbException("80", "E301", "[应用调度组件]打包后数据为空",
                                     data);
        }
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]组包方法执行结束...");
        }
        return response;
    }

    /**
     * 调用拆包组件
     *
     * @param identify Identify
     * @param unpackByte byte[]
     * @return CompositeData
     */
    private CompositeData doUnpack(Identify identify, byte[] unpackByte) {
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]拆包方法执行开始...");
        }
        CompositeData tranData = null;
        try {
            // A null unpack result throws E315, which the next catch rethrows unchanged. Any other
            // converter failure becomes E311.
            tranData = converter.unpack(unpackByte, identify);
            if (null == tranData) {
                throw new ExEsbException("80", "E315", "[应用调度组件]请求数据拆包错",
                                         null);

            }
        } catch (ExEsbException ee) {
            throw ee;
        } catch (Exception e) {
            throw new ExEsbException("80", "E311",
                                     "[应用调度组件]渠道上送数据拆包异常", null, e);
        }
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]拆包后数据为:[" + tranData + "]");
        }
        return tranData;
    }

    /**
     * 对明细小包数据进行拆包处理
     *
     * @param identify Identify
     * @param reqData CompositeData
     * @param attributes HashMap
     * @param identifyNULLFlag boolean
     * @return CompositeData
     * @throws IOException
     */
    private CompositeData doDetailsUnpack(Identify identify, CompositeData reqData,HashMap<String,String> attributes,
            boolean identifyNULLFlag) throws IOException {
        // detailsFlag defaults to "details" when missing or blank. packagetype here comes from the
        // attributes, not from the identified transaction ID.
        String detailsFlag = attributes.get("detailsFlag");
        String encoding = attributes.get("Encoding");
        String DetailsChannel = identify.getChannel();
        String packagetype = attributes.get("packagetype");
        if(encoding == null || encoding.equals("")){
            encoding = "GBK";
        }
        if(detailsFlag == null || detailsFlag.equals("")){
            detailsFlag = "details";
        }
        Object detailsReqObj = reqData.getObject(detailsFlag);
        // Detail unpacking runs only when the detail entry exists and is not already an Array. An
        // Array is assumed to be unpacked already.
        if(detailsReqObj != null && !(detailsReqObj instanceof Array)){
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]明细数据拆包执行开始...");
            }
            String tranID = identify.getTranID();
            if(tranID == null){
            	tranID = "";
            }
            // Detail records use their own converter configuration, keyed by the transaction ID
            // plus "_Details". For example, "T01" becomes "T01_Details", and a null ID becomes
            // "_Details".
            tranID = tranID + "_Details";

            Identify detailsIdentify = IdentifyFactory.getInstance();
            detailsIdentify.setChannel(identify.getChannel());
            detailsIdentify.setTranID(tranID);
            Array array = new Array();
            CompositeData detailsSUBData;
            // A detail struct is handled only when a service was identified. In passthrough mode
            // this branch and the Field branch both skip it, leaving the struct unchanged.
            if(detailsReqObj instanceof CompositeData && !identifyNULLFlag){
            	CompositeData detailsStruct = new CompositeData();
            	// The struct is deep copied before it is removed from reqData, so iteration works
            	// on an independent copy.
            	CompositeDataHelper.deepCopy((CompositeData)detailsReqObj,detailsStruct);
                reqData.removeObject(detailsFlag);
                Iterator detailsIterator = detailsStruct.iterator();
                while(detailsIterator.hasNext()){
                    String detailsFieldName = (String)detailsIterator.next();
                    Object obj = detailsStruct.getObject(detailsFieldName);
                    // Only string-typed fields are unpacked, each one as a single record encoded
                    // with the request encoding. Fields of other types are skipped.
                    if(obj instanceof Field){
                        Field detailsField =(Field)obj;
                        detailsSUBData = new CompositeData();
                        FieldType detailsFieldType = detailsField.getFieldType();
                        if(detailsFieldType == FieldType.FIELD_STRING){
                            byte [] detailsBytes = detailsField.strValue().getBytes(encoding);
                            detailsSUBData = converter.unpack(detailsBytes,detailsIdentify);
                            // Null or empty records are dropped. If no record survives, the detail
                            // entry disappears from reqData entirely.
                            if(detailsSUBData!=null&&detailsSUBData.size()>0){
                                array.addStruct(detailsSUBData);
                            }
                        }
                    }
                }
                if(array.size() > 0){
                    reqData.addArray(detailsFlag, array);
                }
            }else if(detailsReqObj instanceof Field){
                Field detailsField =(Field)detailsReqObj;
                detailsSUBData = new CompositeData();
                FieldType detailsFieldType = detailsField.getFieldType();
                byte [] detailsBytes = null;
                // Only image-typed fields carry raw detail bytes; for any other type detailsBytes
                // stays null and nothing changes.
                if(detailsFieldType == FieldType.FIELD_IMAGE){
                    detailsBytes = (byte[])detailsField.getValue();
                }
                if(detailsBytes != null && !identifyNULLFlag){
                    ConfigContainer container = MessageConvertContainerFactory.getContainer();
                    ConvertionConfig config = null;
                    // The lookup acts as a presence check. When no detail configuration exists,
                    // reqData is returned with the original detail field still in place.
                    try {
                        //判断是否存在交易级别的转换配置文件
                        config = (ConvertionConfig)container.getConfig(DetailsChannel, tranID);
                    } catch (ConfigContainerException ce) {
                        if(log.isWarnEnabled()){
                            log.warn("[应用调度组件]未获取到渠道:["+DetailsChannel+"]明细配置信息:["+tranID+"],不做明细拆包处理");
                        }
                        return reqData;
                    }
                    // The packed field is removed only after the configuration check passes, so a
                    // missing configuration never loses data.
                    reqData.removeObject(detailsFlag);
                    detailsSUBData = converter.unpack(detailsBytes,detailsIdentify);
                    if(detailsSUBData != null){
                        // For CBOD formats every top-level Array of the unpacked details is copied
                        // into reqData. Otherwise only a non-empty Array under detailsFlag is
                        // added.
                        if(packagetype != null && packagetype.indexOf("CBOD") != -1){
                            Iterator it=detailsSUBData.iterator();
                            while(it.hasNext()){
                                String name=(String)it.next();
                                AtomData tempAtom =detailsSUBData.getObject(name);
                                if(tempAtom instanceof Array){
                                    Array tmpArray = (Array)tempAtom;
                                    reqData.addArray(name, tmpArray);
                                }
                            }
                        }else{
                            Object tmpObj = detailsSUBData.getObject(detailsFlag);
                            if(tmpObj != null && tmpObj instanceof Array){
                                array = (Array)tmpObj;
                                if(array.size() > 0){
                                    reqData.addArray(detailsFlag, array);
                                }
                            }
                        }
                        //对批量笔数进行校验
                        setBatchCount(reqData,detailsSUBData,true);
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]明细数据拆包执行结束...");
            }
        }
        return reqData;
    }

    /**
     * 对返回数据进行明细级别组包
     *
     * @param identify Identify
     * @param status ServiceResultStatus
     * @param resData CompositeData
     * @param attributes HashMap
     * @param identifyNULLFlag boolean
     * @return CompositeData
     */
    private CompositeData doDetailsPack(Identify identify,ServiceResultStatus status, CompositeData resData,HashMap<String,String> attributes,
            boolean identifyNULLFlag) {
        // Collects the arrays to pack and is handed to the detail converter, separate from the
        // reply being returned.
        CompositeData detailsPackData = new CompositeData();
        String detailsFlag = attributes.get("detailsFlag");
        String packagetype = attributes.get("packagetype");
        String isXML8583 = attributes.get("isXML8583");
        String encoding = attributes.get("Encoding");
        if(encoding == null || encoding.equals("")){
            encoding = "GBK";
        }
        if(isXML8583 == null){
            isXML8583 = "";
        }
        if(detailsFlag == null || detailsFlag.equals("")){
            detailsFlag = "details";
        }
        String fileName = null;
        byte [] detailsBytes = null;
        String DetailsChannel = identify.getChannel();
        String tranID = identify.getTranID();
        if(tranID == null){
        	tranID = "";
        }
        tranID = tranID + "_Details";
        Identify detailsIdentify = IdentifyFactory.getInstance();
        detailsIdentify.setChannel(identify.getChannel());
        detailsIdentify.setTranID(tranID);
        ConfigContainer container = MessageConvertContainerFactory.getContainer();
        ConvertionConfig config;
        // A missing detail configuration is only recorded here. The non-CBOD branch checks it
        // later; the CBOD branch does not.
        boolean isContainerConvertConfig = true;
        try {
            //判断是否存在交易级别的转换配置文件
            config = (ConvertionConfig)container.getConfig(DetailsChannel, tranID);
        } catch (ConfigContainerException ce) {
            if(log.isWarnEnabled()){
                log.warn("[应用调度组件]未获取到渠道:["+DetailsChannel+"]明细配置信息:["+tranID+"],不做明细组包处理");
            }
            isContainerConvertConfig = false;
        }
        try {
            // For CBOD formats every top-level Array in the reply is moved into one detail
            // package, whether or not a service was identified.
            if(packagetype != null && packagetype.indexOf("CBOD") != -1){
                CompositeData tmpcbodData = new CompositeData();
                // The loop iterates over a deep copy so that removing arrays from resData does not
                // disturb iteration. The arrays moved come from that copy.
                CompositeDataHelper.deepCopy(resData, tmpcbodData);
                Iterator it=tmpcbodData.iterator();
                while(it.hasNext()){
                    String name=(String)it.next();
                    AtomData tempAtom =tmpcbodData.getObject(name);
                    if(tempAtom instanceof Array){
                        Array tmpArray = (Array)tempAtom;
                        detailsPackData.addArray(name, tmpArray);
                        resData.removeObject(name);
                    }
                }
                if(detailsPackData.size() > 0){
                    // The header's batch_count is copied into the detail package before packing,
                    // so the detail converter receives the declared count.
                    getBatchCount(resData,detailsPackData,false);
                    if (status.equals(ServiceResultStatus.SUCCESS)) {
                        detailsBytes = converter.pack(detailsPackData, detailsIdentify);
                    } else {
                        detailsBytes = converter.errpack(detailsPackData, detailsIdentify);
                    }
                    if(detailsBytes != null){
                        // The packed details return as a single image field under detailsFlag. If
                        // packing yields null, the arrays have already been removed and nothing
                        // replaces them.
                        resData.addField(detailsFlag, DataTools.getImageField(detailsBytes));
                    }
                    setBatchCount(resData,detailsPackData,false);
                }
            }else{
                Object detailsResObj = resData.getObject(detailsFlag);
                if(detailsResObj != null){
                    if (log.isDebugEnabled()) {
                        log.debug("[应用调度组件]明细数据组包执行开始...");
                    }
                    // Outside CBOD, only an Array under detailsFlag is repacked, and only when a
                    // service was identified; a detail entry of any other type is left as is.
                    if(detailsResObj instanceof Array && !identifyNULLFlag){
                        Array detailsArray = (Array)detailsResObj;
                        int arraySize = detailsArray.size();
                        //明细笔数小于0时不组包明细数据
                        if(arraySize < 0){
                            return resData;
                        }
                        // Without a detail configuration the reply is returned with the array
                        // still in place.
                        if(!isContainerConvertConfig){
                            return resData;
                        }
                        //明细Array从响应报文中移除，明细组件成功组包后将重新放回响应报文中
                        resData.removeObject(detailsFlag);
                        detailsPackData.addArray(detailsFlag, detailsArray);
                        //获取明细笔数字段是否存在，不存在时添加，在明细组件组包时用此字段进行校验明细笔数
                        Field batchCountField = resData.getField("batch_count");
                        if(batchCountField == null){
                            // A missing batch_count is set to the array size before packing; for
                            // example, 4 records give "4". An existing value is kept.
                            resData.addField("batch_count",DataTools.getStringField(String.valueOf(arraySize)));
                        }
                        // With isXML8583 "Y", each record is packed on its own rather than as one
                        // package.
                        if(isXML8583.equals("Y")){
                            CompositeData xml8583TmpCD = new CompositeData();
                            Array xml8583ArrayTemp = new Array();
                            CompositeData xml8583Details = new CompositeData();
                            for(int i = 0;i<arraySize;i++){
                                xml8583ArrayTemp.addStruct(detailsArray.getStruct(i));
                                // Each pass packs a one-record array, then starts over with new
                                // containers so records do not accumulate from one pass to the
                                // next.
                                xml8583TmpCD.addArray(detailsFlag, xml8583ArrayTemp);
                                byte[] xmlDetailsBytes = null;
                                if (status.equals(ServiceResultStatus.SUCCESS)) {
                                    xmlDetailsBytes = converter.pack(xml8583TmpCD, detailsIdentify);
                                } else {
                                    xmlDetailsBytes = converter.errpack(xml8583TmpCD, detailsIdentify);
                                }
                                // A null pack result for any record ends the method early. At that
                                // point the array has already been removed and no details struct
                                // has been added.
                                if(xmlDetailsBytes == null){
                                    return resData;
                                }
                                String xmlDetailsStr = new String(xmlDetailsBytes,encoding);
                                // Each packed record becomes a string field named detailsFlag plus
                                // its index, such as "details0" and "details1", decoded with the
                                // reply encoding. This path does not call setBatchCount.
                                xml8583Details.addField(detailsFlag+i,DataTools.getStringField(xmlDetailsStr,false));
                                xml8583ArrayTemp = new Array();
                                xml8583TmpCD = new CompositeData();
                            }
                            resData.addStruct(detailsFlag, xml8583Details);
                        }else{
                            // Otherwise the whole array is packed at once and stored as a single
                            // image field. The detail package's batch_count is then reconciled
                            // with the header.
                            if (status.equals(ServiceResultStatus.SUCCESS)) {
                                detailsBytes = converter.pack(detailsPackData, detailsIdentify);
                            } else {
                                detailsBytes = converter.errpack(detailsPackData, detailsIdentify);
                            }
                            if(detailsBytes != null){
                                resData.addField(detailsFlag, DataTools.getImageField(detailsBytes));
                            }
                            setBatchCount(resData,detailsPackData,false);
                        }
                    }
                }
            }
        } catch (ExEsbException ee) {
            throw ee;
        } catch (Exception e) {
            // ESB exceptions pass through unchanged; any other failure, including a charset or
            // number-parsing error, becomes E321.
            throw new ExEsbException("80", "E321",
                                     "[应用调度组件]明细数据组包异常", resData, e);
        }
        if (log.isDebugEnabled()) {
            log.debug("[应用调度组件]明细数据组包执行结束...");
        }
        return resData;
    }

    /**
     * 将头部声明的明细笔数复制到明细数据中
     *
     * @param data CompositeData
     * @param detailsData CompositeData
     * @param isUnpack boolean
     */
    private void getBatchCount(CompositeData data,CompositeData detailsData,boolean isUnpack){
        String strPackMode = "数据组包";
        if(isUnpack){
            strPackMode = "数据拆包";
        }
        // Copies only when the header has batch_count. The value is parsed as an int, so a
        // non-numeric value throws NumberFormatException to the caller.
        Field dataBatchCountField = data.getField("batch_count");
        if(dataBatchCountField != null){
            int dataBatchCount = Integer.parseInt(dataBatchCountField.getValue().toString());
            detailsData.addField("batch_count", DataTools.getStringField(dataBatchCount+""));
            //记录头部声明的明细笔数
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]明细"+strPackMode+",头部声明的明细笔数为:["+dataBatchCount+"]...");
            }
        }
    }
    /**
     * 明细拆包与组包后，对明细笔数字段进行打包。
     * 校验明细笔数与头部声明的明细笔数是否相符
     *
     * @param data CompositeData
     * @param detailsData CompositeData
     * @param isUnpack boolean
     */
    private void setBatchCount(CompositeData data,CompositeData detailsData,boolean isUnpack){
        // A missing detail package leaves the header untouched.
        if(detailsData == null){
            return;
        }
    	String strPackMode = "数据组包";
        if(isUnpack){
            strPackMode = "数据拆包";
        }
        Field batchCountField = detailsData.getField("batch_count");
        // Without a batch_count in the detail data, nothing is checked or added.
        if(batchCountField != null){
            int batchcount =  Integer.parseInt(batchCountField.getValue().toString());
            //判断主包中是否有明细笔数统计，如果无就添加
            Field dataBatchCountField = data.getField("batch_count");
            // The header receives the detail count when it has none. When both exist and differ,
            // the detail count wins: for example, a header of 5 with 3 details logs a warning and
            // sets the header to "3".
            if(dataBatchCountField == null){
                data.addField("batch_count", DataTools.getStringField(batchcount+""));
            }else{
                int dataBatchCount = Integer.parseInt(dataBatchCountField.getValue().toString());
                if(batchcount != dataBatchCount){
                    if(log.isWarnEnabled()){
                    	log.warn("[应用调度组件]明细"+strPackMode+",明细笔数与头部声明不符!头部声明的明细笔数为:["+dataBatchCount+"],但实际的明细笔数为:["+batchcount+"]!");
                    }
                    dataBatchCountField.setValue(batchcount +"");
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("[应用调度组件]明细"+strPackMode+",实际的明细笔数为:["+batchcount+"]...");
            }
        }
    }
    /**
     * 装载组件,从容器中获取该组件并初始化
     */
    private void componentsLoader() {
        // Double-checked loading: the fast path reads the volatile flag without locking, and the
        // second check inside the lock stops two threads from both loading. The flag is written
        // last, so a thread that sees true also sees every component field assigned.
        if (componentsIsLoad) {
            return;
        }
        synchronized (this) {          
            if (componentsIsLoad) {
                return;
            }
            // Components are looked up by the names from setConfig. A wrong name or type surfaces
            // here as an exception from the component manager or the cast.
            ComponentManager manager = ComponentManagerGetter.getManager();
            connoisseur = (TranConnoisseur) manager.getComponent(connoisseurName);
            converter = (MessageConverter) manager.getComponent(converterName);
            mappingHandler = (MappingHandler) manager.getComponent(
                             mappingHandlerName);
            serviceExecutor = (ServiceExecutor) manager.getComponent(
                              serviceExecutorName);
            sessionManager=(SessionManager)manager.getComponent(sessionManagerName);
            componentsIsLoad = true;
        }
    }

}
