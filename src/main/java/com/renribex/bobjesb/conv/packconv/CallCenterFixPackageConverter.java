/*
 * Converts between a CompositeData and a text message whose records are separated by carriage
 * returns. The first record carries the top-level fields, and each later record fills one struct
 * of the configured array. unpack decodes the bytes with the configured encoding, splits them into
 * records and passes each record to the FieldConverter chosen by each field's store mode. pack
 * runs the other way: it writes the top-level fields, then a separator, then each array struct
 * followed by its own separator. Both methods use the encoding field, which setEncoding can change
 * before they are called.
 */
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CallCenterFixPackageConverter implements PackageConverter {
	private final static Log log = LogFactory.getLog(CallCenterFixPackageConverter.class);
    /**
     * Record separator used by pack and by unpack's split. In split it is read as a regex, where
     * "\r" matches a carriage return.
     */
    private String splitflag = "\r";
    /**
     * Charset used to decode the message in unpack and to re-encode each record into bytes. The
     * default is GBK.
     */
    private String encoding = "GBK";
    public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public CallCenterFixPackageConverter() {
        super();
    }
	/**
	 * Each record gets its own InputPacket, so field converters read from the start of that
	 * record's bytes and cannot read on into the next record.
	 */
	public void unpack(InputPacket packet, CompositeData data, IOConfig config) {
		byte[] unpackmsg = packet.getBuff();
        String unpackmsgStr = null;
        ArrayIOConfig arrayConfig = null;
        try {
            unpackmsgStr = new String(unpackmsg, encoding);
            // 第一段为主信息，其后各段为明细记录
            String[] unpackmsgArr = unpackmsgStr.split(splitflag);
            String mainStr = unpackmsgArr[0];
            int configSize = config.size();
            // All top-level field converters share one packet, so they read consecutive parts of
            // the main record in config order.
            InputPacket maininput = new InputPacket(mainStr.getBytes(encoding));            
            for (int i = 0; i < configSize; i++) {
            	 Object item = config.getObject(i);
                 if (item instanceof FieldIOConfig) {
                     FieldIOConfig mainconf = (FieldIOConfig)item;
                     String mode = mainconf.getStoreMode();
                     FieldConverter fc = FieldConverterFactory.getInstance()
                     	.getFieldConverter(mode);
                     fc.unpack(maininput, data, mainconf);
                 } else if(item instanceof ArrayIOConfig) {
                 	// Only the last ArrayIOConfig in the config is kept, and all detail records go
                 	// into that one array.
                 	arrayConfig = (ArrayIOConfig)item;
                 }
            }
            
            int msgsize = unpackmsgArr.length;
            // A message with a single record has no details, so the array is neither created nor
            // touched.
            if(msgsize>1){
            	String arrayName = arrayConfig.getName();
                // An array already stored under this name is reused, so the new details are
                // appended after its existing structs.
                Array array = data.getArray(arrayName);
                if (null == array) {
                    array = new Array();
                    data.addArray(arrayName, array);
                }
                StructIOConfig structConf = arrayConfig.getStructItem();
                int structSize = structConf.getSize();
	            for(int i = 1;i < unpackmsgArr.length;i++){
	            	String detailsStr =  unpackmsgArr[i];
	            	InputPacket detailsinput = new InputPacket(detailsStr.getBytes(encoding));
	            	CompositeData subdata = new CompositeData();
	            	// The struct is added before its fields are filled. If a field fails partway,
	            	// the array keeps a partly filled struct when the exception is thrown.
	            	array.addStruct(subdata);
	            	for (int j = 0; j < structSize; j++) {
                        Object subitem = structConf.getItem(j);
                        // Items in the struct config that are not fields are skipped.
                        if (subitem instanceof FieldIOConfig) {
	                        FieldIOConfig subconf = (FieldIOConfig) subitem;
	                        String mode = subconf.getStoreMode();
	                        FieldConverter fc = FieldConverterFactory.getInstance()
	                                .getFieldConverter(mode);
	                        fc.unpack(detailsinput, subdata, subconf);
                        }
	            	}
	            }
            }
		} catch (Exception e) {
			// Any failure, including an unsupported encoding, is wrapped in an ExEsbException with
			// code E311.
			throw new ExEsbException("30", "E311", "[CallCenterFixPackageConverter] unpack Catch [Exception]!", data, e);
		}
	}
	/**
	 * 组包
	 */
	public void pack(OutputPacket packet, CompositeData data, IOConfig config) {
    	// getBytes() here uses the platform default charset, not the encoding field.
    	byte[] splitflagB = splitflag.getBytes();       
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] mainpackmsg = null;
		byte[] detailpackmsg = null;
		ArrayIOConfig arrayConfig = null;
		// Unlike unpack, pack collects every ArrayIOConfig and writes their arrays in config
		// order.
		List<ArrayIOConfig> arrayConfigList = new ArrayList<ArrayIOConfig>();
		int mainfieldcount = 0;
		try {
            int configSize = config.size();
            if(log.isDebugEnabled()) {
            	log.debug("[CallCenterFixPackageConverter] config size is:["+configSize+"]");
            }
            for (int i = 0; i < configSize; i++) {
                Object fieldItem = config.getObject(i);
                if (fieldItem instanceof FieldIOConfig) {           
                    FieldIOConfig conf = (FieldIOConfig) fieldItem;
                    String mode = conf.getStoreMode();
                    String fieldName = conf.getName();
                    FieldType fieldType = conf.getType();
                    conf.getLength();
                    Field field = data.getField(fieldName);
                    // Missing fields get default values that are added to data, so pack changes
                    // the caller's CompositeData. Strings get a blank " ", int fields get the
                    // string "0", and any other type gets the double 0.00.
                    if (field == null) {
                        if(fieldType.equals(FieldType.FIELD_STRING)){
                            field = DataTools.getStringField(" ");
                            data.addField(fieldName, field);
                        } else if(fieldType.equals(FieldType.FIELD_INT)){
                            field = DataTools.getStringField("0");
                            data.addField(fieldName, field);
                        } else {
                            field = DataTools.getDoubleField(0.00);
                            data.addField(fieldName, field);
                        }
                    }
                    FieldConverter fc = FieldConverterFactory.getInstance()
                            .getFieldConverter(mode);
                    // Each field is packed into its own OutputPacket, and that buffer is appended
                    // to the stream in config order.
                    OutputPacket mainPacket = new OutputPacket();
                    fc.pack(mainPacket, data, conf);
                    mainpackmsg = mainPacket.getBuff();
                    baos.write(mainpackmsg);
                    mainfieldcount++;
                } else if (fieldItem instanceof ArrayIOConfig) {     
                	arrayConfig = (ArrayIOConfig) fieldItem;
        			if(arrayConfig!=null){
        				arrayConfigList.add(arrayConfig);
        			}
                }
            }
			// The separator follows the main record only when at least one top-level field was
			// written. For example, fields A and B plus two structs give "AB\rS1\rS2\r".
			if(mainfieldcount>0){
				baos.write(splitflagB);
			}
	        if(arrayConfigList.size()>0){
		        for(int i=0;i<arrayConfigList.size();i++){
	            	arrayConfig = arrayConfigList.get(i);
		            String arrayname = arrayConfig.getName();
		            Array array = data.getArray(arrayname);
		            // A missing or empty array adds nothing to the output, not even a separator.
		            int arraysize = array == null ? 0 : array.size();
		            if(arraysize>0){
			            if(log.isDebugEnabled()){
			            	log.debug("[CallCenterFixPackageConverter]组包,处理明细结构:["+arrayname+"]");
			            }
			            StructIOConfig structConf = arrayConfig.getStructItem();
			            int structSize = structConf.getSize();
			            for (int k = 0; k < arraysize; k++) {
			                CompositeData subCD = array.getStruct(k);
			                for (int j = 0; j < structSize; j++) {
			                    Object subItem = structConf.getItem(j);
			                    if (subItem instanceof FieldIOConfig) {
			                        FieldIOConfig conf = (FieldIOConfig) subItem;
			                        String mode = conf.getStoreMode();
			                        String fieldName = conf.getName();
			                        FieldType fieldType = conf.getType();
			                        conf.getLength();
			                        Field subfield = subCD.getField(fieldName);
			                        // The same defaults as for top-level fields apply here, so
			                        // each struct in data gains any fields it was missing.
			                        if (subfield== null) {
			                            if(fieldType.equals(FieldType.FIELD_STRING)){
				                            subfield = DataTools.getStringField(" ");
				                            subCD.addField(fieldName, subfield);
				                        } else if(fieldType.equals(FieldType.FIELD_INT)){
				                            subfield = DataTools.getStringField("0");
				                            subCD.addField(fieldName, subfield);
				                        } else {
				                        	subfield = DataTools.getDoubleField(0.00);
				                            subCD.addField(fieldName, subfield);
				                        }
			                        }
			                        FieldConverter fc = FieldConverterFactory.getInstance()
			                                .getFieldConverter(mode);
			                        OutputPacket subPacket = new OutputPacket();
			                        fc.pack(subPacket, subCD, conf);
			                        detailpackmsg = subPacket.getBuff();
			                        baos.write(detailpackmsg);
			                    }
			            	}
			                // Every struct, including the last, is followed by the separator;
			                // unpack's split later discards the trailing one.
			                baos.write(splitflagB);
			            }
			            
		            }
	            }
			}
	        
            byte[] resultbytes = baos.toByteArray();
            if (log.isDebugEnabled()) {
                log.debug("[CallCenterFixPackageConverter]组包后数据为:[" + new String(resultbytes, encoding) + "]");
            }
            packet.setBuff(resultbytes);
            // The offset is set to the full length of the packed bytes.
            packet.setOffset(resultbytes.length);	
		}catch (Exception e) {
			throw new ExEsbException("30", "E311", "[CallCenterFixPackageConverter] unpack Catch [Exception]!", data,e);
		}
	}
}
