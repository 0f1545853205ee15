/*
 * Writes string fields of a CompositeData into an OutputPacket as XML key/value fragments; unpack
 * does nothing, so data and packet are left untouched when reading. pack fills the BODYVALUE
 * template from XmlDefaultConfig with the field name and the XML-escaped value. It then writes the
 * fragment into a fixed slot of config-length bytes, using the encoding, fill character and
 * alignment set by the setters.
 */
package com.renribex.bobjesb.conv.fieldconv;

import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.fieldconv.DefaultFieldConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.dc.util.pack.PackUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XML报文域转换类,处理域的pack/unpack
 * 
 * <p>
 * Title:XmlFieldConverter
 * </p>
 * <p>
 * Description: ESB
 * </p>
 */
public class XmlFieldConverter extends DefaultFieldConverter {
    /** 所使用到的日志类对象接口	 */
    private static Log log = LogFactory
            .getLog(XmlFieldConverter.class);
    
    /** 默认字符串处理使用GBK的编码	 */
    private String encoding = "gbk";
    
    /** 默认为空格	 */
    private char fill_char = ' ';
    
    /** 默认左对齐	 */
    private boolean left_align = true;
    
    /**
     * 编码
     * 
     * @param encoding
     */
    public void setEncoding(String encoding) {
        // Charset name passed to PackUtils.put_string when the fragment is written; the default is
        // "gbk".
        this.encoding = encoding;
    }

    /**
     * 填充字符
     * 
     * @param fill_char
     */
    public void setFillChar(char fill_char) {
        this.fill_char = fill_char;
    }
    
    /**
     * 左右对齐
     * @param left_align 
     */
    public void setLeftAlign(boolean left_align){
        this.left_align = left_align;
    }

    /**
     * 构造函数
     */
    public XmlFieldConverter() {
        // Passes "String" to the DefaultFieldConverter constructor; pack itself checks the type in
        // each FieldIOConfig.
        super("String");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dc.eai.conv.fieldconv.DefaultFieldConverter#unpack(com.dc.eai.conv.InputPacket,
     *      com.dc.eai.data.CompositeData, com.dc.eai.config.FieldIOConfig)
     */
    public void unpack(InputPacket packet, CompositeData data,
            FieldIOConfig config) {
        // 不做拆包处理
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dc.eai.conv.fieldconv.DefaultFieldConverter#pack(com.dc.eai.conv.OutputPacket,
     *      com.dc.eai.data.CompositeData, com.dc.eai.config.FieldIOConfig)
     */
    public void pack(OutputPacket packet, CompositeData data,
            FieldIOConfig config) {
        Field value = data.getField(config.getName());
        // A field whose value is null writes nothing and leaves the offset unchanged.
        if( value.getValue() == null){
            return;
        }

        FieldType ftype = config.getType();
        if (log.isDebugEnabled()){
            log.debug("域打包(String方式)开始");
        }
        if (log.isDebugEnabled()){
            log.debug( "Type = "+ftype + ", Value = " + data.getField(config.getName()) );
        }
        // Any type other than FIELD_STRING writes nothing and leaves the offset unchanged.
        if(ftype == FieldType.FIELD_STRING){
            //对字符串进行打包
            if (log.isDebugEnabled()){
                log.debug("对字符串进行打包");
            }
            String fieldName = config.getName();             
            String fieldValue = value.strValue();
            String de_value = XmlDefaultConfig.BODYVALUE;
            // The name is inserted before the escaped value. For name ACCT and value A&B the
            // fragment becomes <key><name>ACCT</name><value>A&amp;B</value></key>.
            String xmlValue = de_value.replaceAll("fieldName",fieldName);
            fieldValue = xmlValue.replace("fieldValue", escapeXml(fieldValue));            
            int length = config.getLength();
            // The slot is config length bytes whatever the fragment's size, and the offset
            // advances by exactly that amount.
            packet.ensure(length);
            
            PackUtils.put_string(packet.getBuff(), packet.getOffset(),fieldValue, length,encoding, fill_char, left_align);
            packet.advance(length);
        
        }
        if (log.isDebugEnabled()){
            log.debug("Packet = " + packet.getBuff());
        }
        if (log.isDebugEnabled()){
            log.debug("域打包(String方式)结束");
        }
    }

    /**
     * 对XML文本内容中的特殊字符进行转义
     * @param text 原始文本
     * @return 转义后的文本
     */
    private static String escapeXml(String text) {
        // Null yields an empty string.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each of the five XML-special characters is replaced by its predefined entity, so
            // "a<b" becomes "a&lt;b"; all other characters are copied unchanged.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
