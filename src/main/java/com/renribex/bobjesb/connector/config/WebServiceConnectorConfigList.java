/*
 * Holds the web service channel configurations in one shared instance and produces the WSDL
 * document each channel publishes. setList stores a ConnectorConfig in a list and, when its
 * channel is non-blank, also in a channel-keyed map. If the config's isFILEWSDL attribute is "y",
 * the channel's WSDL file is read at once from a directory under the EAI_HOME system property and
 * cached. getESBWSDL returns that cached WSDL or has genWSDL build a SOAP 1.1, SOAP 1.2 and HTTP
 * description from the operations, reqnodename and resnodename attributes. getResTagName reads the
 * same attributes to find one operation's response element name.
 */
package com.renribex.bobjesb.connector.config;

import com.renribex.bobjesb.webservice.wsdl.ESBWSDL;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description: 存放ConnectorConfig列表
 * 存放对应WebService服务发布的wsdl文件列表
 */
public class WebServiceConnectorConfigList {
    //logger
    private static Log log = LogFactory.getLog(WebServiceConnectorConfigList.class);

    //wsdl配置相对路径
    private static String RelativePath = "../../bj_conf/frameworkdist/channel/convert/";
    /**
     * genWSDL uses this as both the ns prefix and the targetNamespace when the channel has no
     * namespace attribute or an empty one.
     */
    public static String DefaultTargetNamespace = "http://ws.gateway-host.example/esb/gateway";
    /** EAI_HOME变量名 */
    public static final String EAIHOME = "EAI_HOME";
    /** namespace属性key */
    public static final String NAMESPACE = "namespace";
    /** 方法名称列表属性key值  */
    public static String OPERS = "operations";
    /** 请求根节点名称列表属性key值  */
    public static String REQNODENAME = "reqnodename";
    /** 响应根节点名称列表属性key值  */
    public static String RESNODENAME = "resnodename";
    /** 服务名称、用于替换wsdl服务地址中的主机名 */
    public static String SERVERNAME = "servername";

    //唯一操作对象
    private static WebServiceConnectorConfigList ccl = new WebServiceConnectorConfigList();


    //存放对象
    private List list = null;

    //存放ConnectorConfig中的内容
    private HashMap<String, ConnectorConfig> map = null;

    //存放WSDL链表
    private List<ESBWSDL> wsdlList = null;

    //存放channel 和　wsdl 的映射关系
    private HashMap<String, ESBWSDL> esbWSDLMap = null;

    /**
     * 构造函数
     */
    public WebServiceConnectorConfigList() {
        //实例化变量
        map = new HashMap<String, ConnectorConfig>();
        // All four collections are created empty here, so the getters never return null; list and
        // map are filled together by setList, while wsdlList and esbWSDLMap are filled only by
        // loadWSDLFile.
        list = new ArrayList();
        esbWSDLMap = new HashMap<String, ESBWSDL>();
        wsdlList = new ArrayList<ESBWSDL>();
    }

    //返回唯一实例
    public static WebServiceConnectorConfigList getInstance() {
        // Returns the instance created when the class loads; the constructor is still public, so a
        // separately built instance, as in main, shares none of these collections.
        return ccl;
    }

    //填加对象
    public void setList(ConnectorConfig cc) {
        // A null config is only logged. A config with a blank channel still goes into list, but
        // setMap keeps it out of the map, so getConnectorConfig cannot find it.
        if (null != cc) {
            list.add(cc);
            //同时把数据set到map中
            this.setMap(cc);
        } else {
            if (log.isWarnEnabled()) {
                log.warn("WebService通讯接入的配置为空，不往集合中添加！");
            }
        }
    }

    /**
     * Returns the live list, not a copy; it holds every non-null config added, including more than
     * one for the same channel.
     */
    public List getList() {
        return list;
    }

    /**
     * 提供给外层获取WSDL列表
     *
     * @return
     */
    public List getWSDLList() {
        // Only file-loaded WSDLs are in this list; WSDLs built by genWSDL are returned to the
        // caller and never added here.
        return wsdlList;
    }

    //把提供的数据set到map中
    private void setMap(ConnectorConfig cc) {
        String channel = cc.getChannel();
        // Blank or null channels are skipped because the channel is the key for both maps and part
        // of the WSDL file path; a second config for the same channel replaces the first in map.
        if ((null != channel) && (!channel.trim().equals(""))) {
            //保存到map集合中
            map.put(channel, cc);
            //判读该渠道是否使用自定义wsdl文件作为服务实现，将配置信息中的自定义wsdl加载到缓存中
            HashMap configMap = cc.getAttributes();
            // The value is compared case-insensitively after toString, so "Y" and "y" both load
            // the file; any other value, or none, leaves the WSDL to be generated on request.
            Object obj = configMap.get("isFILEWSDL");
            if (obj != null && "y".equalsIgnoreCase(obj.toString())) {
                loadWSDLFile(channel, cc);
            }
        }
    }

    /**
     * 加载自定义的WSDL文件
     *
     * @param channel
     * @param cc
     */
    private void loadWSDLFile(String channel, ConnectorConfig cc) {
        if (log.isInfoEnabled()) {
            log.info("[Web Service]加载渠道:[" + channel + "]配置，该渠道使用文件WSDL...");
        }
        // A relativePath attribute replaces the default directory placed under EAI_HOME.
        Object tmpobj = cc.getAttributes().get("relativePath");
        String relativePath = RelativePath;
        if (tmpobj != null) {
            relativePath = (String) tmpobj;
        }
        String eaiHome = System.getProperty(EAIHOME);
        // The path is EAI_HOME/relativePath/channel/channel.wsdl; for example EAI_HOME /opt/eai,
        // relativePath conf and channel SBTS give /opt/eai/conf/SBTS/SBTS.wsdl on a system whose
        // separator is /.
        String wsdlFileName = eaiHome
                + File.separator
                + relativePath
                + File.separator
                + channel
                + File.separator
                + channel
                + ".wsdl";
        File file = new File(wsdlFileName);
        // A missing file is only logged and nothing is cached, so later getESBWSDL calls reach
        // genWSDL, which retries the file because the attribute is still "y" and returns null if
        // it is still absent.
        if (!file.exists()) {
            if (log.isWarnEnabled()) {
                log.warn("[Web Service]加载渠道:[" + channel
                        + "]配置,WSDL文件:[" + wsdlFileName + "]未找到...");
            }
        } else {
            try (FileInputStream wsdlin = new FileInputStream(file)) {
                // The byte array is sized from available() and filled by one read call; the bytes
                // are stored as they are, without parsing.
                byte[] wsdlBytes = new byte[wsdlin.available()];
                wsdlin.read(wsdlBytes);
                ESBWSDL wsdl = new ESBWSDL();
                wsdl.setChannel(channel);
                // Only this file path sets a target namespace on the ESBWSDL object; genWSDL
                // writes the namespace into the XML text instead.
                Object namespaceobj = cc.getAttributes().get(NAMESPACE);
                if (namespaceobj != null) {
                    String targetNamespace = (String) namespaceobj;
                    wsdl.setTargetNamespace(targetNamespace);
                }
                wsdl.setWsdl(wsdlBytes);
                // The WSDL goes into both the list and the channel map; loading the same channel
                // twice adds a second list entry while the map keeps the latest.
                wsdlList.add(wsdl);
                esbWSDLMap.put(channel, wsdl);
            } catch (FileNotFoundException e) {
                if (log.isErrorEnabled()) {
                    log.error("[Web Service]加载渠道:[" + channel
                            + "]WSDL文件:[" + wsdlFileName
                            + "]捕获[FileNotFoundException]异常!", e);
                }
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("[Web Service]加载渠道:[" + channel
                            + "]WSDL文件:[" + wsdlFileName
                            + "]捕获[IOException]异常!", e);
                }
            }
        }
    }

    /**
     * 获取ConnectorConfig对象
     *
     * @param channel
     * @return
     */
    public ConnectorConfig getConnectorConfig(String channel) {
        return (ConnectorConfig) map.get(channel);
    }

    /**
     * getESBWSDL 根据渠道，获取wsdl
     *
     * @param channel
     * @param serverurl, 服务的地址
     * @return
     */
    public ESBWSDL getESBWSDL(String channel, String serverurl) {
        // A cached file WSDL wins and serverurl is ignored; otherwise genWSDL builds the document
        // and serverurl becomes the base of its endpoint addresses.
        ESBWSDL esbwsdl = esbWSDLMap.get(channel);
        if (esbwsdl == null) {
            //未找到WSDL定义，则生成WSDL文档
            esbwsdl = genWSDL(channel, serverurl);
        }
        // Null comes back when genWSDL finds no config or invalid operation lists. Generated
        // results are not cached, so each call rebuilds the document for the serverurl given.
        return esbwsdl;
    }

    /**
     * Builds one channel config with two operations and file loading turned off, registers it on a
     * fresh instance through setMap, and prints the generated WSDL.
     */
    public static void main(String argv[]) {
        ConnectorConfig cc = new ConnectorConfig();
        cc.setChannel("SBTS");
        cc.setAttributes("isFILEWSDL", "n");
        cc.setAttributes(NAMESPACE, "http://ws.apache.org/axis2");
        cc.setAttributes(OPERS, "withBankDz,toBankBjData");
        cc.setAttributes(REQNODENAME, "xml,xml");
        cc.setAttributes(RESNODENAME, "return,return");
        cc.setAttributes(SERVERNAME, "testserver");
        WebServiceConnectorConfigList cl = new WebServiceConnectorConfigList();
        cl.setMap(cc);
        System.out.println(new String(cl.getESBWSDL("SBTS", "http://10.160.11.196:17501/esb_gateway").getWsdl()));

    }

    /**
     * 动态生成WSDL文档
     *
     * @param channel
     * @param serverurl, 服务的地址
     * @return
     */
    private ESBWSDL genWSDL(String channel, String serverurl) {
        // Only configs registered through setMap with a non-blank channel can be found here.
        ConnectorConfig cc = map.get(channel);
        if (cc == null) {
            if (log.isErrorEnabled()) {
                log.error("[Web Service]生成WSDL文件:["
                        + channel + "]配置的ConnectorConfig不存在");
            }
            return null;
        }
        //判读该渠道是否使用自定义wsdl文件作为服务实现，将配置信息中的自定义wsdl加载到缓存中
        String isFILEWSDL = (String) cc.getAttributes().get("isFILEWSDL");
        // Reaching this branch means nothing was cached for the channel, so the file load is
        // retried; the result is whatever that retry cached, possibly null.
        if ("y".equalsIgnoreCase(isFILEWSDL)) {
            loadWSDLFile(channel, cc);
            return esbWSDLMap.get(channel);
        }

        StringBuffer buffer = new StringBuffer();
        String namespace = (String) cc.getAttributes().get(NAMESPACE);
        //未设置命名空间，使用默认的命名空间
        if (namespace == null || namespace.length() == 0) {
            if (log.isWarnEnabled()) {
                log.warn("[Web Service]生成WSDL文件:[" + channel
                        + "]未配置namespace使用默认的namespace");
            }
            namespace = DefaultTargetNamespace;
        }

        // The namespace fills both the ns prefix and targetNamespace, and every message, portType
        // and binding reference below uses the ns prefix, so the two must stay equal.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\" xmlns:soap12=\"http://schemas.xmlsoap.org/wsdl/soap12/\" xmlns:http=\"http://schemas.xmlsoap.org/wsdl/http/\" xmlns:ns1=\"http://org.apache.axis2/xsd\" xmlns:wsaw=\"http://www.w3.org/2006/05/addressing/wsdl\" xmlns:ns=\"" + namespace + "\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" targetNamespace=\""
                + namespace + "\">");
        // The schema shares the target namespace, which lets the message parts refer to ns:oper
        // elements.
        buffer.append(
                "<wsdl:types><xs:schema attributeFormDefault=\"qualified\" elementFormDefault=\"unqualified\" targetNamespace=\"")
                .append(namespace).append("\">");
        //对外开放的方法列表，多个方法用“，”分隔
        String opers = (String) cc.getAttributes().get(OPERS);
        //请求根节点名称列表，多个根节点在opers中位置一一对应，用“，”分隔
        String reqName = (String) cc.getAttributes().get(REQNODENAME);
        //响应根节点名称列表，多个根节点在opers中位置一一对应，用“，”分隔
        String resName = (String) cc.getAttributes().get(RESNODENAME);
        //服务名称，用于替换wsdl服务地址中的主机名
        String serverName = (String) cc.getAttributes().get(SERVERNAME);
        // A null or blank servername leaves serverurl unchanged.
        if (null != serverName && serverName.trim().length() > 0) {
            serverName = serverName.trim();
            //替换服务地址中的主机名
            int index = serverurl.indexOf(":", 6);
            if (index > 6) {
                serverurl = "http://" + serverName + serverurl.substring(index);
            }
        }
        //如果配置的方法名、请求名或响应名节点列表为空
        if (opers == null || opers.length() == 0 || reqName == null || reqName.length() == 0 || resName == null || resName.length() == 0) {
            if (log.isErrorEnabled()) {
                log.error("[Web Service]生成WSDL文件:[" + channel + "]配置的方法、请求、响应根节点名称列表字符串存在空值,[opers:" + opers + "],[reqName:" + reqName + "],[resName:" + resName + "]");
            }
            // The partly built buffer is dropped and the caller gets null.
            return null;
        }
        //方法名与请求名一一对应
        String[] operArray = opers.split(",", -1);
        String[] reqArray = reqName.split(",", -1);
        String[] resArray = resName.split(",", -1);
        // The three lists need equal counts because entry i of each describes the same operation.
        if (operArray.length != reqArray.length || operArray.length != resArray.length) {
            if (log.isErrorEnabled()) {
                log.error("[Web Service]生成WSDL文件:[" + channel + "]配置的方法、请求、响应根节点名称列表项目数不一致,[opers.length:" + opers.length() + "],[reqName.length:" + reqName.length() + "],[resName.length:" + resName.length() + "]");
            }
            return null;
        }
        // %1$s is the wrapper element name and %2$s the single optional, nillable string child
        // inside it.
        String typeString = "<xs:element name=\"%1$s\"><xs:complexType><xs:sequence><xs:element minOccurs=\"0\" name=\"%2$s\" nillable=\"true\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element>";
        for (int i = 0; i < operArray.length; i++) {
            String oper = operArray[i];
            String req = reqArray[i];
            String res = resArray[i];
            // An empty operation or request name aborts the whole document; an empty response name
            // is allowed and handled below.
            if (oper == null || oper.length() == 0 || req == null || req.length() == 0) {
                if (log.isErrorEnabled()) {
                    log.error("[Web Service]生成WSDL文件:[" + channel + "]配置的方法、请求根节点名称不能为空,[oper:" + oper + "],[reqName:" + reqName + "],[resName:" + res + "]");
                }
                return null;
            }
            // For operation withBankDz with request xml and response return, this writes element
            // withBankDz wrapping xml, then withBankDzResponse wrapping return.
            buffer.append(String.format(typeString, oper, req));
            if (res != null && res.length() > 0) {
                buffer.append(String.format(typeString, oper + "Response", res));
            } else {
                // An empty response name gives a Response element with an empty sequence, so the
                // output message still has an element to refer to.
                buffer.append("<xs:element name=\"").append(oper).append("Response\"><xs:complexType><xs:sequence/></xs:complexType></xs:element>");
            }
        }
        buffer.append("</xs:schema></wsdl:types>");
        // Each operation gets a Request and a Response message whose single part points at the
        // matching schema element written above.
        String messageString = "<wsdl:message name=\"%1$s\"><wsdl:part name=\"parameters\" element=\"ns:%2$s\"/></wsdl:message>";
        for (int i = 0; i < operArray.length; i++) {
            String oper = operArray[i];
            buffer.append(String.format(messageString, oper + "Request", oper));
            buffer.append(String.format(messageString, oper + "Response", oper + "Response"));
        }
        // Port type, binding and service names all derive from the channel; SBTS gives
        // SBTSWebServicePortType and SBTSWebServiceSoap11Binding.
        buffer.append("<wsdl:portType name=\"").append(channel).append("WebServicePortType\">");
        for (int i = 0; i < operArray.length; i++) {
            String oper = operArray[i];
            // Input and output actions are urn:oper and urn:operResponse, matching the soapAction
            // set in the SOAP 1.1 binding.
            buffer.append("<wsdl:operation name=\"").append(oper).append("\">")
                    .append("<wsdl:input message=\"ns:").append(oper).append("Request\" wsaw:Action=\"urn:").append(oper).append("\"/>");
            buffer.append("<wsdl:output message=\"ns:").append(oper).append("Response\" wsaw:Action=\"urn:").append(oper).append("Response\"/>");
            buffer.append("</wsdl:operation>");
        }
        buffer.append("</wsdl:portType>");
        buffer.append("<wsdl:binding name=\"").append(channel).append("WebServiceSoap11Binding\" type=\"ns:").append(channel).append("WebServicePortType\">");
        buffer.append("<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
        for (int i = 0; i < operArray.length; i++) {
            String oper = operArray[i];
            buffer.append("<wsdl:operation name=\"").append(oper).append("\"><soap:operation soapAction=\"urn:").append(oper).append("\" style=\"document\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input>");
            buffer.append("<wsdl:output><soap:body use=\"literal\"/></wsdl:output>");
            buffer.append("</wsdl:operation>");
        }
        buffer.append("</wsdl:binding>");

        //Soap12Binding
        buffer.append("<wsdl:binding name=\"").append(channel).append("WebServiceSoap12Binding\" type=\"ns:").append(channel).append("WebServicePortType\">");
        // The SOAP 1.2 binding lists the same operations with literal bodies but without a
        // soapAction.
        buffer.append("<soap12:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"/>");
        for (int i = 0; i < operArray.length; i++) {
            String oper = operArray[i];
            buffer.append("<wsdl:operation name=\"").append(oper).append("\"><wsdl:input><soap12:body use=\"literal\"/></wsdl:input>");
            buffer.append("<wsdl:output><soap12:body use=\"literal\"/></wsdl:output>");
            buffer.append("</wsdl:operation>");
        }
        buffer.append("</wsdl:binding>");
        //HttpBinding
        buffer.append("<wsdl:binding name=\"").append(channel).append("WebServiceHttpBinding\" type=\"ns:").append(channel).append("WebServicePortType\">");
        buffer.append("<http:binding verb=\"POST\"/>");
        for (int i = 0; i < operArray.length; i++) {
            String oper = operArray[i];
            // The HTTP binding posts to channelWebService/oper and declares text/xml content for a
            // part named after the operation.
            buffer.append("<wsdl:operation name=\"").append(oper).append("\"><http:operation location=\"").append(channel).append("WebService/").append(oper).append("\"/><wsdl:input><mime:content part=\"").append(oper).append("\" type=\"text/xml\"/></wsdl:input>");
            buffer.append("<wsdl:output><mime:content part=\"").append(oper).append("\" type=\"text/xml\"/></wsdl:output>");
            buffer.append("</wsdl:operation>");
        }
        buffer.append("</wsdl:binding>");
        //serverAddress
        buffer.append("<wsdl:service name=\"").append(channel).append("WebService\">");
        buffer.append("<wsdl:port name=\"").append(channel).append("WebServiceHttpSoap11Endpoint\" binding=\"ns:").append(channel).append("WebServiceSoap11Binding\">")
                .append("<soap:address location=\"").append(serverurl).append("/services/").append(channel).append("WebService.").append(channel).append("WebServiceHttpSoap11Endpoint/\"/></wsdl:port>");
        buffer.append("<wsdl:port name=\"").append(channel).append("WebServiceHttpSoap12Endpoint\" binding=\"ns:").append(channel).append("WebServiceSoap12Binding\">")
                .append("<soap12:address location=\"").append(serverurl).append("/services/").append(channel).append("WebService.").append(channel).append("WebServiceHttpSoap12Endpoint/\"/></wsdl:port>");
        buffer.append("<wsdl:port name=\"").append(channel).append("WebServiceHttpEndpoint\" binding=\"ns:").append(channel).append("WebServiceHttpBinding\">")
                .append("<http:address location=\"").append(serverurl).append("/services/").append(channel).append("WebService.").append(channel).append("WebServiceHttpEndpoint/\"/></wsdl:port>");
        buffer.append("</wsdl:service></wsdl:definitions>");
        //创建wsdl对象
        ESBWSDL wsdl = new ESBWSDL();
        try {
            wsdl.setChannel(channel);
            // The text is encoded as UTF-8 to match the encoding named in the XML declaration at
            // the top.
            wsdl.setWsdl(buffer.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
                log.error("[Web Service]生成WSDL文件:转换WSDL到字节数组异常", e);
            }
        }
        return wsdl;
    }

    /**
     * 获取指定方法名对应的响应根节点名称
     *
     * @param cc,     渠道配置类
     * @param operName,方法名
     * @return
     */
    public static String getResTagName(
            ConnectorConfig cc,
            String operName) {
        // It reads the same operations and resnodename attributes genWSDL uses, so it can resolve
        // a response name from any config without the shared instance.
        String opers = (String) cc.getAttributes().get(OPERS);
        String resName = (String) cc.getAttributes().get(RESNODENAME);
        if (opers != null && resName != null) {
            String[] operArray = opers.split(",");
            String[] resArray = resName.split(",");
            for (int i = 0; i < operArray.length; i++) {
                // The first matching operation decides the result; a missing attribute, an
                // unlisted operation or an empty response name all give null.
                if (operArray[i].equals(operName)) {
                    // 末尾的空响应名会被split丢弃，需检查下标
                    if (i < resArray.length && resArray[i].length() > 0) {
                        return resArray[i];
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }
}//end of class
