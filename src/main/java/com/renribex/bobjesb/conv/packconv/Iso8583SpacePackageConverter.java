package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.FieldConverter;
import com.dc.eai.conv.FieldConverterFactory;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.EBCDIC_ASCII;
import com.renribex.bobjesb.util.EncryTool;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.bobjesb.util.PackOrUnpackUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 行内类8583报文明细拆包、组包 参数处理：
 * <encrypt>true</encrypt>,判断明细数据是否经过加密;true：加密；false：未加密
 * <changeEncode>true</changeEncode>,是否进行EBCDIC与ASCII码转换,true：转换；false：未转化
 * <isFileStore>true</isFileStore>,是否进行文件存储;false:否,true:是
 * <splitType>D</splitType>,明细数据切割类型;F:明细字段报文按照长度切割;D:明细字段报文按照指定分隔符切割;
 * <delimiter>,</delimiter>,分隔符
 * <fileEncoding>UTF-8</fileEncoding>,编码
 * <clientEncoding>GBK</clientEncoding>,客户端编码
 * 
 * 每条明细格式：长度头（5，首字节为+表示ASCII，否则为EBCDIC）+明细内容
 * 文件存储时，文件路径[FILE_PATH]与交易唯一标识[TRAN_ID]取自 JMSThreadLocal
 */
public class Iso8583SpacePackageConverter implements PackageConverter
{
    private static final Log log = LogFactory.getLog(Iso8583SpacePackageConverter.class);

    /**
     * Width in bytes of every record head: one marker byte followed by four length characters,
     * which is what getLength parses and addLength builds.
     */
    private int headLength = 5;

    /**
     * Default only: unpack overwrites it with each ArrayIOConfig's name, and the value persists on
     * this instance, while pack always looks up the literal "details" instead.
     */
    private String arrayName = "details";//数组名

    /**
     * Compared with "true" case-sensitively in unpack and addLength, but case-insensitively when
     * pack chooses between the joining path and the field-by-field path.
     */
    private String encrypt = "true";//是否经过加密

    /**
     * Read only on the pack side (the path choice and addLength); unpack ignores it and decides
     * for each record from the head's first byte.
     */
    private String changeEncode = "true";//是否进行EBCDIC与ASCII码转换

    private boolean isFileStore = true;//是否进行文件存储

    private String splitType = "D";//明细数据切割类型

    /**
     * Handed to String.split in pack, so it is read as a regular expression: "," works as is, but
     * characters such as "|" or "." would need escaping.
     */
    private String delimiter = ",";//分隔符字符

    /**
     * Charset used for DataTools file writes in unpack and file reads in pack, so both sides of a
     * batch file must agree on it.
     */
    private String fileEncoding = "UTF-8";//文件编码

    /**
     * Charset for turning the joined text into bytes on pack's joining path, also handed to
     * repairZero when the length head is built.
     */
    private String clientEncoding = "GBK";//客户端编码

    /**
     * @param encrypt 是否加密
     */
    public void setEncrypt(String encrypt)
    {
        this.encrypt = encrypt;
    }

    /**
     * @param changeEncode 是否进行码转换
     */
    public void setChangeEncode(String changeEncode)
    {
        this.changeEncode = changeEncode;
    }

    /**
     * @param isFileStore 是否进行文件存储
     */
    public void setIsFileStore(String isFileStore)
    {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so null or any
        // other text turns file storage off.
        this.isFileStore = Boolean.parseBoolean(isFileStore);
    }

    /**
     * @param splitType
     *            明细数据切割类型;F:明细字段报文按照长度切割;D:明细字段报文按照指定分隔符切割;
     */
    public void setSplitType(String splitType)
    {
        this.splitType = splitType;
    }

    /**
     * @param fileEncoding 文件编码
     */
    public void setFileEncoding(String fileEncoding)
    {
        this.fileEncoding = fileEncoding;
    }

    /**
     * @param clientEncoding 客户端编码
     */
    public void setClientEncoding(String clientEncoding)
    {
        this.clientEncoding = clientEncoding;
    }

    /**
     * @param delimiter 设置分隔符
     */
    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }

    /**
     * Consumes the entire packet buffer as consecutive records (head plus body) and, for each
     * ArrayIOConfig, unpacks every record through that config's field converters, either appending
     * the struct to the named array or writing its DETAILS text as a line in the batch file. It
     * ends by storing the batch file name as FILE_PATH for pack to find.
     */
    @Override
    public void unpack(InputPacket packet, CompositeData data, IOConfig config)
    {
        if (log.isInfoEnabled())
        {
            log.info("行内类8583报文明细数据拆包开始");
        }

        CompositeData subData = null;
        InputPacket input = null;
        // Stays null when file storage is off, and is still passed to getStringField as FILE_PATH
        // after the loop.
        String fileName = null;

        File file = null;
        String filePath = null;//文件存储路径
        FileOutputStream fileOutput = null;

        String tranID = null;//交易唯一标识

        // File mode needs both values from the thread-local Properties; if either is missing the
        // method logs and returns before touching data, leaving no details and no FILE_PATH.
        if (isFileStore)
        {
            Properties prop = JMSThreadLocal.get();
            filePath = (String)prop.get("FILE_PATH");
            tranID = (String)prop.get("TRAN_ID");

            if (tranID == null || tranID.equals(""))
            {
                if (log.isErrorEnabled())
                {
                    log.error("明细拆包异常，交易唯一标识[TRAN_ID]为空");
                }
                return;
            }

            if (filePath == null || filePath.equals(""))
            {
                if (log.isErrorEnabled())
                {
                    log.error("明细拆包异常，插件参数 文件存储路径[FILE_PATH]为空");
                }
                return;
            }

            // Adds the separator so "/data/out" and "/data/out/" give the same name, e.g.
            // /data/out/BATCH123.txt for TRAN_ID 123.
            if (!filePath.endsWith("/"))
            {
                filePath = filePath + "/";
            }

            fileName = filePath + "BATCH" + tranID + ".txt";

            file = new File(fileName);
            try
            {
                // FileOutputStream creates or truncates the file, so a repeated TRAN_ID replaces
                // the earlier batch; a missing directory shows up as FileNotFoundException.
                fileOutput = new FileOutputStream(file);
            }
            catch (FileNotFoundException e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("行内类8583报文明细拆包，文件：[" + fileName + "]不存在", e);
                }
                throw new ExEsbException("30", "E021", "明细写文件异常!", null, e);
            }
        }

        try
        {
            //获得明细整体的配置信息，例如key=Array,value=arrayConf
            for (int i = 0; i < config.size(); i++)
            {
                Object item = config.getObject(i);
                if (item instanceof ArrayIOConfig)
                {
                    ArrayIOConfig arrayConfig = (ArrayIOConfig)item;
                    arrayName = arrayConfig.getName();

                    // The array is created only when absent, so structs are appended to an
                    // existing array rather than replacing it.
                    if (null == data.getArray(arrayName))
                    {
                        Array array = new Array();
                        data.addArray(arrayName, array);

                    }
                    StructIOConfig structConf = arrayConfig.getStructItem();

                    int count = structConf.getSize(); //获得明细内字段个数
                    int arraylen = packet.getBuff().length;//获得明细总长
                    int arraycount = 0;

                    byte[] arrayByte = new byte[arraylen];//明细内容
                    byte[] lengthByte;//长度内容
                    byte[] listByte = null;//明细字段内容
                    int batchcount = 0;

                    // The whole packet buffer is copied from index 0; the packet's current offset
                    // is not consulted, so the detail section must be the entire buffer.
                    System.arraycopy(packet.getBuff(), 0, arrayByte, 0, arrayByte.length);

                    if (log.isDebugEnabled())
                    {
                        log.debug("行内类8583报文拆包，明细字段个数为["
                                + count + "],"
                                + "明细数据总长度为："
                                + "["
                                + arraylen
                                + "]");
                    }

                    // Each pass consumes one head and one body; if fewer than headLength or length
                    // bytes remain, System.arraycopy throws and the catch below turns that into
                    // ExEsbException.
                    while (arraycount < arraylen)
                    {
                        subData = new CompositeData();
                        String asciiOrEbcdicFlag = "";
                        lengthByte = new byte[headLength];
                        System.arraycopy(arrayByte, arraycount, lengthByte, 0, headLength);
                        arraycount += headLength;

                        //解密
                        if ("true".equals(encrypt))
                        {
                            // The head is decrypted on its own, apart from the body, matching
                            // addLength, which encrypts head and body separately.
                            lengthByte = EncryTool.decrypt(lengthByte);
                        }

                        //lengthByte[0]为'+'表示ASCII码，否则为EBCDIC码
                        if (lengthByte[0] == 0x2b)
                        {
                            asciiOrEbcdicFlag = "A";
                        }
                        else
                        {
                            asciiOrEbcdicFlag = "E";
                        }

                        //判断是否是EBCDIC码,如果是进行转换
                        if (asciiOrEbcdicFlag.equals("E"))
                        {
                            lengthByte = EBCDIC_ASCII.ebcdicBytes2AsciiBytes(lengthByte);
                        }

                        //获得明细长度
                        int length = getLength(lengthByte);
                        batchcount++;

                        if (log.isDebugEnabled())
                        {
                            log.debug("行内类8583报文拆包，"
                                    + "第["
                                    + batchcount
                                    + "条明细长度为["
                                    + length
                                    + "]");
                        }

                        listByte = new byte[length];
                        // The length counts bytes as they sit in the buffer, so the body is cut
                        // before it is decrypted.
                        System.arraycopy(arrayByte, arraycount, listByte, 0, listByte.length);
                        arraycount += length;

                        if ("true".equals(encrypt))
                        {
                            listByte = EncryTool.decrypt(listByte);
                        }

                        // A fresh InputPacket per record gives the field converters this body
                        // alone to read from.
                        input = new InputPacket(listByte);

                        String details = "";

                        // Items that are not FieldIOConfig are skipped, so only plain fields of
                        // the record are unpacked into subData.
                        for (int k = 0; k < count; k++)
                        {
                            Object fieldItem = structConf.getItem(k);
                            if (fieldItem instanceof FieldIOConfig)
                            {
                                FieldIOConfig conf = (FieldIOConfig)fieldItem;
                                String mode = conf.getStoreMode();
                                String name = conf.getName();
                                FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter(mode);
                                fc.unpack(input, subData, conf);
                            }
                        }

                        if (isFileStore)
                        {
                            // In file mode only the DETAILS field reaches the file; any other
                            // unpacked fields of the record are dropped.
                            Field detailsField = subData.getField("DETAILS");
                            // Each record becomes one line ending in a space and a newline; pack
                            // reads these lines back one per record and stops at a blank one.
                            String detailsValue = detailsField.strValue() + " \n";

                            log.debug("明细数据:" + detailsValue);
                            DataTools.writeFile(fileOutput, detailsValue, fileEncoding);
                        }
                        else
                        {
                            // Without file storage the whole struct, not just DETAILS, is kept in
                            // the array.
                            data.getArray(arrayName).addStruct(subData);
                        }
                    }
                }
            }
            // Runs once after all configs; without file storage fileName is still null here.
            data.addField("FILE_PATH", DataTools.getStringField(fileName));

        }
        catch (Exception e)
        {
            if (log.isErrorEnabled())
            {
                log.error("行内类8583报文明细拆包异常", e);
            }
            // Any failure, including bad length digits and short buffers, is reported with the
            // same E021 code.
            throw new ExEsbException("30", "E021", "明细写文件异常!", null, e);
        }
        finally
        {
            // The file is closed even after an exception; if close itself fails, its
            // ExEsbException replaces any exception already in flight.
            if (fileOutput != null)
            {
                try
                {
                    fileOutput.close();
                }
                catch (IOException e)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("关闭文件句柄异常，文件不存在", e);
                    }
                    throw new ExEsbException("30", "E021", "关闭文件句柄异常，文件不存在", null, e);
                }
            }
        }

        if (log.isInfoEnabled())
        {
            log.info("行内类8583报文明细数据拆包结束");
        }
    }

    /**
     * Rebuilds the detail buffer from the batch file named by FILE_PATH or, failing that, from the
     * DETAILS field of each struct in the details array. Each record is split into fields, each
     * field is packed to its fixed configured width, and a head from addLength goes before each
     * record; on the joining path the records are only concatenated. The result replaces the
     * packet's buffer.
     */
    @Override
    public void pack(OutputPacket packet, CompositeData data, IOConfig config)
    {
        if (log.isInfoEnabled())
        {
            log.info("行内类8583报文明细数据组包开始");
        }

        byte[] respByte = null;
        byte[] fieldByte = null;
        byte[] tmpByte = null;
        OutputPacket subPacket = null;
        byte[] detailByte = null;

        // FILE_PATH, as set by unpack in file mode, takes priority over the details array.
        Field filePathField = data.getField("FILE_PATH");
        String fileName = null;
        String fileData = null;
        String detailsStr = "";
        String[] fileDataStr = new String[0];
        BufferedReader bufferReader = null;

        boolean isFileReadFlag = true;
        boolean isWhile = true;
        int arraySize = 0;//明细个数
        ByteArrayOutputStream byteOutput = null;

        if (filePathField != null && !filePathField.strValue().equals(""))
        {
            fileName = filePathField.strValue();
            if (log.isDebugEnabled())
            {
                log.debug("行内类8583报文根据文件内容明细组包，文件名为："
                        + "["
                        + fileName
                        + "]");
            }
            // FILE_PATH is removed from data before packing, so it is not carried along with the
            // other data.
            data.removeObject("FILE_PATH");//清除绑定的数据

            try
            {
                bufferReader = new BufferedReader(new FileReader(fileName));
            }
            catch (FileNotFoundException e)
            {
                if (log.isErrorEnabled())
                {
                    log.error("缓冲文件流异常，文件未找到", e);
                }
                throw new ExEsbException("30", "E321", "缓冲文件流异常，文件未找到", data, e);
            }
        }
        else if (data.contains("details"))
        {
            isFileReadFlag = false;
            Array detailsArr = data.getArray("details");
            arraySize = detailsArr.size();
            fileDataStr = new String[arraySize];
            for (int i = 0; i < arraySize; i++)
            {
                // Only the DETAILS text of each struct is used; other fields in the struct are
                // ignored.
                fileDataStr[i] = detailsArr.getStruct(i).getField("DETAILS").strValue();
            }

            data.removeObject("details");//清除绑定的数据
        }
        else
        {
            if (log.isErrorEnabled())
            {
                log.error("明细数据组包异常！");
            }
            // With neither source, the packet buffer is left unchanged.
            return;
        }

        try
        {
            // Joining path: with encryption and code conversion off and splitType F, records are
            // concatenated as they are, with no length heads and no field conversion.
            if (!encrypt.equalsIgnoreCase("true") && !changeEncode.equalsIgnoreCase("true")
                    && splitType.equalsIgnoreCase("F"))
            { //不进行加密、码转换、按照字段长度切割
                if (isFileReadFlag)
                {
                    String line;
                    // File reading stops at end of file or at the first blank line; the lines are
                    // appended one after another.
                    while ((line = DataTools.readFile(bufferReader, fileEncoding)) != null
                            && !line.trim().equals(""))
                    {
                        detailsStr += line;
                    }
                }
                // In file mode fileDataStr is still the empty array, so this loop adds only array
                // records.
                for (int j = 0; j < fileDataStr.length; j++)
                {
                    detailsStr += fileDataStr[j];
                }
                try
                {
                    respByte = detailsStr.getBytes(clientEncoding);
                }
                catch (UnsupportedEncodingException e)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("字符串转换为byte流异常", e);
                    }
                }
            }
            else
            {
                //获得明细整体的配置信息，例如key=Array,value=arrayConf
                for (int j = 0; j < config.size(); j++)
                {
                    Object item = config.getObject(j);
                    if (item instanceof ArrayIOConfig)
                    {
                        ArrayIOConfig arrayConfig = (ArrayIOConfig)item;
                        // A new stream is made for each ArrayIOConfig, and finally takes respByte
                        // from the last one made.
                        byteOutput = new ByteArrayOutputStream();
                        StructIOConfig structConf = arrayConfig.getStructItem();
                        int count = structConf.getSize();
                        int m = 0;
                        // isWhile is not reset between config entries, so once it turns false,
                        // later entries run no iterations.
                        while (isWhile)
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug("行内类8583报文组包处理第["
                                        + m
                                        + "]条数据");
                            }
                            String arrayStr = "";
                            if (isFileReadFlag)
                            {
                                arrayStr = DataTools.readFile(bufferReader, fileEncoding);
                                if (arrayStr == null || arrayStr.trim().equals(""))
                                {
                                    isWhile = false;
                                    break;
                                }
                            }
                            else
                            {
                                // An empty details array ends the loop at once, giving an empty
                                // but non-null result.
                                if (fileDataStr.length == 0)
                                {
                                    isWhile = false;
                                    break;
                                }
                                arrayStr = fileDataStr[m];
                            }
                            String[] fieldArr = null;
                            if (!splitType.equalsIgnoreCase("F"))
                            {//按照指定分隔符切割
                                // A limit of -1 keeps trailing empty fields, so "a,b," yields
                                // three pieces; piece k is paired with field k of the struct
                                // config.
                                fieldArr = arrayStr.split(delimiter, -1);
                            }
                            else
                            {//按照字段长度切割
                                Object fieldItem;
                                int strCount = 0;
                                fieldItem = null;
                                // Cuts the line into consecutive pieces of each field's configured
                                // length, e.g. lengths 3 and 5 on "ABC12345" give "ABC" and
                                // "12345"; a line shorter than the total makes substring throw.
                                fieldArr = new String[count];
                                for (int k = 0; k < count; k++)
                                {
                                    fieldItem = structConf.getItem(k);
                                    subPacket = new OutputPacket();//输出的打包数据
                                    if (fieldItem instanceof FieldIOConfig)
                                    {
                                        FieldIOConfig conf = (FieldIOConfig)fieldItem;
                                        String mode = conf.getStoreMode();
                                        int length = conf.getLength();
                                        fieldArr[k] = arrayStr.substring(strCount, strCount + length);
                                        strCount += length;
                                    }
                                }
                            }
                            Object fieldItem;
                            String mode = "";
                            for (int k = 0; k < count; k++)
                            {
                                fieldItem = structConf.getItem(k);
                                subPacket = new OutputPacket();//输出的打包数据
                                if (fieldItem instanceof FieldIOConfig)
                                {
                                    FieldIOConfig conf = (FieldIOConfig)fieldItem;
                                    mode = conf.getStoreMode();
                                    arrayStr = fieldArr[k];
                                    CompositeData arrayCD = new CompositeData();
                                    Field arrayField = null;
                                    // Only FIELD_STRING fields stay as text; any other type is
                                    // parsed as a double, and an empty piece becomes 0.0.
                                    if (conf.getType().equals(FieldType.FIELD_STRING)
                                            || conf.getType() == FieldType.FIELD_STRING)
                                    {
                                        arrayField = DataTools.getStringField(arrayStr);
                                    }
                                    else
                                    {
                                        if (arrayStr == null || arrayStr.equals(""))
                                        {
                                            arrayField = DataTools.getDoubleField(0.0);
                                        }
                                        else
                                        {
                                            arrayField = DataTools.getDoubleField(Double.parseDouble(arrayStr));
                                        }
                                    }
                                    arrayCD.addField("DETAILS", arrayField);
                                    // The converter writes into a fresh OutputPacket and exactly
                                    // conf.getLength() bytes are taken from the start of its
                                    // buffer, giving every field a fixed width in the record.
                                    FieldConverter fc = FieldConverterFactory.getInstance().getFieldConverter(mode);
                                    fc.pack(subPacket, arrayCD, conf);
                                    fieldByte = new byte[conf.getLength()];
                                    System.arraycopy(subPacket.getBuff(), 0, fieldByte, 0, fieldByte.length);
                                    // Field bytes are appended in config order to build the record
                                    // body.
                                    detailByte = copyValue(fieldByte, detailByte);
                                }
                            }
                            if (null != detailByte)
                            {
                                // Head plus body are written out, and detailByte is reset so the
                                // next record starts empty.
                                detailByte = addLength(detailByte);
                                byteOutput.write(detailByte);
                                detailByte = null;
                            }
                            // Ends after the last array element: with 3 records, m = 2 gives 3 <=
                            // 3 and the loop stops.
                            if (!isFileReadFlag && fileDataStr.length <= m + 1)
                            {//明细数组处理完毕，结束循环
                                isWhile = false;
                                break;
                            }
                            m++;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            if (log.isErrorEnabled())
            {
                log.error("行内类8583报文明细组包异常", ex);
            }
            throw new ExEsbException("30", "E321", "打包发生异常", data, ex);
        }
        finally
        {
            if (bufferReader != null)
            {
                try
                {
                    bufferReader.close();
                }
                catch (IOException e)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("行内类8583报文组包关闭文件缓冲流异常", e);
                    }
                    throw new ExEsbException("30", "E321", "行内类8583报文组包关闭文件缓冲流异常", data, e);
                }
            }

            if (byteOutput != null)
            {
                // When the field-by-field path ran, its bytes become the result, replacing
                // whatever respByte held.
                respByte = byteOutput.toByteArray();
            }

            if (respByte == null)
            {
                if (log.isErrorEnabled())
                {
                    log.error("行内类8583报文明细数据组包异常");
                }
                return;
            }

            if (log.isDebugEnabled())
            {
                log.debug("行内类8583报文明细数据组包明细长度为："
                        + "["
                        + respByte.length
                        + "]");
            }
            // The packet receives the complete detail bytes, with its offset set to their length.
            packet.setBuff(respByte);
            packet.setOffset(respByte.length);

            if (byteOutput != null)
            {
                try
                {
                    byteOutput.close();
                }
                catch (IOException e)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("行内类8583报文组包关闭字节缓冲流异常", e);
                    }
                    throw new ExEsbException("30",
                            "E321",
                            "行内类8583报文组包关闭字节缓冲流异常",
                            data,
                            e);
                }
            }
        }

        if (log.isInfoEnabled())
        {
            log.info("行内类8583报文明细数据组包结束");
        }
    }

    /**
     * @param source
     * @param target 内存值的复制
     * @return byte[]
     *         新的值
     */
    private byte[] copyValue(byte[] source, byte[] target)
    {
        // Appends source after target: a null target returns source itself, not a copy, while a
        // 3-byte target and a 2-byte source give a new 5-byte array with target first.
        byte[] res = null;
        byte[] tempByte = null;
        if (null == target)
        {
            res = source;
        }
        else
        {
            tempByte = target.clone();
            res = new byte[target.length + source.length];
            System.arraycopy(tempByte, 0, res, 0, tempByte.length);
            System.arraycopy(source, 0, res, tempByte.length, source.length);
        }
        return res;

    }

    /**
     * @param data
     * @return byte[]
     *         加上长度
     */
    private byte[] addLength(byte[] data)
    {
        // Builds the five-byte head from the plain body length: the decimal length is formatted by
        // repairZero to width 4 and prefixed with "+", the layout getLength reads back as the four
        // characters after the marker.
        int length = data.length;
        byte[] retByte = null;
        byte[] lengthByte;
        String retStr = length + "";
        String lenStr = PackOrUnpackUtils.repairZero(retStr, 4, clientEncoding);

        lenStr = "+" + lenStr;
        // getBytes uses the platform default charset, which gives one byte each for '+' and digits
        // in any ASCII-compatible charset.
        lengthByte = lenStr.getBytes();

        // After conversion the plus no longer equals 0x2b, which is how unpack tells the two
        // encodings apart.
        if ("true".equals(changeEncode))
        {
            lengthByte = EBCDIC_ASCII.asciiBytes2EbcdicBytes(lengthByte);
        }
        // Head and body are encrypted separately, and the number in the head counts the body
        // before encryption.
        if ("true".equals(encrypt))
        {
            lengthByte = EncryTool.encrypt(lengthByte);
            data = EncryTool.encrypt(data);
        }
        retByte = new byte[data.length + lengthByte.length];
        System.arraycopy(lengthByte, 0, retByte, 0, lengthByte.length);
        System.arraycopy(data, 0, retByte, lengthByte.length, data.length);

        return retByte;
    }

    /**
     * @param str
     * @return int
     *         获得明细长度
     */
    private int getLength(byte[] str)
    {
        // A null head yields length 0.
        if (null == str)
        {
            return 0;
        }
        // Parses the four characters after the marker byte as a decimal number using the platform
        // default charset; non-digits throw NumberFormatException, which unpack's catch wraps.
        int length = Integer.parseInt(new String(str, 1, 4));
        return length;
    }

}
