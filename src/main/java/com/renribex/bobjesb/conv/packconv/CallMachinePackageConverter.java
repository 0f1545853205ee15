/*
 * Converts between a CompositeData and a comma-delimited text message. pack joins the top-level
 * field values and the flattened array struct values with commas into one string, encoded with the
 * configured encoding. unpack splits a reply at "_" into a main part and a detail part, where "*"
 * separates detail records and commas separate values. It then fills the top-level fields and one
 * struct per record, and writes RET_CODE and RET_MSG into SYS_HEAD/RET. The two methods share only
 * the encoding, which setencoding can change.
 */
package com.renribex.bobjesb.conv.packconv;

import com.dc.eai.config.ArrayIOConfig;
import com.dc.eai.config.FieldIOConfig;
import com.dc.eai.config.IOConfig;
import com.dc.eai.config.StructIOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CallMachinePackageConverter implements PackageConverter {

    private static Log log = LogFactory.getLog(CallMachinePackageConverter.class);

    /**
     * Charset used to encode pack's output and to decode unpack's input. The default is GBK.
     */
    private String encoding = "GBK";

    public void setencoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * 组包：将compositeData中的字段值用逗号拼接成字符串。
     */
    public void pack(OutputPacket output, CompositeData data, IOConfig config) {

        if (log.isInfoEnabled()) {
        	log.info("[CallMachinePackageConverter]组包开始...");
        }
        if (log.isDebugEnabled()) {
            log.debug("CDXML报文组包前数据为：[" + data + "]");
        }
        // Each config item appends its value and a comma to this string, and the final comma is
        // removed after the loop.
        String reqstr = "";
        String fieldValue = null;

        try {
            for (int i = 0; i < config.size(); i++) {
                
                Object item = config.getObject(i);
                //处理单个字段赋值
                if (item instanceof FieldIOConfig) {
                    FieldIOConfig conf = (FieldIOConfig) item;
                    String fieldName = conf.getName();
                    FieldType fieldType = conf.getType();

                    Field field = data.getField(fieldName);
                    // An absent field gives an empty value but still takes up a comma slot, so
                    // later values keep their positions.
                    if (field == null) {
                        fieldValue = "";
                    } else if (fieldType == FieldType.FIELD_STRING) {
                        fieldValue = field.strValue();
                    } else {
                        // Non-string values go through doubleValue and BigDecimal.toPlainString,
                        // so no exponent appears. For example, 5 becomes "5.0" and 1.0E7 becomes
                        // "10000000".
                        fieldValue = BigDecimal.valueOf(field.doubleValue()).toPlainString();
                    }

                } else if (item instanceof ArrayIOConfig) {//处理数组赋值
                    ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
                    String arrayName = arrayConfig.getName();
                    int arraySize = data.getArray(arrayName).size();
                    int count = arrayConfig.getStructItem().getSize();
                    StructIOConfig structConf = arrayConfig.getStructItem();
                    String values = "";

                    // The values of every struct are appended in struct-config order, each
                    // followed by a comma. For example, two structs with fields X and Y give
                    // "x1,y1,x2,y2," before the last comma is cut below.
                    for (int m = 0; m < arraySize; m++) {
                        CompositeData arrayCD = data.getArray(arrayName).getStruct(m);
                        for (int n = 0; n < count; n++) {
                            Object fieldaItem = structConf.getItem(n);
                            if (fieldaItem instanceof FieldIOConfig) {
                                FieldIOConfig conf = (FieldIOConfig) fieldaItem;
                                FieldType fieldType = conf.getType();
                                String arrayFieldName = conf.getName();
                                if (arrayCD.getField(arrayFieldName) != null) {
                                    if (fieldType.equals(FieldType.FIELD_STRING)) {
                                        fieldValue = arrayCD.getField(arrayFieldName).strValue();
                                    } else {
                                        fieldValue = BigDecimal.valueOf(arrayCD.getField(arrayFieldName).doubleValue()).toPlainString();
                                    }
                                } else {
                                    // A field missing from a struct gives an empty value, the same
                                    // as at top level.
                                    fieldValue = "";
                                }
                                values += fieldValue + ",";
                            }
                        }
                    }
                    // Every value of every record, joined by commas like the fields.
                    fieldValue = values.length() > 0 ? values.substring(0, values.length() - 1) : "";
                } else {
                    // An item that is neither a field nor an array still adds an empty slot. For
                    // example, a config of field A and then a struct gives "a,".
                    fieldValue = "";
                }
                reqstr += fieldValue + ",";

            }
            // Removes the trailing comma left by the last item. For example, values a and b give
            // "a,b," and then "a,b".
            reqstr = reqstr.substring(0, reqstr.length() - 1);
            if (log.isDebugEnabled()) {
                log.debug("CDXML报文组包后数据为：[" + reqstr+"]");
            }

        } catch (ExEsbException e1) {
            // An ExEsbException is rethrown as it is, so its code is kept; any other exception is
            // wrapped with code E311.
            throw e1;
        } catch (Exception e) {
            throw new ExEsbException("30", "E311", "callmachine pack catch exception!", data,e);
        }
        byte[] outBytes = null;
		try {
			outBytes = reqstr.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//返回请求报文及其长度
        output.setBuff(outBytes);
        // Advances the packet position by the message length.
        output.advance(outBytes.length);
    }
/**
 * 拆包
 */
    public void unpack(InputPacket input, CompositeData data, IOConfig config) {
        if (log.isInfoEnabled()) {
        	log.info("[CallMachinePackageConverter]报文明细数据拆包开始");
        }
        byte[] inputBytes = input.getBuff();
        String resstr = "";
        String[] response = null;
        String[] resmain = null;
        int detailsSize = 0;
        String[] resdetails = null;
        String[] resdetail = null;
        String resdetail1 = null;

        try {
            resstr = new String(inputBytes, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (log.isDebugEnabled()) {
            log.debug("返回报文拆包前数据为：[" + resstr+"]");
        }
        try {
            // A reply without "_" is treated as carrying no data. No fields are set, detailsSize
            // stays 0, and RET_MSG gets the no-information text.
            if (resstr.contains("_")) {
                // The -1 limit keeps trailing empty parts. For example, "a,b_" gives a main part
                // "a,b" and an empty detail part.
                response = resstr.split("_", -1);
                resmain = response[0].split(",", -1);
                if(response[1].contains("*")){  //返回参数含有*，包含两套及以上明细
                	String resdetailstr = response[1];
                	// Records are split at "*", which has to be escaped for the regex. This split
                	// has no -1 limit, so trailing empty records are dropped.
                	resdetails = resdetailstr.split("\\*");
                	detailsSize = resdetails.length;
                }else {        //返回参数不含有*,只包含一套或无明细
                	// A single record that contains commas is split into values. A record without
                	// a comma holds one value, which is kept in resdetail1.
                	if(response[1].contains(",")){
                		resdetail = response[1].split(",", -1);
                	}else{
                		resdetail1 = response[1];
                        log.debug("resdetail1 is ["+ resdetail1+"]");
                	}
                	// An empty part after "_" carries no record.
                	detailsSize = response[1].length() > 0 ? 1 : 0;
                }                
            }
            //处理单个字段
            int t = 0;
            // t counts the top-level fields read so far and indexes resmain, so the nth
            // FieldIOConfig takes the nth comma-separated value of the main part.
            for (int i = 0; i < config.size(); i++) {
                Object item = config.getObject(i);
                //报文头信息配置
                if (item instanceof FieldIOConfig) {
                    FieldIOConfig conf = (FieldIOConfig) item;
                    String fieldName = conf.getName();
                    FieldType fieldType = conf.getType();
                    String fieldValue = "";

                    //处理单个字段赋值
                    	if(!resstr.contains("_")){
                    		// Without "_", the loop stops at the first field config, so nothing
                    		// from that point on is unpacked, arrays included.
                    		break;
                    	}
                        fieldValue = resmain[t];
                        if (fieldType.equals(FieldType.FIELD_STRING)) {
                            data.addField(fieldName, DataTools.getStringField(fieldValue));
                        } else {//报文返回所有数字均转成double类型
                            // Numeric values are parsed as doubles. An empty or non-numeric value
                            // throws NumberFormatException, which is wrapped as E311.
                            data.addField(fieldName, DataTools.getDoubleField(Double.parseDouble(fieldValue)));
                        }
                        t++;
                } else if (item instanceof ArrayIOConfig) {//处理数组
                    ArrayIOConfig arrayConfig = (ArrayIOConfig) item;
                    String arrayName = arrayConfig.getName();
                    StructIOConfig structConf = arrayConfig.getStructItem();

                    // A new array is created and added under this name each time an ArrayIOConfig
                    // is met.
                    Array array = new Array();
                    data.addArray(arrayName, array);

                    int arraySizeori = arrayConfig.getStructItem().getSize();  //配置文件中的字段数
                    int arraySize = 0;  //实际字段数
                    // When the first main value is "1", the last two fields of the struct config
                    // are not read. For example, a struct config with 5 fields reads only the
                    // first 3.
                    if("1".equals(resmain[0])){ //返回标识为1时，少处理两个字段
                    	arraySize = arraySizeori-2;
                    }else { 
                    	arraySize = arraySizeori;
                    }

                    for (int m = 0; m < detailsSize; m++) {  //明细个数
                        CompositeData arrayCD = new CompositeData();
                        array.addStruct(arrayCD);
                        for (int n = 0; n < arraySize; n++) {	//字段数
                            Object fieldItem = structConf.getItem(n);
                            String arrayFieldValue="";
                            if (fieldItem instanceof FieldIOConfig) {
                                FieldIOConfig confArray = (FieldIOConfig) fieldItem;
                                String fieldName = confArray.getName();
                                FieldType fieldType = confArray.getType();
                                // Where each value comes from depends on the record count. One
                                // record with several fields indexes resdetail, and one record
                                // with one field uses resdetail1. Several records split record m
                                // at commas, with limit -1 so empty values keep their place.
                                if(detailsSize == 1 && arraySize >1)	{
                                	arrayFieldValue = resdetail[n];
                                }else if(detailsSize == 1 && arraySize == 1){
                                	arrayFieldValue = resdetail1;
                                }else if(detailsSize > 1)	{
                                	String[] arrayField = resdetails[m].split(",", -1);
                                	arrayFieldValue = arrayField[n];
                                }else {
                                	arrayFieldValue = null;
                                }
                                	arrayFieldValue = arrayFieldValue.trim(); 
                                // After trimming, a literal "null" in any case becomes an empty
                                // string.
                                if("null".equalsIgnoreCase(arrayFieldValue)) {
                                	arrayFieldValue = ""; //值为null时视为空字符串
                                }
                                if (fieldType.equals(FieldType.FIELD_STRING)) {
                                    arrayCD
                                            .addField(fieldName, DataTools.getStringField(arrayFieldValue));
                                } else {
                                    arrayCD
                                            .addField(fieldName, DataTools.getDoubleField(Double
                                                    .parseDouble(arrayFieldValue)));
                                }
                            } 
                        }
                    }
                }
            }

        } catch (ExEsbException e2) {
            throw e2;
        } catch (Exception e) {
            throw new ExEsbException("30", "E311", "callmachine unpack catch exception!", data,e);
        }
        
        log.debug("添加返回码字段");
        //添加返回码字段
        if (data.getStruct("SYS_HEAD") == null) {
        	data.addStruct("SYS_HEAD", new CompositeData());
        }
        if (data.getStruct("SYS_HEAD").getArray("RET") == null) {
        	data.getStruct("SYS_HEAD").addArray("RET", new Array());
        }
        CompositeData ret = data.getStruct("SYS_HEAD").getArray("RET").getStruct(0);
        if(ret == null) {
        	ret = new CompositeData();
        	data.getStruct("SYS_HEAD").getArray("RET").addStruct(ret);
        }
        
        Field retcodeField = ret.getField("RET_CODE");
        Field retmsgField = ret.getField("RET_MSG");
        // RET_CODE is "0000" in both branches. Only the RET_MSG text tells a reply with "_" apart
        // from one without.
        if(resstr.contains("_")){
        	if(retcodeField == null){
        		ret.addField("RET_CODE", DataTools.getStringField("0000"));
            }else {
                retcodeField.setValue("0000");
            }
            if(retmsgField == null){
            	ret.addField("RET_MSG", DataTools.getStringField("返回数据拆包成功！"));
            }else {
                retmsgField.setValue("返回数据拆包成功！");
            }
        }else{
        	if(retcodeField == null){
        		ret.addField("RET_CODE", DataTools.getStringField("0000"));
            }else {
                retcodeField.setValue("0000");
            }
            if(retmsgField == null){
            	ret.addField("RET_MSG", DataTools.getStringField("无此网点相关预约信息或手机号码上送有误！"));
            }else {
                retmsgField.setValue("无此网点相关预约信息！");
            }
        }
    }

}
