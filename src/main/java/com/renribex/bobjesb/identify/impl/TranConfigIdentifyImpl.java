/*
 * Decides whether a message belongs to a configured transaction by checking an ordered list of
 * conditions, added through setCondition, against either a raw byte message or a CompositeData
 * tree. Both match methods walk the list in insertion order and stop at the first condition that
 * fails, so true needs at least one condition and every one of them matching. For bytes, each
 * condition's position and length select a slice that is decoded with the configured encoding; for
 * trees, the position is a dotted path resolved by getPositionValue. A missing condition part or a
 * decoding failure raises TranConnoisseurException with a code from 1901 to 1906.
 */
package com.renribex.bobjesb.identify.impl;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.exception.app.TranConnoisseurException;
import com.renribex.integrator.channel.platform.identify.config.TranConfig;
import com.renribex.integrator.channel.platform.identify.others.Condition;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务TDF识别接口TranConfig实现
 * 
 */
public class TranConfigIdentifyImpl implements TranConfig {
    private Log log = LogFactory.getLog(TranConfigIdentifyImpl.class);

    /**
     * 交易代码
     */
    private String tranID;
    /**
     * 服务代码
     */
    private String serviceID;
    /**
     * TDF映射器ID
     */
    private String mappingID;
    /**
     * 原报文编码字符集
     */
    private String encoding;
    /**
     * 判断条件集合
     */
    private ArrayList conditions = new ArrayList();

    /**
     * 获取交易代码
     * 
     * @return 交易代码
     */
    public String getTranID() {
        return tranID;
    }

    /**
     * 设置交易代码
     * 
     * @param id
     *            交易代码
     */
    public void setTranID(String id) {
        this.tranID = id;

    }

    /**
     * 获取服务代码
     * 
     * @return 服务代码
     */
    public String getServiceID() {
        return serviceID;
    }

    /**
     * 设置服务代码
     * 
     * @param id
     *            服务代码
     */
    public void setServiceID(String id) {
        this.serviceID = id;
    }

    /**
     * 获取映射器ID
     * 
     * @return 映射器ID
     */
    public String getMappingID() {
        return mappingID;
    }

    /**
     * 设置映射器ID
     * 
     * @param id
     *            映射器id
     */
    public void setMappingID(String id) {
        this.mappingID = id;
    }

    /**
     * 获取原报文编码字符集
     * 
     * @return 原报文编码字符集
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * 设置原报文编码字符集
     * 
     * @param encoding
     *            原报文编码字符集
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * 比对一条报文
     * 
     * @param message
     *            待比对的原报文
     * @return 比对结果
     */
    public boolean match(byte[] message) {
        if (log.isInfoEnabled())
            log.info("条件比对方法开始执行！");

        Condition condition = null;
        String pos = null;
        int position = 0;
        int length = 0;
        String value = null;
        String encoding = null;
        String substr = null;
        boolean flag = false;

        // flag starts false, so an empty condition list returns false. It becomes true only after
        // a condition matches and is reset to false before each break, so the final value is true
        // only when every condition matched.
        for (int i = 0; i < conditions.size(); i++) {
            condition = getCondition(i);
            pos = getPosition(condition);

            try {
                // A non-numeric position ends the whole match with false rather than moving on to
                // the next condition.
                position = Integer.parseInt(pos);

            } catch (NumberFormatException e) {
                if (log.isErrorEnabled())
                    log.error("获取的截取位置不符合截取条件，跳过此比对条件！", e);
                flag = false;
                break;
            }

            // getLength parses with Integer.parseInt outside any try, so a non-numeric length
            // propagates as NumberFormatException instead of giving false.
            length = getLength(condition);
            value = getValue(condition);
            // The encoding is read again for each condition and must be set before matching,
            // otherwise getMsgEncoding throws code 1905.
            encoding = getMsgEncoding();

            if (log.isDebugEnabled()) {
                log.debug("获取的条件截取起始位置为：[" + position + "]");
                log.debug("获取的条件截取长度为：[" + length + "]");
                log.debug("获取的条件比对值为：[" + value + "]");
                log.debug("获取的编码字符集为：[" + encoding + "]");
            }

            try {
                substr = getSubMessage(position, length, encoding, message);

                if (log.isDebugEnabled())
                    log.debug("从报文中截取的比对信息为：[" + substr + "]");

            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled())
                    log.error("截取报文比对信息时，报文转码错误，抛出服务识别异常！");

                // A charset name the JVM does not support aborts the match with code 1906 instead
                // of a false result.
                throw new TranConnoisseurException("1906");
            }

            // The comparison is exact and case-sensitive, so any padding inside the slice must
            // also be in the configured value; for example, slice "AB " does not equal value "AB".
            if (substr.equals(value)) {
                flag = true;
            } else {
                flag = false;
                break;
            }

        }

        if (log.isInfoEnabled())
            log.info("条件比对方法执行完毕，比对结果为：[" + flag + "]");

        return flag;
    }

    /**
     * 比对一个域树
     * 
     * @param data
     *            待比对的域
     * @return 比对结果
     */
    public boolean match(CompositeData data) {
        if (log.isInfoEnabled())
            log.info("条件比对方法开始执行！");

        Condition condition = null;
        String position = null;
        String posvalue = null;
        String value = null;
        boolean flag = false;

        // Only position and value are read here, because the length and the encoding are not used,
        // so tree conditions work without them.
        for (int i = 0; i < conditions.size(); i++) {
            condition = getCondition(i);
            position = getPosition(condition);
            value = getValue(condition);

            if (log.isDebugEnabled()) {
                log.debug("获取的条件比对条件为：[" + position + "]");
                log.debug("获取的条件比对值为：[" + value + "]");
            }

            posvalue = getPositionValue(data, position);
            // A path that cannot be resolved counts as a mismatch and stops the loop.
            if (posvalue == null) {
                flag = false;
                break;
            }

            if (posvalue.equals(value)) {
                flag = true;
            } else {
                flag = false;
                break;
            }
        }

        if (log.isDebugEnabled())
            log.debug("条件比对结果为：[" + flag + "]");

        return flag;
    }

    /**
     * 获取Condition
     * 
     * @param i
     *            第i个condition
     * @return condition
     */
    private Condition getCondition(int i) {
        // The loop bounds keep i in range, so only a null entry stored through setCondition can
        // lead to code 1901.
        Condition condition = (Condition) conditions.get(i);

        if (condition == null) {
            if (log.isDebugEnabled())
                log.debug("服务识别时未获取到判断条件，抛出服务识别异常！");

            throw new TranConnoisseurException("1901");
        }

        return condition;
    }

    /**
     * 获取比对条件
     * 
     * @param condition
     *            比对条件
     * @return 比对条件
     */
    private String getPosition(Condition condition) {
        // For byte matching this must be a decimal offset; for tree matching it is a field path.
        String pos = condition.getPosition();

        if (pos == null) {
            if (log.isDebugEnabled()) {
                log.debug("未获取到比对条件信息，抛出服务识别异常!");
            }

            throw new TranConnoisseurException("1902");
        }

        return pos;
    }

    /**
     * 获取对象树所对应位置的值
     * 
     * @param data
     *            对象树
     * @param position
     *            位置
     * @return 域值
     */
    private String getPositionValue(CompositeData data, String position) {
        String posvalue = null;

        // Only the first dot splits the path, and the rest is resolved recursively on the child. A
        // dot at index 0 is not treated as a separator, so such a path goes to the leaf lookup.
        int point = position.indexOf('.');
        if (point > 0) {
            String str = position.substring(0, point);
            int i = str.indexOf('[');
            int j = str.indexOf(']');

            // Example: "list[1].name" gives point 7, str "list[1]", i 4 and j 6, so array "list"
            // is indexed at 1 and the part after "]." is "name". j+2 works because str starts at
            // the same offset as position.
            if (i > 0) {
                String astr = str.substring(0, i);
                if (data.getObject(astr).isArray()) {
                    int k = Integer.parseInt(str.substring(i + 1, j));
                    Array array = data.getArray(astr);
                    CompositeData cd = array.getStruct(k);
                    String pos = position.substring(j + 2);
                    posvalue = getPositionValue(cd, pos);
                }
            } else {
                // Example: "head.code" looks up struct "head" and resolves "code" inside it. If
                // the object is not a struct here, or not an array in the branch above, posvalue
                // stays null and the condition fails.
                if (data.getObject(str).isStruct()) {
                    String pos = position.substring(point + 1);
                    CompositeData cd = data.getStruct(str);
                    posvalue = getPositionValue(cd, pos);
                }
            }
        } else {
            if (data.contains(position)) {
                // Leaf values are compared in their string form from strValue.
                posvalue = data.getField(position).strValue();
            } else {
                if (log.isDebugEnabled())
                    log.debug("数据中不存在以[" + position + "]命名的域，跳过此条件！");

                return null;
            }
        }

        return posvalue;
    }

    /**
     * 获取距离比对起始位置长度
     * 
     * @param condition
     *            比对条件
     * @return 比对长度
     */
    private int getLength(Condition condition) {
        String len = condition.getLength();

        if (len == null) {
            if (log.isDebugEnabled()) {
                log.debug("未获取到条件截取长度，抛出服务识别异常!");
            }

            throw new TranConnoisseurException("1903");
        }

        int length = Integer.parseInt(len);
        return length;
    }

    /**
     * 获取比对值
     * 
     * @param condition
     *            比对条件
     * @return 比对值
     */
    private String getValue(Condition condition) {
        String value = condition.getValue();

        if (value == null) {
            if (log.isDebugEnabled())
                log.debug("未获取到条件比对值，抛出服务识别异常!");

            throw new TranConnoisseurException("1904");
        }

        return value;
    }

    /**
     * 获取用于截取比对信息的编码字符集
     * 
     * @return 用于截取比对信息的编码字符集
     */
    private String getMsgEncoding() {
        String encoding = getEncoding();

        if (encoding == null) {
            if (log.isDebugEnabled()) {
                log.debug("比对条件时未获取到原报文编码字符集，抛出服务识别异常!");
            }

            throw new TranConnoisseurException("1905");
        }

        return encoding;
    }

    /**
     * 截取报文中的一段信息
     * 
     * @param position
     *            截取起始位置
     * @param length
     *            截取长度
     * @param encoding
     *            编码
     * @param message
     *            报文
     * @return 字符串
     * @throws UnsupportedEncodingException
     *             编码异常
     */
    private String getSubMessage(int position, int length, String encoding,
            byte[] message) throws UnsupportedEncodingException {
        // The buffer always has the requested length, so a negative length throws
        // NegativeArraySizeException before the range check.
        byte[] leftmsg = new byte[length];
        String backStr;

        // Bytes are copied only when the whole range fits. With a 10-byte message, position 2 and
        // length 3 copy bytes 2 to 4. Position 8 and length 3 would need 11 bytes, so the buffer
        // is left uncopied but is still decoded and compared.
        if ((position < message.length)
                && (position + length <= message.length)) {
            System.arraycopy(message, position, leftmsg, 0, leftmsg.length);
        } else {
            if (log.isDebugEnabled())
                log.debug("报文的截取起始位置大于报文的长度，无法截取！");

        }

        backStr = new String(leftmsg, encoding);
        return backStr;
    }

    /**
     * 设置判断条件
     * 
     * @param condition
     *            条件
     */
    public void setCondition(Condition condition) {
        // Conditions are checked in the order they are added, and duplicates are kept and checked
        // again.
        conditions.add(condition);
    }
}
