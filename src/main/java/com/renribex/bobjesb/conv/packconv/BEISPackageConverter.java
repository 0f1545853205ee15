/*
 * Converts between framed BEISMessage byte packets that carry an XML document and CompositeData
 * trees, in both directions. unpack parses the bytes through BEISMessageFactory, stores the
 * sender, control bits, area code, optional key and namespace in the session, turns the XML under
 * the root element into fields, structs and arrays, and fills SYS_HEAD with codes taken from the
 * root's dotted namespace attribute. pack reads those session values back, or the configured
 * defaults, to rebuild a namespace and RET_STATUS. It then renders the CompositeData as XML and
 * wraps it in a new BEISMessage. nameExchange maps header names, and body leaf names when the
 * scene's first letter is a key of the static sceneMap, between camel case and upper underscore
 * form. Session writes happen only when messageType is "INPUT", so an input-direction pack depends
 * on an earlier unpack in the same session.
 */
package com.renribex.bobjesb.conv.packconv;

import com.bob.esb.beis.helper.impl.BEISHelperProvider;
import com.bob.esb.beis.msg.BEISMessage;
import com.bob.esb.beis.msg.BEISMessageFactory;
import com.bob.esb.beis.utils.BEISTools;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.util.xml.CommonData;
import com.dc.util.xml.CommonDataHelper;
import com.dc.util.xml.XMLCommonData;
import com.dc.util.xml.store.XMLConverter;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.GlobalConfig;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BEIS拆组包转换器
 *
 */
public class BEISPackageConverter implements PackageConverter {
    private static Log log = LogFactory.getLog(BEISPackageConverter.class);

    //会话中保存的键
    private static final String BEIS_MESSAGE_INPUT_SECURITY = "BEIS_MESSAGE_INPUT_SECURITY";
    /**
     * Session keys written by setSecurityConfig and unpack and read by getSecurityConfig;
     * getSecurityConfig also uses them as the keys of the config map it hands to pack.
     */
    private static final String BEIS_MESSAGE_INPUT_SECKEY = "BEIS_MESSAGE_INPUT_SECKEY";
    private static final String BEIS_MESSAGE_INPUT_CHANNEL = "BEIS_MESSAGE_INPUT_CHANNEL";
    private static final String BEIS_MESSAGE_INPUT_CTRLBITS = "BEIS_MESSAGE_INPUT_CTRLBITS";
    private static final String BEIS_MESSAGE_INPUT_AREACODE = "BEIS_MESSAGE_INPUT_AREACODE";
    private static final String BEIS_MESSAGE_INPUT_NAMESPACE = "BEIS_MESSAGE_INPUT_NAMESPACE";


    //常量
    private static final String BEISMSGTYPEInput = "INPUT"; //输入报文类型
    /**
     * Only messageType equal to "INPUT" is tested anywhere; every other value, including null-free
     * typos, follows the output branches.
     */
    private static final String BEISMSGTYPEOutput = "OUTPUT"; //输出报文类型

    private static final String BODY = "BODY";
    private static final String SYS_HEAD = "SYS_HEAD";
    /**
     * XML element names that mark header subtrees on unpack; their children are renamed with
     * nameExchange(name, false).
     */
    private static final String LowerSYSHEAD = "SysHead";
    private static final String APP_HEAD = "APP_HEAD";
    private static final String LowerAPPHEAD = "AppHead";
    /**
     * unpack adds the incoming message's area code to the top-level data under this name before
     * any XML content is added.
     */
    private static final String AreaCodeField = "__AREA_CODE";
    /**
     * Under a header, only an element with this exact name and child elements becomes an Array on
     * unpack.
     */
    private static final String Ret = "Ret";

    /**
     * setSecurity3DESProviderMap expects entries of the form system:provider:key, separated by
     * ";".
     */
    private static final String SECURITY_DELIMITER = ";";
    private static final String SECURITY_KEY_VALUE_DELIMITER = ":";

    /**
     * Decides the field type on unpack; names missing from the dictionary become string fields.
     */
    private static DataDictionary dataDict = DataDictionary.instance();

    /**
     * Controls whether unpack writes session values and which branch pack uses to build the
     * namespace.
     */
    private String messageType = BEISMSGTYPEInput;//报文类型
    private String encoding = BEISHelperProvider.getDefaultEncoding();//编码规范
    /**
     * Used by pack as the control bits whenever the session holds none, which always happens in
     * output direction.
     */
    private String ctrlBits = "10000000"; //控制位串
    /**
     * Element name that groups non-header arrays: pack puts body arrays under it, and unpack
     * flattens it away and treats everything with children beneath it as arrays.
     */
    public String detailsTag = "details"; //明细项在XML标签
    private String security3DESProviderMap = null;//加密模式，赋值的同时 构造3DES加密处理器


    //个性化配置
    private String system = "ESB001"; //本地系统标识
    /**
     * With system, the fallback area code and sender that pack writes when the session supplies
     * none.
     */
    private String areaCode = "0000";//地区码


    /**
     * Root element name written by pack; unpack does not check it and simply takes the first child
     * of the parsed document.
     */
    private String rootLabel = "Document";
    /**
     * Attribute name holding the dotted namespace; unpack reads it from the document element and
     * pack writes it there.
     */
    private String namespacestr = "xmlns";


    /**
     * Static and shared by every instance; keys are leading scene letters. It is filled only in
     * setmessageType, so until some instance has had that setter called, no scene counts as camel
     * case.
     */
    private static HashMap<String, String> sceneMap = new HashMap<String, String>();

    /**
     * Looked up lazily by initSessionManager; unpack's namespace write relies on setSecurityConfig
     * having called it first.
     */
    private SessionManager sessionManager = null;


    /**
     * 设置报文方向 输入/输出
     *
     * @param messageType
     */
    public void setmessageType(String messageType) {
        this.messageType = messageType;

         // Each call puts the same six entries, so repeated calls leave the map unchanged. unpack
         // uses the values to rewrite a scene, for example "A01" becomes "0" + "01" = "001".
         sceneMap.put("A", "0");
         sceneMap.put("B", "1");
         sceneMap.put("C", "2");
         sceneMap.put("D", "5");
         sceneMap.put("E", "6");
         sceneMap.put("F", "7");

    }

    /**
     * 设置报文编码
     *
     * @param encoding 编码格式
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;

        GlobalConfig.getInstance();
    }

    /**
     * 设置控制位串，1个字节
     *
     * @param ctrlBits 控制位串
     */
    public void setCtrlBits(String ctrlBits) {
        this.ctrlBits = ctrlBits;
    }

    /**
     * 设置系统ID
     *
     * @param system 系统ID
     */
    public void setSystem(String system) {
        this.system = system;
    }

    /**
     * 设置明细项在XML的结构下的名称
     *
     * @param detailsTag
     */
    public void setDetailsTag(String detailsTag) {
        this.detailsTag = detailsTag;
    }

    /**
     * @param rootLabel the rootLabel to set
     */
    public void setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
    }

    public void setNamespacestr(String namespacestr) {
        this.namespacestr = namespacestr;
    }

    /**
     * 设置加密处理器描述信息
     *
     * @param security3DESProviderMap 3DES密码配置信息
     */
    public void setSecurity3DESProviderMap(String security3DESProviderMap) {
        this.security3DESProviderMap = security3DESProviderMap;
        if (log.isDebugEnabled()) {
            log.debug("BEIS报文解析,拆组包配置中获取到的密钥配置为：[******]...");
        }
        // Any failure while parsing or registering, such as an entry with fewer than three parts
        // giving an ArrayIndexOutOfBoundsException, is wrapped as E312 below.
        try {
            if (null != this.security3DESProviderMap) {
                // Example: "S1:P1:K1;S2:P2:K2" yields two entries, and the loop registers a
                // provider and key for systems S1 and S2.
                String[] strSecurityMap = this.security3DESProviderMap.split(SECURITY_DELIMITER);
                String[] strSecurityKeyValue = null;
                String system = null;
                String securityProviderStr = null;
                String key = null;

                if (null != strSecurityMap) {
                    for (int i = 0; i < strSecurityMap.length; i++) {
                        // Limit -1 keeps trailing empty parts, so "S1:P1:" yields an empty key
                        // instead of a two-element array.
                        strSecurityKeyValue = strSecurityMap[i].split(SECURITY_KEY_VALUE_DELIMITER, -1);
                        system = strSecurityKeyValue[0];
                        securityProviderStr = strSecurityKeyValue[1];
                        key = strSecurityKeyValue[2];
                        if (log.isDebugEnabled()) {
                            log.debug(new StringBuffer().append("BEIS报文解析,3DES密钥配置设置,系统标识:[").append(system).append("],安全实现类:[").append(securityProviderStr).append("],密钥:[******]..."));
                        }
                        // Registers the key per system id; setSecurityConfig later looks it up by
                        // the message's original sender.
                        BEISHelperProvider.getBEISSecurityHelper().setSecurityProvider(system, securityProviderStr, key);
                    }
                }
            }
        } catch (Exception e) {
            throw new ExEsbException("30", "E312", "[BEISPackageConverter] UNPACK CONFIG Catch [Exception]!", null, e);
        }
    }

    /**
     * 将输入报文解析为CompositeData数据包
     *
     * @param ipk InputPacket    输入报文流
     * @param data CompositeData 数据包
     * @param ioc IOConfig 输入输出配置
     */
    public void unpack(InputPacket ipk, CompositeData data, IOConfig ioc) {
        // The whole buffer is treated as one message; no offset or length from the packet is
        // applied.
        byte[] inBytes = ipk.getBuff();

        if (log.isInfoEnabled()) {
            log.info("BEIS报文解析,开始拆包处理,获取到的数据长度为:[" + inBytes.length + "]...");
        }

        CommonData commonData = null;
        XMLConverter xmlconv = null;
        boolean isCamelCaseScene = false;
        try {
            if (log.isDebugEnabled()) {
                // Decoding with an unsupported encoding name throws an IOException, which ends as
                // E311.
                log.debug("BEIS报文解析,报文内容为:[" + new String(inBytes, encoding) + "]...");
            }

            BEISMessage beisMessage = BEISMessageFactory.INSTANCE.createBEISMessage(inBytes);
            // The encoding must be set before getXMLStrMSG, which reads the XML text out of the
            // message.
            beisMessage.setEncoding(encoding);
            // Must run before the namespace is saved: besides recording header values, it
            // initializes sessionManager, which is used a few lines below.
            setSecurityConfig(beisMessage);

            String unpackareaCode = beisMessage.getAreaCode();

            data.addField(AreaCodeField, DataTools.getStringField(unpackareaCode));

            String xmlStrMsg = beisMessage.getXMLStrMSG();

            commonData = new XMLCommonData();
            xmlconv = new XMLConverter();
            // Parses the XML text into the commonData tree that commonDataToCD walks.
            xmlconv.load(commonData, xmlStrMsg);


            // Fills data from the document and returns the namespace attribute in its original
            // case.
            String namespace = commonDataToCD(commonData, data);
            // Only the input direction keeps the request namespace; pack builds the reply
            // namespace from it.
            if (messageType.equals(BEISMSGTYPEInput))
                sessionManager.putSessionValue(BEIS_MESSAGE_INPUT_NAMESPACE, namespace);


            //解析namespace 获取所需服务信息


            String[] serviceInfoArr = namespace.toUpperCase().split("\\.");

            // This local shadows the field; the direction test below uses this.messageType
            // explicitly. Example: "abcd.0100.0001.01.a01" is uppercased and split into ABCD,
            // 0100, 0001, 01, A01, so messageType is "0100", messageCode is "0001" and
            // serviceScene is "A01". Fewer than five segments throw
            // ArrayIndexOutOfBoundsException, which is not wrapped.
            String messageType = serviceInfoArr[1];
            String messageCode = serviceInfoArr[2];
            String serviceScene = serviceInfoArr[4];
            // Segments one to four are joined: "ABCD" + "0100" + "0001" + "01" = "ABCD0100000101".
            // This is the 4+4+4+2 layout that pack's output branch takes apart with substring.
            String serviceCode = serviceInfoArr[0] + messageType + messageCode + serviceInfoArr[3];


            // An empty scene segment throws StringIndexOutOfBoundsException here.
            String camelCaseFlag = serviceScene.substring(0, 1);
            String sceneEndFlag = serviceScene.substring(1);

            if (sceneMap.containsKey(camelCaseFlag))
                isCamelCaseScene = true;

            String tmpServiceScene = serviceScene;

            // Only the first letter is replaced; scenes that start with any other character are
            // copied unchanged into SERVICE_SCENE.
            if (isCamelCaseScene)
                tmpServiceScene = sceneMap.get(camelCaseFlag) + sceneEndFlag;


            //补充报文头


            CompositeData sysHead = data.getStruct(SYS_HEAD);
            // The document may carry no SysHead element, so the struct is created before values
            // are written into it.
            if (sysHead == null) {
                sysHead = new CompositeData();
                data.addStruct(SYS_HEAD, sysHead);
            }


            //重新赋值
            if (this.messageType.equals(BEISMSGTYPEInput)) {
                // In input direction, values derived from the namespace replace whatever
                // SERVICE_CODE and SERVICE_SCENE the XML header carried.
                Field serviceCodeField = sysHead.getField("SERVICE_CODE");
                if (serviceCodeField == null)
                    sysHead.addField("SERVICE_CODE", DataTools.getStringField(serviceCode));
                else
                    serviceCodeField.setValue(serviceCode);

                Field serviceSceneField = sysHead.getField("SERVICE_SCENE");
                if (serviceSceneField == null)
                    sysHead.addField("SERVICE_SCENE", DataTools.getStringField(tmpServiceScene));
                else
                    serviceSceneField.setValue(tmpServiceScene);

            }

            // Set in both directions from the uppercased namespace segments, overwriting parsed
            // values.
            Field messageTypeField = sysHead.getField("MESSAGE_TYPE");
            if (messageTypeField == null)
                sysHead.addField("MESSAGE_TYPE", DataTools.getStringField(messageType));
            else
                messageTypeField.setValue(messageType);


            Field messageCodeField = sysHead.getField("MESSAGE_CODE");
            if (messageCodeField == null)
                sysHead.addField("MESSAGE_CODE", DataTools.getStringField(messageCode));
            else
                messageCodeField.setValue(messageCode);


            if (log.isDebugEnabled()) {
                log.debug("BEIS报文解析,拆包后报文内容为:[" + data + "]...");
            }
        } catch (IOException e) {
            // Only IOException is wrapped here; runtime failures and ExEsbException from
            // setSecurityConfig propagate unchanged.
            throw new ExEsbException("30", "E311", "[BEISPackageConverter] UNPACK Catch [IOException]!", data,
                    e);
        }
    }

    /**
     * 根据CompositeData数据包生成报文
     *
     * @param opk OutputPacket  输出流
     * @param data CompositeData  数据包
     * @param ic IOConfig     输入输出配置
     */
    public void pack(OutputPacket opk, CompositeData data, IOConfig ic) {
        byte[] packResult = null;

        if (log.isInfoEnabled()) {
            log.info("BEIS报文解析,开始报文组包处理,获取到数据为:[" + data + "]...");
        }

        CommonData commonData = null;
        CommonData childData = null;
        String outStr = null;
        String namespace = null;

        boolean isCamelCaseScene = false;

        try {
            // In input direction the map comes from the session written by unpack; otherwise it
            // holds the configured ctrlBits, system and areaCode.
            HashMap<String, String> config = new HashMap<String, String>();
            getSecurityConfig(config);
            //判断场景
            CompositeData tmpsysHead = data.getStruct(SYS_HEAD);

            // Input direction means the converter is answering a request it unpacked, so the reply
            // namespace is derived from the stored request namespace.
            if (messageType.equals(BEISMSGTYPEInput)) {
                // When no unpack stored a namespace in this session, this is null and split
                // throws; the catch reports it as E301.
                String unpacknamespace = config.get(BEIS_MESSAGE_INPUT_NAMESPACE);
                String[] unpacknamespaceArr = unpacknamespace.split("\\.");


                String messageType = unpacknamespaceArr[1];
                // The message type is read as an integer and 10 is added, so "0100" becomes "110"
                // with its leading zero dropped. A non-numeric segment throws
                // NumberFormatException, which ends as E301.
                messageType = String.valueOf(Integer.parseInt(messageType) + 10);


                // The stored namespace keeps its original case, so the scene is used as received.
                String serviceScene = unpacknamespaceArr[4];

                String camelCaseFlag = serviceScene.substring(0, 1);


                // Uppercased because the stored namespace was not, while sceneMap keys are capital
                // letters.
                if (sceneMap.containsKey(camelCaseFlag.toUpperCase()))
                    isCamelCaseScene = true;

                namespace = unpacknamespaceArr[0] + "." + messageType + "." + unpacknamespaceArr[2] + "." + unpacknamespaceArr[3] + "." + serviceScene;

                //判断与设置状态，若有异常错误 置为1

                Field retStatusField = tmpsysHead.getField("RET_STATUS");
                // Only the first RET entry's RET_CODE takes part in the status decision.
                Field retCodeField = null;

                Array array = tmpsysHead.getArray("RET");
                if (array != null && array.size() > 0) {
                    retCodeField = array.getStruct(0).getField("RET_CODE");
                }
                // RET_STATUS becomes "0" for "S" or "0" and "1" for "F" or "1". Any other value,
                // including empty or missing, is derived from RET_CODE: an empty code gives "1", a
                // code starting with "E" gives "1", and any other code gives "0". Example:
                // RET_CODE "E001" gives "1", and "000000" gives "0".
                String retStatusStr = "";
                String retCodeStr = "";

                if (retCodeField != null)
                    retCodeStr = retCodeField.strValue();


                if (retStatusField != null) {
                    retStatusStr = retStatusField.strValue();
                    if (retStatusStr == null || retStatusStr.equals("")) {
                        if (retCodeStr.equals("")) {
                            retStatusStr = "1";
                        } else if (retCodeStr.substring(0, 1).equals("E")) {
                            retStatusStr = "1";
                        } else {
                            retStatusStr = "0";
                        }

                    } else {
                        if (retStatusStr.equals("S") || retStatusStr.equals("0")) {
                            retStatusStr = "0";
                        } else if (retStatusStr.equals("F") || retStatusStr.equals("1")) {
                            retStatusStr = "1";
                        } else {
                            if (retCodeStr.equals("")) {
                                retStatusStr = "1";
                            } else if (retCodeStr.substring(0, 1).equals("E")) {
                                retStatusStr = "1";
                            } else {
                                retStatusStr = "0";
                            }
                        }
                    }
                    // The existing field is updated in place; if the field is missing, a new one
                    // is added in the else branch.
                    retStatusField.setValue(retStatusStr);
                } else {
                    if (retCodeStr.equals("")) {
                        retStatusStr = "1";
                    } else if (retCodeStr.substring(0, 1).equals("E")) {
                        retStatusStr = "1";
                    } else {
                        retStatusStr = "0";
                    }
                    tmpsysHead.addField("RET_STATUS", DataTools.getStringField(retStatusStr));
                }

            } else {
                // Output direction builds the namespace from SYS_HEAD's SERVICE_CODE and
                // SERVICE_SCENE instead of the session.
                Field serviceCodeField = tmpsysHead.getField("SERVICE_CODE");

                String serviceCode = null;
                String serviceScene = null;

                if (serviceCodeField != null)
                    serviceCode = serviceCodeField.strValue();

                Field serviceSceneField = tmpsysHead.getField("SERVICE_SCENE");

                if (serviceSceneField != null)
                    serviceScene = serviceSceneField.strValue();
                else {
                    // A missing SERVICE_SCENE defaults to "01" for the namespace.
                    serviceScene = "01";
                    serviceSceneField = DataTools.getStringField(serviceScene);
                }


                String camelCaseFlag = serviceScene.substring(0, 1);


                // This branch's lookup is case-sensitive, so only an upper-case leading letter
                // marks a camel-case scene.
                if (sceneMap.containsKey(camelCaseFlag))
                    isCamelCaseScene = true;


                // SERVICE_CODE must have at least 14 characters. Example: "ABCD0100000101" with
                // scene "A01" gives "abcd.0100.0001.01.a01". Without SERVICE_CODE the namespace
                // stays null.
                if (serviceCode != null && serviceScene != null) {
                    String serviceCodeLower = serviceCode.toLowerCase();
                    String bussType = serviceCodeLower.substring(0, 4);

                    String messageType = serviceCode.substring(4, 8);
                    String messageCode = serviceCode.substring(8, 12);
                    String messageVer = serviceCode.substring(12, 14);

                    namespace = bussType + "." + messageType + "." + messageCode + "." + messageVer + "." + serviceScene.toLowerCase();
                }
            }


            commonData = new XMLCommonData();
            // The converted tree hangs under a single root element that carries the namespace
            // attribute.
            childData = commonData.addChild(rootLabel);

            childData.setAttribute(namespacestr, namespace);


            //data转为commonData
            CDToCommonData(data, childData, false, isCamelCaseScene);


            // Values were escaped by filterToXML while the tree was built.
            outStr = CommonDataHelper.toXMLString(commonData);
            if (log.isDebugEnabled()) {
                log.debug("BEIS报文XML组包结果为：:[" + outStr + "]");
            }


            // A new, empty message; the encoding is set before the XML so the body is encoded with
            // it.
            BEISMessage beisMessage = BEISMessageFactory.INSTANCE.createBEISMessage();


            beisMessage.setEncoding(encoding);
            beisMessage.setXMLMSG(outStr);
            // Area code, control bits and sender come from config, so a reply echoes the request's
            // values stored in the session.
            beisMessage.setAreaCode(config.get(BEIS_MESSAGE_INPUT_AREACODE));
            beisMessage.setCtrlBits(config.get(BEIS_MESSAGE_INPUT_CTRLBITS));
            beisMessage.setOrigSender(config.get(BEIS_MESSAGE_INPUT_CHANNEL));


            // Produces the framed byte form that is handed to the output packet.
            packResult = beisMessage.getBytesMessage();


            if (log.isDebugEnabled()) {
                log.debug("BEIS报文解析,组包结果为:[" + new String(packResult, encoding) + "]...");
                log.debug("BEIS报文解析,组包结果的数据长度为:[" + packResult.length
                        + "]...");
            }

            opk.setBuff(packResult);
            // The offset is set to the full length, marking the whole buffer as written.
            opk.setOffset(packResult.length);
        } catch (Exception e) {
            // Every exception, including an ExEsbException, is wrapped here as E301.
            throw new ExEsbException("30", "E301", "[BEISPackageConverter] PACK Catch [Exception]!", data, e);
        }
    }

    /**
     * Reads area code, original sender, control bits and security flag from the parsed message
     * and, in input direction, stores them in the session for pack. When the flag is "1", the
     * sender's key, registered through setSecurity3DESProviderMap, is base64-encoded and stored
     * too; if none is registered, E301 is thrown. It also initializes sessionManager, which unpack
     * uses right after this call.
     */
    private void setSecurityConfig(BEISMessage beisMessage) {
        initSessionManager();
        String unpackareaCode = beisMessage.getAreaCode();
        String origSender = beisMessage.getOrigSender();
        String unpackCtrlBits = beisMessage.getCtrlBits();
        String securityFlag = beisMessage.getSecurityflag();

        String unpacksecuritykey = null;

        if (securityFlag.equals("1")) {
            byte[] unpacksecurityBytesKey = BEISHelperProvider.getBEISSecurityHelper().getSystemKey(origSender);
            if (unpacksecurityBytesKey == null) {
                throw new ExEsbException("30", "E301", "[BEISPackageConverter] unpack get system:[" + origSender + "]'s security key is null!",
                        null);
            }
            unpacksecuritykey = BEISTools.base64Encoder(unpacksecurityBytesKey);
        }


        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("BEIS报文解析,设置系统:[" + origSender + "]控制信息为:[").append(unpackCtrlBits).append("]..."));
        }

        if (messageType.equals(BEISMSGTYPEInput)) {
            if (securityFlag.equals("1"))
                sessionManager.putSessionValue(BEIS_MESSAGE_INPUT_SECKEY, unpacksecuritykey);

            sessionManager.putSessionValue(BEIS_MESSAGE_INPUT_CHANNEL, origSender);
            sessionManager.putSessionValue(BEIS_MESSAGE_INPUT_CTRLBITS, unpackCtrlBits);
            sessionManager.putSessionValue(BEIS_MESSAGE_INPUT_AREACODE, unpackareaCode);
        }
    }

    /**
     * Fills config for pack. Channel, control bits and area code are always set: from the session
     * in input direction where present, otherwise from the fields system, ctrlBits and areaCode.
     * The key and namespace are added only when the session holds them, so in output direction
     * neither is present.
     */
    private void getSecurityConfig(HashMap<String, String> config) {
        //确定配置参数：控制位串ctrlBits、系统标识system、区划号areaCode、安全控制域securitykey

        initSessionManager();

        String unpackCtrlBits = String.valueOf(ctrlBits);
        String unpacksecuritykey = null;
        String origSender = system;
        String unpackareaCode = areaCode;
        String unpackNamespace = null;

        Object obj = null;

        if (messageType.equals(BEISMSGTYPEInput)) {
            obj = sessionManager.getSessionValue(BEIS_MESSAGE_INPUT_SECKEY);
            if (obj != null)
                unpacksecuritykey = (String) obj;

            obj = sessionManager.getSessionValue(BEIS_MESSAGE_INPUT_CHANNEL);
            if (obj != null)
                origSender = (String) obj;

            obj = sessionManager.getSessionValue(BEIS_MESSAGE_INPUT_CTRLBITS);
            if (obj != null)
                unpackCtrlBits = (String) obj;

            obj = sessionManager.getSessionValue(BEIS_MESSAGE_INPUT_AREACODE);
            if (obj != null)
                unpackareaCode = (String) obj;

            obj = sessionManager.getSessionValue(BEIS_MESSAGE_INPUT_NAMESPACE);
            if (obj != null)
                unpackNamespace = (String) obj;

        }

        config.put(BEIS_MESSAGE_INPUT_CHANNEL, origSender);
        config.put(BEIS_MESSAGE_INPUT_CTRLBITS, unpackCtrlBits);
        config.put(BEIS_MESSAGE_INPUT_AREACODE, unpackareaCode);

        if (unpacksecuritykey != null)
            config.put(BEIS_MESSAGE_INPUT_SECKEY, unpacksecuritykey);

        if (unpackNamespace != null)
            config.put(BEIS_MESSAGE_INPUT_NAMESPACE, unpackNamespace);


        if (log.isDebugEnabled()) {
            //日志中不输出密钥
            HashMap<String, String> logConfig = new HashMap<String, String>(config);
            if (logConfig.containsKey(BEIS_MESSAGE_INPUT_SECKEY))
                logConfig.put(BEIS_MESSAGE_INPUT_SECKEY, "******");
            log.debug("BEIS报文解析,获取安全配置信息:[" + logConfig + "]...");
        }
    }

    /**
     * Fetches the "normalSessionManager" component once per converter instance; synchronized so
     * concurrent first calls do one lookup.
     */
    private synchronized void initSessionManager() {
        if (sessionManager == null) {
            ComponentManager manager = ComponentManagerGetter.getManager();
            sessionManager = (SessionManager) manager.getComponent("normalSessionManager");
        }
    }


    /**
     * The parsed root's first child is the document element. Its namespace attribute decides camel
     * case from the fifth segment's first letter, and each of its children is converted into data.
     * A missing attribute or fewer than five segments throws. The namespace is returned in its
     * original case.
     */
    private String commonDataToCD(CommonData root, CompositeData data) {
        CommonData realroot = root.getChild(0);


        String namespace = (String) realroot.getAttribute(this.namespacestr);

        String[] serviceInfoArr = namespace.toUpperCase().split("\\.");

        String serviceScene = serviceInfoArr[4];

        String camelCaseFlag = serviceScene.substring(0, 1);

        boolean isCamelCaseScene = false;

        if (sceneMap.containsKey(camelCaseFlag))
            isCamelCaseScene = true;

        int i = 0;

        for (i = 0; i < realroot.childCount(); i++) {
            CommonData commonData = realroot.getChild(i);
            addChild(commonData, data, false, false, isCamelCaseScene);
        }

        return namespace;
    }

    /**
     * Converts one element into data. An element with children becomes an Array when isArray says
     * so, is flattened into the parent when it is or lies under detailsTag, and otherwise becomes
     * a struct. A leaf becomes a field whose name is converted to upper underscore form under a
     * header, or in a camel-case scene. The field's type comes from the data dictionary.
     */
    private void addChild(CommonData commonData, CompositeData data, boolean isDetailsSubItem, boolean isHeadSubItem,
                          boolean isCamelCaseScene) {
        int childCount = commonData.childCount();
        String nodeName = commonData.getName();
        Field field = null;
        FieldType fieldType = null;
        String nodeValue = null;

        boolean tmpisDetailsSubItem = isDetailsSubItem;
        boolean tmpisHeadSubItem = isHeadSubItem;


        if (log.isDebugEnabled()) {
            log.debug("Execute node:[" + nodeName + "]");
        }

        if (childCount != 0) {

            // The same name reused appends to the existing Array, so repeated elements collect
            // into one array with one struct per element.
            if (isArray(tmpisDetailsSubItem, nodeName, tmpisHeadSubItem)) {
                if (tmpisHeadSubItem)
                    nodeName = nameExchange(nodeName, false);
                Array array = data.getArray(nodeName);
                if (array == null) {
                    array = new Array();
                    data.addArray(nodeName, array);
                } else
                    array = data.getArray(nodeName);
                addArray(commonData, array, tmpisDetailsSubItem, tmpisHeadSubItem, isCamelCaseScene);
            } else {
                // Once this flag is set, every element with children beneath it is treated as an
                // array entry.
                if (nodeName.equals(detailsTag))
                    tmpisDetailsSubItem = true;
                // A header element starts header renaming: "SysHead" becomes "SYS_HEAD" because an
                // underscore is inserted before the capital H.
                if (nodeName.equals(LowerSYSHEAD) || nodeName.equals(LowerAPPHEAD))
                    tmpisHeadSubItem = true;

                if (tmpisHeadSubItem)
                    nodeName = nameExchange(nodeName, false);

                if (log.isDebugEnabled()) {
                    log.debug("this node is a CompositeData");
                }
                // The details element itself is not kept; its children land in the parent, so a
                // leaf directly under it becomes an ordinary field of the parent.
                if (tmpisDetailsSubItem) {
                    //分区处理，去除details层  直接加入到父CD下
                    for (int i = 0; i < childCount; i++) {
                        addChild(commonData.getChild(i), data, tmpisDetailsSubItem, tmpisHeadSubItem, isCamelCaseScene);
                    }
                } else {
                    //继续加入CD
                    CompositeData cd = new CompositeData();
                    data.addStruct(nodeName, cd);
                    for (int i = 0; i < childCount; i++) {
                        addChild(commonData.getChild(i), cd, tmpisDetailsSubItem, tmpisHeadSubItem, isCamelCaseScene);
                    }
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("this node is a Field");
            }

            if (tmpisHeadSubItem)
                //子项转换
                nodeName = nameExchange(nodeName, false);

            // Only leaves are renamed in a camel-case scene; non-header struct and array names
            // keep the XML spelling. Example: "AcctNo" becomes "ACCT_NO".
            if (isCamelCaseScene && !tmpisHeadSubItem)
                nodeName = nameExchange(nodeName, false);

            DictionaryItem dictItem = dataDict.getItem(nodeName);

            if (dictItem == null) {
                fieldType = FieldType.FIELD_STRING;
            } else {
                fieldType = dictItem.getType();
            }
            // An element with no value becomes an empty string.
            if (commonData.getValue() == null) {
                nodeValue = "";
            } else {
                nodeValue = (String) commonData.getValue();
            }

            if (log.isDebugEnabled()) {
                log.debug("addChild execute node:[" + nodeName + "], it's value is:[" + nodeValue + "]");
            }

            if (fieldType == FieldType.FIELD_STRING) {
                String value = nodeValue.trim();
                // Strings are trimmed, then "&nbsp;" becomes a space and "&lt;", "&gt;" and "&amp;"
                // are unescaped, mirroring filterToXML on pack.
                value = filterFromXML(value.replaceAll("&nbsp;", " "));
                field = getStringField(value);
            } else if (fieldType == FieldType.FIELD_DOUBLE) {
                // An empty or non-numeric value throws NumberFormatException, which leaves unpack
                // unwrapped.
                field = DataTools.getDoubleField(Double.parseDouble(nodeValue));
            } else {
                // Dictionary types other than string and double are dropped without adding a
                // field.
                return;
            }
            data.addField(nodeName, field);
        }

    }

    /**
     * 判断该节点在拆包时是否为数组
     *
     * @param tmpisDetailsSubItem
     * @param nodeName
     * @param tmpisHeadSubItem
     * @return true--是数组，false--不是数组--都作为CD
     */
    private boolean isArray(boolean tmpisDetailsSubItem, String nodeName, boolean tmpisHeadSubItem) {
        // Membership of the details subtree overrides everything; in a header only the Ret element
        // qualifies.
        if (tmpisDetailsSubItem) {//明细项全为数组
            return true;
        } else if (tmpisHeadSubItem && nodeName.equals(Ret))//头处理项中只有Ret为数组
        {
            return true;
        }
        return false;
    }

    /**
     * Each call adds exactly one struct to the array, built from one element's children; leaves
     * become fields of that struct.
     */
    private void addArray(CommonData commonData, Array array, boolean isDetailsSubItem,
                          boolean isHeadSubItem, boolean isCamelCaseScene) {
        CompositeData cd = new CompositeData();
        for (int i = 0; i < commonData.childCount(); i++) {
            addChild(commonData.getChild(i), cd, isDetailsSubItem, isHeadSubItem, isCamelCaseScene);
        }
        array.addStruct(cd);
    }

    /**
     * Walks the names of cd and appends one child element per non-null entry. Names become header
     * names at SYS_HEAD or APP_HEAD and stay so for everything below. Header names are turned into
     * camel case, for example "RET_CODE" becomes "RetCode", and so are body field names in a
     * camel-case scene. Non-header arrays go under one shared detailsTag element, and header
     * arrays go directly under data.
     */
    private void CDToCommonData(CompositeData cd, CommonData data, boolean isHeadSubItem,
                                boolean isCamelCaseScene) {
        Iterator it = cd.iterator();

        while (it.hasNext()) {
            String name = (String) it.next();
            boolean tmpisHeadSubItem = isHeadSubItem;
            if (name.equals(SYS_HEAD) || name.equals(APP_HEAD)) {
                tmpisHeadSubItem = true;
            }
            AtomData tempAtom = cd.getObject(name);

            Field nodeField = null;//节点下字段
            String nodeValue = "";

            if (tempAtom == null) {
                //跳过无数据的节点
                continue;
            }

            if (log.isDebugEnabled()) {
                log.debug("CDToCommonData node name is:[" + name + "]");
            }

            CommonData elementData = null;
            if (tmpisHeadSubItem)
                name = nameExchange(name, true);

            if (tempAtom.isField()) {// 字段
                if (log.isDebugEnabled()) {
                    log.debug("this is a field node!");
                }
                // The !tmpisHeadSubItem test keeps a header name from being converted a second
                // time.
                if (isCamelCaseScene && !tmpisHeadSubItem)
                    name = nameExchange(name, true);

                elementData = data.addChild(name);
                nodeField = (Field) tempAtom;

                FieldType fieldType = nodeField.getFieldType();

                // Going through BigDecimal.toPlainString avoids exponent notation: 1.0E10 is
                // written as "10000000000".
                if (fieldType == FieldType.FIELD_DOUBLE) {
                    nodeValue = String.valueOf(nodeField.doubleValue());
                    BigDecimal decimal = new BigDecimal(nodeValue);
                    nodeValue = decimal.toPlainString();
                } else {
                    // "&", "<" and ">" are escaped.
                    nodeValue = filterToXML(nodeField.strValue());
                }
                if (log.isDebugEnabled()) {
                    log.debug("CDToCommonData node:[" + name + "]'s value is:[" + nodeValue + "]");
                }
                elementData.setValue(nodeValue);
                continue;
            } else if (tempAtom.isStruct()) {// 结构
                if (log.isDebugEnabled()) {
                    log.debug("this is a struct node!");
                }
                elementData = data.addChild(name);
                CDToCommonData((CompositeData) tempAtom, elementData, tmpisHeadSubItem, isCamelCaseScene);
                continue;
            } else if (tempAtom.isArray()) {// 数组
                if (log.isDebugEnabled()) {
                    log.debug("this is a array node!");
                }
                Array array = (Array) tempAtom;
                if (!tmpisHeadSubItem)//非报文头数组放入明细标签下
                {
                    // Reused when present, so all body arrays at this level share a single details
                    // element.
                    CommonData detailsdata = data.getChild(detailsTag);
                    if (detailsdata == null) {
                        detailsdata = data.addChild(detailsTag);
                    }
                    tmpisHeadSubItem = false;
                    arrayToCommonData(array, detailsdata, name, tmpisHeadSubItem, isCamelCaseScene);
                } else    //直接加入arrayname下
                {
                    arrayToCommonData(array, data, name, tmpisHeadSubItem, isCamelCaseScene);
                }
            }
        }
    }

    /**
     * Writes one element named arrayName per array entry. A field entry gets the field's value
     * object directly, a struct entry is converted recursively, and a nested array produces nested
     * elements with the same name.
     */
    private void arrayToCommonData(Array array, CommonData data, String arrayName,
                                   boolean isHeadSubItem, boolean isCamelCaseScene) {
        Object value = "";
        Field nodeField = null;
        for (int i = 0; i < array.size(); i++) {
            CommonData arraydata = data.addChild(arrayName);
            AtomData tempAtom = array.getObject(i);
            if (tempAtom.isField()) {
                nodeField = (Field) tempAtom;
                value = nodeField.getValue();
                arraydata.setValue(value);
            } else if (tempAtom.isStruct())
                CDToCommonData((CompositeData) tempAtom, arraydata, isHeadSubItem, isCamelCaseScene);
            else if (tempAtom.isArray())
                arrayToCommonData((Array) tempAtom, arraydata, arrayName, isHeadSubItem, isCamelCaseScene);
        }
    }

    /**
     * 下划线方式的字典项与驼峰写法形式的名称互相转换
     *
     * @param name    :字典项
     * @param isUpper ： true--转为驼峰写法的名称  false--转为大写下划线方式的字典项
     * @return 转换后的名称
     */
    public String nameExchange(String name, boolean isUpper) {
        String resultStr = null;

        StringBuffer sb = new StringBuffer();
        // Camel direction: each underscore-separated part is lowercased with its first letter
        // capitalized, so "SERVICE_CODE" becomes "ServiceCode". An empty part, as from "A__B" or a
        // leading underscore, throws StringIndexOutOfBoundsException.
        if (isUpper) {
            String[] names = name.split("_");
            for (int i = 0; i < names.length; i++) {
                String f = names[i].toLowerCase().substring(0, 1).toUpperCase();
                String o = names[i].toLowerCase().substring(1);
                sb.append(f).append(o);
            }
            resultStr = sb.toString();
        } else {
            // Underscore direction: an underscore goes before every A–Z letter except the first,
            // and the result is uppercased. So "ServiceCode" becomes "SERVICE_CODE", and a name
            // already in capitals like "ID" becomes "I_D".
            char[] names = name.toCharArray();
            for (int i = 0; i < names.length; i++) {
                char tmpChar = names[i];
                if (tmpChar >= 'A' && tmpChar <= 'Z' && i != 0) {
                    sb.append("_");
                }
                sb.append(tmpChar);
            }
            resultStr = sb.toString();
            resultStr = resultStr.toUpperCase();
        }
        return resultStr;
    }

    /**
     * Builds a string Field whose length attribute is the value's length. Null and empty input
     * both produce an empty value with length 0.
     */
    public static Field getStringField(String value) {
        if (null == value || value.equals("")) {
            FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, 0);
            Field field = new Field(fa);
            field.setValue("");
            return field;
        } else {
            FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
            Field field = new Field(fa);
            field.setValue(value);
            return field;
        }
    }


    /**
     * Uses BigDecimal.toString, which can keep an exponent: 1.0E10 gives "1.0E+10", unlike the
     * toPlainString form written by CDToCommonData.
     */
    public static String doubleConvert(double value) {
        BigDecimal decimal = new BigDecimal(Double.toString(value));

        return decimal.toString();
    }

    /**
     * "&" is escaped first so the ampersands introduced for "<" and ">" are not escaped again:
     * "a<b&c" becomes "a&lt;b&amp;c". Null and empty input are returned as is.
     */
    public static String filterToXML(String input) {

        if (input == null)
            return null;
        if (input.length() == 0) {
            return input;
        }

        input = input.replaceAll("&", "&amp;");
        input = input.replaceAll("<", "&lt;");
        input = input.replaceAll(">", "&gt;");

        return input;
    }

    /**
     * "&amp;" is restored last so a doubly escaped "&amp;lt;" becomes "&lt;" rather than "<".
     */
    public static String filterFromXML(String input) {
        if (input == null)
            return null;
        if (input.length() == 0)
            return input;
        input = input.replaceAll("&lt;", "<");
        input = input.replaceAll("&gt;", ">");
        input = input.replaceAll("&amp;", "&");


        return input;
    }

    /**
     * Prints a double and its BigDecimal form, then computes the toPlainString form without
     * printing it; the conversion methods do not call it.
     */
    public static void main(String[] args) {
        double asd = 1231322131.0012312;

        System.out.println("===" + asd);
        BigDecimal orinal2 = new BigDecimal(Double.toString(asd));
        System.out.println("===result ====" + orinal2);

        String nodeValue = String.valueOf(asd);
        BigDecimal decimal = new BigDecimal(nodeValue);
        nodeValue = decimal.toPlainString();


    }
}
