/*
 * Converts between an SOH-delimited tabular packet and CompositeData, driven by an IOConfig shaped
 * as a struct whose first item is an array of field structs. pack reads the "details" array of the
 * struct named by body and takes column names from the row-0 fields that have values. It writes
 * the head marker, a zero-padded five-digit length, the column and row counts, the names and then
 * the row values, ending each token with SOH. unpack splits that layout back into a names row plus
 * value rows, and fills a new "details" array under BODY beside empty SYS_HEAD, APP_HEAD and
 * LOCAL_HEAD structs. Text is encoded and decoded with the platform default charset, and the
 * private helpers produce the zero-padded length field.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.ConfigException;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.conv.PacketException;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fix类型报文组包、拆包
 *
 * @packageName com.renribex.bobjesb.conv.packconv
 * @file FixPackageConverter.java
 */
public class FixPackageConverter implements PackageConverter {
    private static final Log log = LogFactory.getLog(FixPackageConverter.class);
    /**
     * 报文头标识
     */
    private String packHead = "R009";
    /**
     * 报文长度
     */
    private int packLen = 5;
    /**
     * Fix类型报文的fix分隔符
     */
    private byte soh = 0x01;
    /**
     * 节点名称
     */
    private String body = "BODY";
    /**
     * 数组1节点名称
     */
    private String reqArrayName = "REQ_ARRAY";
    /**
     * 数组2节点名称
     */
    private String repArrayName = "REP_ARRAY";

    /**
     * fix类型报文拆解规则：
     * 0    名字域个数<1> 数据域个数<1>  名字列表<n> 数据列表<n*m>
     * <n>：name列表中每个元素占用字节数 <m>:每行一个数据， 共m行
     *
     * @param inputPacket
     * @param output
     * @throws ConfigException
     * @throws PacketException
     */
    @Override
    public void unpack(InputPacket inputPacket, CompositeData output, IOConfig iOConfig) {
        if (null == inputPacket || null == output) {
            PacketException pe = new PacketException("无效输入参数！！");
            pe.addScene("错误提示：", "输入或输出报文参数Packet与统一数据格式CompsiteData参数为null!");
            throw pe;
        }
        // Decodes with the platform default charset, the same charset pack uses when it turns
        // names and values into bytes.
        String in = new String(inputPacket.getBuff());
        // The -1 limit keeps trailing empty tokens, so a packet ending in SOH yields a final empty
        // string, and empty values between separators keep their positions in the name and value
        // grid.
        String[] arrIn = in.split((char) soh + "", -1);
        if (log.isDebugEnabled()) {
            log.debug("arrIn.length = " + arrIn.length);
        }
        // Token 0 carries the header and name count and token 1 the row count; with fewer tokens
        // there is nothing to read.
        if (arrIn.length < 2) {
            PacketException pe = new PacketException("无效输入报文！！");
            pe.addScene("错误提示：", "FIX报文缺少field名个数或行数!");
            throw pe;
        }
        /**报文结构：
         * |fix类型数据|
         * name信息+value信息
         * |field名个数|行数|fieldName1|fieldName2|...|fieldName n  ——>代码关键处理——>field1 field2 field3...
         * |value11|value12|...|value1n|value21|value22|...|value2n|value31|value32|...|value3n|......|valuem1|valuem2|...|valuemn|
         *
         *///获取报文中实际有多少个name域，从0开始；
        int nameCount = 0;
        // Token 0 is the four-character head marker, a five-digit length, then the name count; the
        // hard-coded 5 matches the default packLen. For "R009000122" the substring from 9 is "2".
        // If the token is no longer than head plus length, nameCount stays 0; a non-numeric
        // remainder throws NumberFormatException.
        if (arrIn[0] != null && arrIn[0].length() > packHead.length() + 5) {
            nameCount = Integer.parseInt(arrIn[0].substring(packHead.length() + 5));//多一个分割符
        }

        //获取报文中实际有多少行结果；
        int resultCount = Integer.parseInt(arrIn[1]) + 1;//报文中的真实值+头占用1
        // resultCount counts the name row as row 0 plus the data rows from token 1, so "2" gives
        // 3; available is the number of tokens after the two counts.
        int available = arrIn.length - 2;
        // Rejects counts the packet cannot hold: the names must fit in available, and data rows
        // times columns (at least 1) must fit in what is left; the long casts keep the product
        // from overflowing int. Example: 2 names, 2 rows and 7 tokens after the counts, trailing
        // empty included, give 4 <= 5, accepted.
        if (nameCount < 0 || resultCount < 1 || nameCount > available
                || (long) (resultCount - 1) * Math.max(nameCount, 1) > (long) (available - nameCount)) {
            PacketException pe = new PacketException("无效输入报文！！");
            pe.addScene("错误提示：", "FIX报文中field名个数或行数与报文内容不符!");
            throw pe;
        }
        // Row 0 of arrIns holds the names and rows 1 to resultCount-1 the values, filled in one
        // pass with index running on across both loops.
        String[][] arrIns = new String[resultCount][nameCount];
        if (log.isDebugEnabled()) {
            log.debug("nameCount = " + nameCount + "  resultCount = " + resultCount);
        }
        //初始化报文数据域，即去掉标识、头、渠道号
        int index = 0;
        /**
         * 该初始化包括：
         * |field名个数|行数|fieldName1|fieldName2|...|fieldName n  ——>名称域初始化
         * |fileValue11|fileValue12|...|fileValue1n|fileValue21|fileValue22|...|fileValue2n|.......|fileValuem1|fileValuem2|...|fileValuemn|  ——>值域初始化
         */

        //循环获取名称域
        for (int i = 0; i < nameCount; i++) {
            // index + 2 skips the two count tokens; short input falls back to an empty name.
            if ((index + 2) < arrIn.length) {
                arrIns[0][index] = arrIn[index + 2];
            } else {
                arrIns[0][index] = "";
            }
            if (log.isDebugEnabled()) {
                log.debug("name[0][" + i + "] = " + arrIns[0][index]);
            }
            index++;
        }
        //循环获取多行数据存放至数组。
        for (int i = 1; i < resultCount; i++) {
            for (int j = 0; j < nameCount; j++) {
                // index continues from the end of the name list, so row i, column j comes from
                // token 2 + nameCount + (i-1)*nameCount + j.
                if ((index + 2) < arrIn.length) {
                    arrIns[i][j] = arrIn[index + 2];
                } else {
                    arrIns[i][j] = "";
                }
                if (log.isDebugEnabled()) {
                    log.debug("value[" + i + "]" + "[" + j + "] = " + arrIns[i][j]);
                }
                index++;
            }
        }
        //按配置文件进行（一个数组，一个复合，多个基本域）
        Object bodyStruct = iOConfig.getObject(0);
        // The config must nest as struct, then an array as its first item, then a struct of fields
        // whose first item is a field; any other shape throws ConfigException before output is
        // touched.
        if (bodyStruct instanceof StructIOConfig) {
            Object arrayObj = ((StructIOConfig) bodyStruct).getItem(0);
            if (arrayObj instanceof ArrayIOConfig) {
                Object arrayStructObj = ((ArrayIOConfig) arrayObj).getConfig();
                if (arrayStructObj instanceof StructIOConfig) {
                    Object fieldObj = ((StructIOConfig) arrayStructObj).getItem(0);
                    if (fieldObj instanceof FieldIOConfig) {
                        /**
                         *  构建数据结构：
                         *  output --数据
                         *    |——>"SYS_HEAD"——>CompositeData（SYS_HEAD头结点内容，本项中为空）
                         *    |——>"BODY"——>CompositeData（BODY节点内容--结构）
                         *    |——>"APP_HEAD"——>CompositeData（APP_HEAD头结点内容，本项中为空）
                         *    |——>"LOCAL_HEAD"——>CompositeData（LOCAL_HEAD头结点内容，本项中为空）
                         */
                        CompositeData sysHead = new CompositeData();
                        CompositeData bodyStr = new CompositeData();
                        CompositeData appHead = new CompositeData();
                        CompositeData localHead = new CompositeData();
                        Array details = new Array();
                        // The four structs are added to output before any row is parsed, so a
                        // later ConfigException or NumberFormatException leaves output partly
                        // filled.
                        output.addStruct("SYS_HEAD", sysHead);
                        output.addStruct("BODY", bodyStr);
                        output.addStruct("APP_HEAD", appHead);
                        output.addStruct("LOCAL_HEAD", localHead);
                        bodyStr.addArray("details", details);
                        // Fields follow the configured order, not packet order; each configured
                        // field is matched to a packet name case-insensitively, and a field with
                        // no matching name is left out of that row's struct.
                        int fileldSize = ((StructIOConfig) arrayStructObj).getSize();
                        //开始往details中逐个插入数据结构
                        for (int i = 1; i < resultCount; i++) {
                            CompositeData cd1 = new CompositeData();
                            details.addStruct(cd1);
                            for (int j = 0; j < fileldSize; j++) {
                                Object tfieldObj1 = ((StructIOConfig) arrayStructObj).getItem(j);
                                if (tfieldObj1 instanceof FieldIOConfig) {
                                    String fn = ((FieldIOConfig) tfieldObj1).getName();
                                    //取他的对应值并放置在field中
                                    for (int k = 0; k < nameCount; k++) {
                                        // Packet names that match no configured field are ignored.
                                        if (fn.equalsIgnoreCase(arrIns[0][k])) {
                                            //todo 是否需要全部按字走，类型不匹配出错？？？
                                            FieldType ft = ((FieldIOConfig) tfieldObj1).getType();
                                            int len = ((FieldIOConfig) tfieldObj1).getLength();
                                            // Field attributes come from the configured type and
                                            // length, not from the packet.
                                            Field f = new Field(new FieldAttr(ft, len));
                                            if (FieldType.integerType(ft)) {
                                                String value = arrIns[i][k];
                                                // Blank or whitespace-only integer values become 0
                                                // and decimals 0.0; any other text goes to
                                                // Integer.parseInt or Double.parseDouble as read and
                                                // throws NumberFormatException unless it parses.
                                                if (value == null || "".equalsIgnoreCase(value.trim())) {
                                                    value = "0";
                                                }
                                                f.setValue(Integer.parseInt(value));
                                            } else if (FieldType.decimalType(ft)) {
                                                String value = arrIns[i][k];
                                                if (value == null || "".equalsIgnoreCase(value.trim())) {
                                                    value = "0.0";
                                                }
                                                f.setValue(Double.parseDouble(value));
                                            } else {
                                                // Non-numeric types keep the raw string, empty
                                                // included.
                                                f.setValue(arrIns[i][k]);
                                            }
                                            cd1.addField(fn, f);
                                            // Stops at the first matching name, so a name repeated
                                            // in the packet only supplies its first column.
                                            break;
                                        }
                                    }
                                } else {
                                    if (log.isErrorEnabled()) {
                                        log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
                                    }
                                    // Every item of the row struct must be a field; a non-field
                                    // item ends the unpack with ConfigException during the first
                                    // data row, and with zero data rows it is never checked.
                                    throw new ConfigException("FIX报文拆包出错");
                                }
                            }

                        }
                    } else {
                        if (log.isErrorEnabled()) {
                            log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
                        }
                        throw new ConfigException("FIX报文拆包出错");
                    }
                } else {
                    if (log.isErrorEnabled()) {
                        log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
                    }
                    throw new ConfigException("FIX报文拆包出错");
                }
            } else {
                if (log.isErrorEnabled()) {
                    log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
                }
                throw new ConfigException("FIX报文拆包出错");
            }
        } else {
            if (log.isErrorEnabled()) {
                log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
            }
            throw new ConfigException("FIX报文拆包出错");
        }
    }

    /**
     * fix类型报文拆解规则：
     * 0    名字域个数<1>   数据域个数<1>  名字列表<n> 数据列表<n*m>
     * <n>：name列表中每个元素占用字节数 <m>:每行一个数据， 共m行
     *
     * @param outputPacket
     * @param input
     * @throws ConfigException
     * @throws PacketException
     */
    @Override
    public void pack(OutputPacket outputPacket, CompositeData input, IOConfig iOConfig) {
        if (log.isInfoEnabled()) {
            log.info("fix类型报文组包开始");
        }
        // Names and values go into separate buffers because the name list must come first but is
        // only known after row 0 is read; temp_packet later joins them.
        OutputPacket temp_packet = new OutputPacket();
        OutputPacket temp_packetValue = new OutputPacket();
        OutputPacket temp_packetName = new OutputPacket();
        if (null == outputPacket || null == input) {
            PacketException pe = new PacketException("无效输入参数！！");
            pe.addScene("错误提示：", "输入或输出报文参数Packet与统一数据格式CompsiteData参数为null!");
            throw pe;
        }
        //按配置文件进行（一个数组，一个复合，多个基本域）
        if (iOConfig.size() == 1) {
            Array array = input.getStruct(body).getArray("details");
            //从实际数据中获取有多少行数据
            int arraySize = array.size();
            if (log.isDebugEnabled()) {
                log.debug("arraySize = " + arraySize);
            }
            int nameSize = 0;
            //获取field名称
            String[] name = null;
            Object bodyStruct = iOConfig.getObject(0);
            if (bodyStruct instanceof StructIOConfig) {
                Object arrayObj = ((StructIOConfig) bodyStruct).getItem(0);
                if (arrayObj instanceof ArrayIOConfig) {
                    Object arrayStructObj = ((ArrayIOConfig) arrayObj).getConfig();
                    if (arrayStructObj instanceof StructIOConfig) {
                        int fileldSize = ((StructIOConfig) arrayStructObj).getSize();
                        if (log.isDebugEnabled()) {
                            log.debug("fieldSize = " + fileldSize);
                        }
                        // name is sized for all configured fields, but only its first nameSize
                        // entries are filled; inName marks which configured fields became columns.
                        name = new String[fileldSize];
                        boolean[] inName = new boolean[fileldSize];
                        Object firstObj = ((StructIOConfig) arrayStructObj).getItem(0);
                        // Only item 0 is checked up front; the other items are checked inside the
                        // row loop, so with an empty details array they are never checked and the
                        // packet has zero names.
                        if (firstObj instanceof FieldIOConfig) {
                            for (int i = 0; i < arraySize; i++) {
                                CompositeData cdTemp = array.getStruct(i);
                                for (int j = 0; j < fileldSize; j++) {
                                    Object fieldObj = ((StructIOConfig) arrayStructObj).getItem(j);
                                    if (fieldObj instanceof FieldIOConfig) {
                                        String fn = ((FieldIOConfig) fieldObj).getName();
                                        Field field = cdTemp.getField(((FieldIOConfig) fieldObj).getName());
                                        // A field counts as present when it exists and its value
                                        // is non-null.
                                        boolean hasValue = field != null && field.getValue() != null;
                                        // On row 0 a field is written only if present, which also
                                        // makes it a column; on later rows every column is
                                        // written, present or not. Example: config A, B, C with
                                        // row 0 holding A and C gives names A, C, and a row 1
                                        // holding only B writes two empty values.
                                        if (i == 0 ? hasValue : inName[j]) {
                                            if (i == 0) {
                                                // Names come only from fields present with a
                                                // non-null value in row 0. Every row appends one
                                                // value for each of those names, in configured
                                                // field order, empty when the row lacks it.
                                                inName[j] = true;
                                                name[nameSize++] = fn;
                                                if (log.isDebugEnabled()) {
                                                    log.debug("name[" + nameSize + "] = " + fn);
                                                }
                                            }
                                            if (log.isDebugEnabled()) {
                                                log.debug("field = " + ((FieldIOConfig) fieldObj).getName() + "  value = " + field);
                                            }
                                            // A missing value becomes an empty token, so each row
                                            // contributes exactly nameSize tokens, which keeps
                                            // unpack's grid aligned; each value, the last one
                                            // included, is followed by SOH.
                                            byte[] bValue = (hasValue ? field.getValue().toString() : "").getBytes();
                                            // ensure reserves room for the value plus its
                                            // separator before copying at the current offset, and
                                            // advance then moves the offset past both.
                                            temp_packetValue.ensure(bValue.length + 1);
                                            System.arraycopy(bValue, 0, temp_packetValue.getBuff(), temp_packetValue.getOffset(), bValue.length);
                                            temp_packetValue.getBuff()[temp_packetValue.getOffset() + bValue.length] = soh;
                                            temp_packetValue.advance(bValue.length + 1);
                                        }
                                    } else {
                                        if (log.isErrorEnabled()) {
                                            log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
                                        }
                                        throw new ConfigException("FIX报文拆包出错");
                                    }
                                }
                            }
                            // Names are written in the order collected from row 0, each followed
                            // by SOH.
                            for (int i = 0; i < nameSize; i++) {
                                temp_packetName.ensure(name[i].getBytes().length + 1);
                                System.arraycopy(name[i].getBytes(), 0, temp_packetName.getBuff(), temp_packetName.getOffset(), name[i].getBytes().length);
                                temp_packetName.getBuff()[temp_packetName.getOffset() + name[i].getBytes().length] = soh;
                                temp_packetName.advance(name[i].getBytes().length + 1);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("temp_packetName.length = " + temp_packetName.getOffset() + " temp_packetValue.length = " + temp_packetValue.getOffset());
                            }
                            /**开始组包 temp_packetName temp_packetValue
                             * |field名个数|数据个数|fieldName1|fieldName2|...|fieldName n  ——>
                             * |field Value11|field Value12|...|field Value1n|field Value21|field Value22|...|field Value2n|.......|field Valuem1|field Valuem2|...|field Valuemn|  ——>
                             */
                            temp_packet.ensure(temp_packetName.getOffset() + temp_packetValue.getOffset());
                            // temp_packet holds the names directly followed by the values.
                            System.arraycopy(temp_packetName.getBuff(), 0, temp_packet.getBuff(), 0, temp_packetName.getOffset());
                            System.arraycopy(temp_packetValue.getBuff(), 0, temp_packet.getBuff(), temp_packetName.getOffset(), temp_packetValue.getOffset());
                            temp_packet.advance(temp_packetName.getOffset() + temp_packetValue.getOffset());
                            //添加字段个数 - 行数
                            byte[] bNameSize = (nameSize + "").getBytes();
                            // Counts are plain decimal text with no padding, since an SOH ends
                            // each one.
                            byte[] barraySize = (arraySize + "").getBytes();
                            int bodyLen = temp_packet.getOffset();
                            // The length field covers everything after itself: both count strings,
                            // their two SOH separators and the body. Example: names A, B and one
                            // row x, y give bodyLen 8, plus 1 + 1 + 2, so 12, formatted as
                            // "00012".
                            byte[] bLen = formatNumToByte(bodyLen + bNameSize.length + barraySize.length + 2, packLen, 0);
                            // DecimalFormat pads but never truncates, so a length above 99999
                            // comes back with six or more digits and is rejected.
                            if (bLen.length > packLen) {
                                PacketException pe = new PacketException("无效输入参数！！");
                                pe.addScene("错误提示：", "FIX报文长度超出长度域位数!");
                                throw pe;
                            }
                            // head is marker, length field, name count, SOH, row count, SOH; for
                            // the example above it reads R009, 00012, 2, SOH, 1, SOH, and unpack's
                            // first token becomes "R009000122".
                            byte[] head = new byte[packHead.getBytes().length + packLen + bNameSize.length + barraySize.length + 2];
                            System.arraycopy(packHead.getBytes(), 0, head, 0, packHead.getBytes().length);
                            System.arraycopy(bLen, 0, head, packHead.getBytes().length, bLen.length);
                            System.arraycopy(bNameSize, 0, head, packHead.getBytes().length + bLen.length, bNameSize.length);
                            head[packHead.getBytes().length + bLen.length + bNameSize.length] = soh;
                            System.arraycopy(barraySize, 0, head, packHead.getBytes().length + bLen.length + bNameSize.length + 1, barraySize.length);
                            head[packHead.getBytes().length + bLen.length + bNameSize.length + 1 + barraySize.length] = soh;
                            // Head and body are copied to the start of outputPacket's buffer, not
                            // at its current offset, and advance then moves past both.
                            outputPacket.ensure(head.length + bodyLen);
                            System.arraycopy(head, 0, outputPacket.getBuff(), 0, head.length);
                            System.arraycopy(temp_packet.getBuff(), 0, outputPacket.getBuff(), head.length, bodyLen);
                            outputPacket.advance(head.length + bodyLen);
                            if (log.isDebugEnabled()) {
                                log.debug("组报后报文为[" + new String(outputPacket.getBuff()).trim() + "]");
                            }
                            if (log.isInfoEnabled()) {
                                log.info("Fix类报文组包完成");
                            }
                        } else {
                            if (log.isErrorEnabled()) {
                                log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
                            }
                            throw new ConfigException("FIX报文拆包出错");
                        }
                    } else {
                        if (log.isErrorEnabled()) {
                            log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
                        }
                        throw new ConfigException("FIX报文拆包出错");
                    }
                } else {
                    if (log.isErrorEnabled()) {
                        log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
                    }
                    throw new ConfigException("FIX报文拆包出错");
                }
            } else {
                if (log.isErrorEnabled()) {
                    log.error("当前处理节点不是FIX拆组包配置规则文件中允许的任何一种或未做任何配置，请检查相关配置文件！！");
                }
                throw new ConfigException("FIX报文拆包出错");
            }
        } else {
            // Reached when the config holds zero or several top-level objects.
            if (log.isErrorEnabled()) {
                log.error("第一个节点必须是Array或是CD");
            }
            throw new ConfigException("FIX报文组包出错");
        }
    }

    /**
     * @param num
     * @param length
     * @param scale
     * @return byte[]
     * @description 将double/float/int等类型数字转换成定长byte字符数组<br>
     * 例：4,4,0 --> 0004
     */
    private byte[] formatNumToByte(double num, int length, int scale) {
        // The pattern is all zeros, so DecimalFormat left-pads the integer part; with length 5 and
        // scale 0, 12 becomes "00012". A number with more digits than length yields a longer
        // string, which pack checks.
        String str = getDecimalFormat(length, scale);
        DecimalFormat df = new DecimalFormat(str);
        String numStr = df.format(num);
        if (numStr.length() == length) {

        }
        try {
            // Digits encode to one byte each in UTF-8, so the byte count equals the character
            // count.
            return numStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.debug("转换UTF-8编码错误");
        }
        return null;
    }

    /**
     * @param length
     * @param scale
     * @return String
     * @description 根据长度和小数位数，生成按整数和小数方式的格式化输出字符串<br>
     * 例：2,0 --> 00 , 2,1 --> .0 , 4,2 --> 0.00
     */
    private String getDecimalFormat(int length, int scale) {
        StringBuffer tem = new StringBuffer();
        // When scale exceeds length, length is raised to scale + 1 so the leading-zero loop never
        // runs a negative count; for 1, 3 the result is ".000".
        if (length < scale) {
            length = scale + 1;
        }
        // Writes length - scale - 1 zeros, then either one more zero or the point and scale zeros,
        // so the pattern is as long as the adjusted length; for 5, 0 that gives "00000", the
        // pattern pack uses.
        for (int i = 0; i < length - scale - 1; i++) {
            tem.append("0");
        }
        if (scale == 0) {
            tem.append("0");
        } else {
            tem.append(".");
            for (int i = 0; i < scale; i++) {
                tem.append("0");
            }
        }
        return tem.toString();
    }

    /**
     * Entry point that splits a sample string on SOH and prints the first token; the sample is
     * joined with spaces, so the split returns the whole string as arrIn[0].
     */
    static public void main(String[] arg) {
        String value = "11" + "tttttttttt" + "eeeeeeeeee" + " " + "3" + " " + "2" + " " +
                "BRANCH_NO" + " " + "FUND_ACCOUNT" + " " + "CLIENT_GROUP" + " " + "T" + " " + "1234.5" + " "
                + "u" + " " + "T" + " " + "6789.1" + " " + "d";

        byte soh = 0x01;
        String[] arrIn = value.split((char) soh + "");
        if (log.isDebugEnabled()) {
            log.debug("arrIn.length = " + arrIn.length);
        }
        System.out.println("arrIn[0]的值为[" + arrIn[0] + "]");
    }
}
