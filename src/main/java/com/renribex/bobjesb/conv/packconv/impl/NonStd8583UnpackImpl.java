/*
 * Turns an in-house 8583-style byte message into a HashMap keyed by field name. Field values are
 * stored as FieldDef objects, and batch formats also get a raw byte[] of trailing detail records.
 * bmp2map reads the 5-byte length prefix and picks ASCII or EBCDIC handling. It then cuts out the
 * body, reads a one-character structure type to choose a header layout, and hands the header to
 * tradeHeadInfo and the bitmap-and-fields remainder to tradeBitMap. Both of those feed each field
 * through tradeField, which converts the encoding, strips padding and recurses into struct
 * sub-fields. bmp2map overwrites the ccsid field on every call, so the setters must run before
 * bmp2map and concurrent calls on one instance share that state.
 */
package com.renribex.bobjesb.conv.packconv.impl;

import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.BobjPackageDef;
import com.renribex.bobjesb.util.FieldDef;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Title: 行内类8583报文拆包处理实现类
 */
public class NonStd8583UnpackImpl {

    private static Log log = LogFactory.getLog(NonStd8583UnpackImpl.class);

    /**
     * Source of the 5, 21 and 48-byte header layouts, the body field table indexed by bitmap bit
     * minus one, and the struct sub-field lists.
     */
    private BobjPackageDef packDef = null; // 包定义

    // 明细hash Key
    private String DETAILS = null;
    private String SINGLE = "single";
    // 客户端编码
    private String charSetNameClient = "UTF-8";

    // 转码算法,是否使用新算法
    private boolean ebcdicToAsciiGood = false;

    /**
     * Holds -1 until setccsid is called; bmp2map replaces it with PackOrUnpackUtils.getCCSID of
     * the current value on each call, and tradeField passes the result to the newer EBCDIC
     * conversion.
     */
    private int ccsid = -1;

    /**
     * @fun 构造方法设置字符集编码
     * @param charSetNameClient
     *            客户端编码
     */
    public NonStd8583UnpackImpl(String charSetNameClient) {
        // The detail key is fixed here, so every batch result carries its trailing bytes under
        // "details".
        packDef = BobjPackageDef.getInstance();
        DETAILS = "details";
        this.charSetNameClient = charSetNameClient;
    }

    /**
     * Only affects non-P fields of EBCDIC messages: false selects getAsciiFromEbcdic_GBK, true
     * selects getAsciiFromEbcdic_GBK_good with ccsid.
     */
    public void setebcdicToAsciiGood(boolean ebcdicToAsciiGood) {
        this.ebcdicToAsciiGood = ebcdicToAsciiGood;
    }

    /**
     * Must be set before bmp2map, which runs this value through getCCSID once per call.
     */
    public void setccsid(int ccsid) {
        this.ccsid = ccsid;
    }

    /**
     * @fun 行内类8583报文拆包,将接入报文转换为hashmap处理 1、报文头及报文体各域以域名为key放入hashmap 2、批量格式报文的明细数据以byte[]形式放入DETAILS中
     * @param bt
     *            报文
     * @return hm 将报文转换为hashmap
     */
    public HashMap bmp2map(byte[] bt) {
        if (log.isDebugEnabled()) {
            log.debug("行内类8583报文拆包将接入报文转换为hashmap处理方法开始执行...");
        }
        String asciiOrEbcdicFlag = null;// 行内8583报文传输编码方式
        HashMap hm = new HashMap();
        byte[] head = null;
        byte[] tmphead = null;
        byte[] b_m_len = new byte[5];

        // 报文结构类型
        String single = null;

        byte[] details_data = null;

        // 取出所有行内8583报文的长度域(5)
        if (bt == null || bt.length < 5) {
            throw new IllegalArgumentException("行内类8583报文长度不足,无法取出长度域");
        }
        // The prefix is copied out on its own so the body length can be read before anything else;
        // inputs shorter than five bytes were rejected just above.
        System.arraycopy(bt, 0, b_m_len, 0, 5);
        // 解密
        b_m_len = PackOrUnpackUtils.unPackDecrypt(b_m_len);

        // 得到字符集对应CCSID
        int tmpCCSID = PackOrUnpackUtils.getCCSID(ccsid);
        // Written back to the field, so tradeField sees the converted value and the next bmp2map
        // call passes it to getCCSID again.
        ccsid = tmpCCSID;

        // 如果报文长度域第1位为+,则该报文为ASCII
        if (b_m_len[0] == 0x2b) {
            asciiOrEbcdicFlag = "A";
        }
        // 如果报文长度域第1位不为+,则该报文为EBCDIC
        else {
            asciiOrEbcdicFlag = "E";
        }
        // The first-byte guess (0x2b is '+' in ASCII) goes through getUnpackCoding, and only the
        // returned flag decides conversion from here on.
        asciiOrEbcdicFlag = PackOrUnpackUtils.getUnpackCoding(asciiOrEbcdicFlag);
        if (log.isInfoEnabled()) {
            log.info("行内类8583报文拆包,转码标志为：[" + asciiOrEbcdicFlag + "]");
            log.info("行内类8583报文拆包,新转码算法标志为：[" + ebcdicToAsciiGood + "]");
            log.info("行内类8583报文拆包,CCSID为：[" + ccsid + "]");
        }
        if (asciiOrEbcdicFlag.equals("E")) {
            b_m_len = PackOrUnpackUtils.getAsciiFromEbcdic(b_m_len);
        }
        // Characters 1 to 4 of the prefix give the body length; for example "+0123" yields 123,
        // which needs bt to hold at least 128 bytes. Non-digits there raise NumberFormatException.
        int i_m_len = Integer.parseInt(new String(b_m_len, 1, 4));
        if (log.isDebugEnabled()) {
            log.debug("行内类8583报文拆出的报文体长度为[" + i_m_len + "]");
        }
        // Rejects zero, negative values and lengths running past the input; bytes beyond the
        // declared body are allowed and become batch details.
        if (i_m_len < 1 || i_m_len > bt.length - 5) {
            throw new IllegalArgumentException("行内类8583报文长度域[" + i_m_len + "]与实际报文长度[" + bt.length + "]不符");
        }

        // The body holds header, bitmap and fields; it goes through unPackDecrypt as one block,
        // while detail bytes are later copied straight from bt.
        byte[] head_bmp_data = new byte[i_m_len];
        // 复制行内8583明文报文包括包头、bitmap、报文信息
        System.arraycopy(bt, 5, head_bmp_data, 0, i_m_len);
        // 解密
        head_bmp_data = PackOrUnpackUtils.unPackDecrypt(head_bmp_data);

        // 判断报文结构类型
        tmphead = new byte[1];
        // 从明文报文中取出报文类型域(1)
        System.arraycopy(head_bmp_data, 0, tmphead, 0, 1);
        // 判断报文传输编码方式,若为EBCDIC,将报文类型域转为ASCII
        if (asciiOrEbcdicFlag.equals("E")) {
            // Only this one-byte copy is converted to read the structure type; the header bytes
            // are converted again separately from head_bmp_data.
            tmphead = PackOrUnpackUtils.getAsciiFromEbcdic(tmphead);
        }

        // Type "0" selects the 5-byte single layout, "1" and "4" the 21-byte batch layouts, and
        // any other value the 48-byte layout.
        single = PackOrUnpackUtils.byte2str(tmphead, charSetNameClient);
        // 去0
        single = PackOrUnpackUtils.delZero(single, 0, "A");
        if (log.isDebugEnabled()) {
            log.debug("行内类8583报文拆包报文结构为[" + single + "]");
        }
        // 单笔报文
        if (single.equals("0")) {
            if (log.isDebugEnabled()) {
                log.debug("行内类8583报文获取到的报文为单笔格式");
            }
            // 取出所有的报文头记录
            head = new byte[5];
            // The header is converted to ASCII before tradeHeadInfo, which is why that method
            // treats header fields as "A". A body shorter than the header makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(head_bmp_data, 0, head, 0, 5);
            if (asciiOrEbcdicFlag.equals("E")) {
                head = PackOrUnpackUtils.getAsciiFromEbcdic(head);
            }
            // 报文头转hashmap
            tradeHeadInfo(packDef.getHEAD5DESC(), head, hm, 0);

            if (log.isDebugEnabled()) {
                log.debug("行内类8583报文包头转HASHMAP完成");
            }

            // 取出报文体
            byte bmp_data[] = new byte[head_bmp_data.length - 5];
            // Bitmap parsing starts right after the header, and a single message stores no details
            // entry.
            System.arraycopy(head_bmp_data, 5, bmp_data, 0, bmp_data.length);
            int index = 0;
            // 报文体bitmap转hashmap
            index = tradeBitMap(bmp_data, asciiOrEbcdicFlag, hm);

        }
        // 批量明细
        else {
            if (log.isDebugEnabled()) {
                log.debug("行内类8583报文获取到的报文为批量格式");
            }
            // 第一类报文
            if (single.equals("1")) {
                if (log.isDebugEnabled()) {
                    log.debug("所处理报文为批量格式的第一类报文");
                }
                // 取出所有的报文头记录
                head = new byte[21];
                // After conversion, characters 2 to 7 of this header must parse as a decimal
                // count, or NumberFormatException ends the parse.
                System.arraycopy(head_bmp_data, 0, head, 0, 21);
                if (asciiOrEbcdicFlag.equals("E")) {
                    head = PackOrUnpackUtils.getAsciiFromEbcdic(head);
                }
                // 报文头转HASHMAP
                tradeHeadInfo(packDef.getHEAD21DESC(), head, hm, 1);

                if (log.isDebugEnabled()) {
                    log.debug("行内类8583报文包头转HASHMAP完成");
                }
                // 批量笔数须为数字
                Integer.parseInt(new String(head, 2, 6));

                // 取出报文体
                byte bmp_data[] = new byte[head_bmp_data.length - 21];
                System.arraycopy(head_bmp_data, 21, bmp_data, 0, bmp_data.length);
                int index = 0;
                // 报文体转hashmap
                index = tradeBitMap(bmp_data, asciiOrEbcdicFlag, hm);

                // 取出明细报文
                details_data = new byte[bt.length - b_m_len.length - head_bmp_data.length];
                // Details start at 5 + i_m_len in the original input, so they are whatever follows
                // the declared body; their length is zero when the length field covers the whole
                // input.
                System.arraycopy(bt, b_m_len.length + head_bmp_data.length, details_data, 0, details_data.length);

                hm.put(DETAILS, details_data);

            } else if (single.equals("4")) {
                // 第四类报文
                if (log.isDebugEnabled()) {
                    log.debug("所处理报文为批量格式的第四类报文");
                }
                // 取出所有的报文头记录
                head = new byte[21];
                // Same 21-byte layout as type 1, but tradeHeadInfo receives 4 so its second field
                // is read as hexadecimal, and no decimal count check is made.
                System.arraycopy(head_bmp_data, 0, head, 0, 21);
                if (asciiOrEbcdicFlag.equals("E")) {
                    head = PackOrUnpackUtils.getAsciiFromEbcdic(head);
                }
                // 报文头转Hashmap
                tradeHeadInfo(packDef.getHEAD21DESC(), head, hm, 4);
                if (log.isDebugEnabled()) {
                    log.debug("行内类8583报文包头转HASHMAP完成");
                }
                // 取出报文体
                byte bmp_data[] = new byte[head_bmp_data.length - 21];
                System.arraycopy(head_bmp_data, 21, bmp_data, 0, bmp_data.length);
                int index = 0;
                // 报文体转Hashmap
                index = tradeBitMap(bmp_data, asciiOrEbcdicFlag, hm);

                // 取出明细报文
                details_data = new byte[bt.length - b_m_len.length - head_bmp_data.length];
                System.arraycopy(bt, b_m_len.length + head_bmp_data.length, details_data, 0, details_data.length);

                hm.put(DETAILS, details_data);
            } else {
                // 第二类报文
                if (log.isDebugEnabled()) {
                    log.debug("所处理报文为批量格式的第二类报文");
                }
                // 取出所有的报文头记录
                head = new byte[48];
                // Any type other than 0, 1 and 4 takes this 48-byte header before the bitmap.
                System.arraycopy(head_bmp_data, 0, head, 0, 48);
                if (asciiOrEbcdicFlag.equals("E")) {
                    head = PackOrUnpackUtils.getAsciiFromEbcdic(head);
                }
                // 报文头转Hashmap
                tradeHeadInfo(packDef.getHEAD48DESC(), head, hm, 2);

                if (log.isDebugEnabled()) {
                    log.debug("行内类8583报文包头转HASHMAP完成");
                }
                // 取出报文体
                byte bmp_data[] = new byte[head_bmp_data.length - 48];
                System.arraycopy(head_bmp_data, 48, bmp_data, 0, bmp_data.length);
                int index = 0;
                // 报文体转Hashmap
                index = tradeBitMap(bmp_data, asciiOrEbcdicFlag, hm);

                // 取出明细报文
                details_data = new byte[bt.length - b_m_len.length - head_bmp_data.length];
                System.arraycopy(bt, b_m_len.length + head_bmp_data.length, details_data, 0, details_data.length);

                // Same detail rule as the other batch branches: the raw bytes after the declared
                // body.
                hm.put(DETAILS, details_data);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("行内类8583报文拆包结束");
        }

        return hm;

    }

    /**
     * @fun 行内类8583报文拆包,处理报文头将报文头(包头)处理成hashmap放入输出hashmap中,use in : bmp2map
     * @param fieldDefArr
     *            包头数据结构
     * @param head_data
     *            包头数据
     * @param hm
     *            hashmap类对象
     * @param single
     *            报文类型
     */
    private void tradeHeadInfo(FieldDef[] fieldDefArr, byte[] head_data, HashMap hm, int single) {
        // Running offset into head_data, advanced by each definition's length in order; the
        // lengths must fit within head_data.
        int index = 0;
        // 字段的数据
        byte[] fld_data = null;

        for (int i = 0; i < fieldDefArr.length; i++) {

            // 取字段长度
            int iLength = fieldDefArr[i].getLength();
            fld_data = new byte[iLength];

            // Every definition except the last is copied from the running offset; the last is
            // copied from offset 0.
            if (i != fieldDefArr.length - 1) {
                // 直接复制后转换编码即可,无需进行转码
                System.arraycopy(head_data, index, fld_data, 0, iLength);
            } else {
                // 最后一个域从包头起始位置取值
                System.arraycopy(head_data, 0, fld_data, 0, iLength);
            }
            if (log.isDebugEnabled()) {
                log.debug("行内类8583报文拆包，处理报文头域[" + fieldDefArr[i].getName() + "],为ASC2编码格式,域长度为[" + fld_data.length + "]");
            }
            // 批量第四类报文的第二个域按十六进制解析后转为十进制字符串
            if (single == 4 && i == 1) {
                // Reads the five characters at offsets 1 to 5 as hexadecimal and replaces the
                // field bytes with decimal text; for example "0001A" becomes 26, stored as "26".
                Integer batch_cnt = Integer.parseInt(new String(head_data, 1, 5), 16);
                fld_data = PackOrUnpackUtils.str2byte(batch_cnt.toString(), charSetNameClient);
            }
            // Header bytes are already ASCII, so the flag is "A" whatever the message encoding,
            // and false lets struct header fields expand.
            tradeField(fieldDefArr[i], fld_data, hm, "A", false);
            // 累计偏移
            index += iLength;
        }
        fld_data = null;
    }

    /**
     * @fun 行内类8583报文拆包,处理报文体将报文体通过bitmap处理成hashmap放入输出hashmap中,将解析后报文放入fld_data中, 通过tradeField将域值以及域数据结构信息放入hm中,use in : bmp2map
     *
     * @param bmp_data
     *            需要处理的8583报文(包含bitmap、报文体)
     * @param asciiOrEbcdicFlag
     *            报文编码
     * @param hm
     *            hashmap类对象
     * @return index 已处理的报文体数据长度(不含bitmap)
     */
    private int tradeBitMap(byte[] bmp_data, String asciiOrEbcdicFlag, HashMap hm) {
        int index = 0;
        // bitmap数据
        byte[] bitmap = null;
        // bitmap后的数据
        byte[] data = null;
        // 字段的数据
        byte[] fld_data = null;

        // 若bitmap第1位为1,则存在扩展位图,bitmap为16字节,否则为8字节
        if (PackOrUnpackUtils.getBit(bmp_data, 1)) {
            // Bits are numbered from 1; bit 1 set means a 16-byte bitmap covering 128 fields,
            // otherwise 8 bytes covering 64.
            bitmap = new byte[16];
            data = new byte[bmp_data.length - 16];
            System.arraycopy(bmp_data, 0, bitmap, 0, 16);
            System.arraycopy(bmp_data, 16, data, 0, bmp_data.length - 16);
        } else {
            bitmap = new byte[8];
            data = new byte[bmp_data.length - 8];
            System.arraycopy(bmp_data, 0, bitmap, 0, 8);
            System.arraycopy(bmp_data, 8, data, 0, bmp_data.length - 8);
        }
        if (log.isDebugEnabled()) {
            String tmpStr = "";
            // Builds the bitmap as a string of 0s and 1s purely for the debug log.
            for (int i = 1; i < bitmap.length * 8 + 1; i++) {
                if (PackOrUnpackUtils.getBit(bitmap, i)) {
                    tmpStr += "1";
                } else {
                    tmpStr += "0";
                }

            }
            log.debug("行内类8583报文拆出的比特图为:[" + tmpStr + "]");
        }
        // Fields are read in bit order, so their data must follow the order of the set bits.
        // Example: at index 0, a field with length 19 and dynLen 2 copies data[2..20] and moves
        // index to 21.
        for (int i = 1; i < bitmap.length * 8 + 1; i++) {
            if (PackOrUnpackUtils.getBit(bitmap, i)) {
                // 取出第i个bit的字段长度length
                int iLength = packDef.getBodyDesc()[i - 1].getLength();
                // 可变域的长度域长度
                int iOffset = packDef.getBodyDesc()[i - 1].getDynLen();
                fld_data = new byte[iLength];
                System.arraycopy(data, index + iOffset, fld_data, 0, iLength);
                tradeField(packDef.getBodyDesc()[i - 1], fld_data, hm, asciiOrEbcdicFlag, false);
                // 累计偏移
                index = index + iLength + iOffset;
            }
        }
        // Bytes of field data consumed after the bitmap, including length prefixes.
        return index;

    }

    /**
     * @fun 行内类8583报文拆包,处理单个域 1、根据asciiOrEbcdicFlag，进行编码转换 2、根据报文域类型，进行去0或去空格 3、将处理好的域，放到hashmap中
     *
     * @param fld
     *            域定义
     * @param fld_data
     *            需要处理的8583报文域数据
     * @param hm
     *            hashmap类对象
     * @param asciiOrEbcdicFlag
     *            报文编码
     * @param structExecFlag
     *            是否已按结构体处理
     * @throws ExEsbException
     *             不支持编码异常
     */
    public void tradeField(FieldDef fld, byte[] fld_data, HashMap hm, String asciiOrEbcdicFlag, boolean structExecFlag) {
        // 字段名
        String fieldName = "";
        String value = "";// 域处理完成的值
        FieldDef field = null;
        byte[] byteVal = null;
        field = fld;

        fieldName = field.getName();

        try {
            // 数据结构类型,0为非结构体,1为结构体
            if (field.getStruct() != 0 && !structExecFlag) {
                // Struct type 1 expands into sub-fields; any other non-zero struct type is stored
                // as raw bytes.
                if (field.getStruct() == 1) {
                    List structField = ((List) packDef.getStructMap().get(fieldName));
                    int index = 0;
                    FieldDef subFld = null;
                    byte subfld_data[] = null;
                    String subfld_value = "";

                    // First stores the whole field as a plain value under its own name by
                    // recursing with structExecFlag true, which bypasses this branch.
                    tradeField(field, fld_data, hm, asciiOrEbcdicFlag, true);

                    // Sub-field definitions come from getStructMap() under the parent's name. Each
                    // is stored under its own name, and their lengths plus prefixes must fit
                    // within the parent's fld_data.
                    for (int i = 0; i < structField.size(); i++) {
                        subFld = (FieldDef) structField.get(i);
                        subfld_data = new byte[subFld.getLength()];
                        // Sub-fields skip their getDynLen() prefix bytes, and the index advances
                        // by length plus getDynLen(), like the body loop.
                        System.arraycopy(fld_data, index + subFld.getDynLen(), subfld_data, 0, subFld.getLength());
                        tradeField(subFld, subfld_data, hm, asciiOrEbcdicFlag, false);

                        value += subfld_value;
                        index = index + subFld.getLength() + subFld.getDynLen();

                    }

                } else {
                    // The bytes are kept unconverted, whatever asciiOrEbcdicFlag says.
                    field.setValues(fld_data);
                    hm.put(fieldName, new FieldDef(fieldName, field.getType(), field.getCDFieldType(), field.getLength(), field.getScale(), field.getValues()));
                }
            } else {
                // P格式域转码后去0
                if (field.getType().equals("P")) {
                    // P fields use plain getAsciiFromEbcdic, and delZero then uses the field's
                    // scale.
                    if (asciiOrEbcdicFlag.equals("E")) {
                        byteVal = PackOrUnpackUtils.getAsciiFromEbcdic(fld_data);
                    } else {
                        byteVal = fld_data;
                    }
                    // Decoding with charSetNameClient is where UnsupportedEncodingException can
                    // arise, handled by the catch below.
                    value = new String(byteVal, charSetNameClient);
                    if (log.isDebugEnabled()) {
                        log.debug("行内类8583报文拆包处理域[" + fieldName + "]域类型为[" + field.getType() + "]" + "]去0前为[" + value + "]");
                    }
                    value = PackOrUnpackUtils.delZero(value, field.getScale(), asciiOrEbcdicFlag);
                } else {
                    // EBCDIC fields of other types go through one of the two GBK conversions
                    // chosen by ebcdicToAsciiGood; ASCII bytes are decoded as they are.
                    if (asciiOrEbcdicFlag.equals("E")) {
                        // 如果是旧算法
                        if (!ebcdicToAsciiGood) {
                            byteVal = PackOrUnpackUtils.getAsciiFromEbcdic_GBK(fld_data);
                        } else {
                            byteVal = PackOrUnpackUtils.getAsciiFromEbcdic_GBK_good(fld_data, ccsid);
                        }
                    } else {
                        byteVal = fld_data;
                    }
                    value = new String(byteVal, charSetNameClient);
                    if (log.isDebugEnabled()) {
                        log.debug("行内类8583报文拆包处理域[" + fieldName + "]域类型为[" + field.getType() + "]" + "]TRIM前为[" + value + "]");
                    }
                    // 去空格
                    value = PackOrUnpackUtils.strTrim(value, field.getScale());
                }

                // setValues writes into the definition passed in (a copy from packDef's getters).
                // The map receives a fresh FieldDef built from it and this call's own value.
                field.setValues(value);

                // A later field with the same name replaces the earlier entry in hm.
                hm.put(fieldName, new FieldDef(fieldName, field.getType(), field.getCDFieldType(), field.getLength(), field.getScale(), value));
            }
        } catch (UnsupportedEncodingException e) {
            // Wraps the encoding failure with codes "30" and "E313" and names the field being
            // processed.
            throw new ExEsbException("30", "E313", "行内类8583报文拆包" + "处理域[" + fieldName + "]捕获[UnsupportedEncodingException]!", null, e);
        }
    }

}
