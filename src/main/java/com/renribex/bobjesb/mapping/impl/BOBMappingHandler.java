/*
 * Overrides the platform request and response mapping. Each call gets the configuration container
 * from MappingContainerFactory, looks up the DataMappingConfig by channel and id, picks the
 * request or response MapperConfig, and runs an ExpressionDataMapper into a fresh CompositeData.
 * When no configuration is found, a deep copy of the input is returned unmapped. If the mapped
 * output carries an "autofill" field equal to "true" (ignoring case), each configured item whose
 * name starts with PP or S and is missing is added using the data dictionary's type and length.
 */
package com.renribex.bobjesb.mapping.impl;

import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.config.MapperConfig;
import com.dc.eai.conv.ExpressionDataMapper;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.integrator.channel.platform.config.ConfigContainer;
import com.renribex.integrator.channel.platform.mapping.config.DataMappingConfig;
import com.renribex.integrator.channel.platform.mapping.impl.MappingHandlerImpl;
import com.renribex.integrator.channel.platform.mapping.others.MappingContainerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>基于映射配置的数据映射处理，映射后可按数据字典自动填充缺失字段</p>
 */
public class BOBMappingHandler extends MappingHandlerImpl {

	/**
	 * The logger uses the parent class's category, so this class's messages appear under
	 * MappingHandlerImpl.
	 */
	private static Log log = LogFactory.getLog(MappingHandlerImpl.class);
	
	/* (non-Javadoc)
	 * @see com.renribex.integrator.channel.platform.mapping.impl.MappingHandlerImpl#requestMapping(java.lang.String, com.dc.eai.data.CompositeData, java.lang.String)
	 */
	public CompositeData requestMapping(String tranID, CompositeData data,
			String channel) {
		
		if ( log.isInfoEnabled())
			log.info("[BOBMappingHandler]请求数据映射开始！");
		if ( log.isDebugEnabled())
			log.debug("映射前的数据为：[\n" + data + "]");
		
		CompositeData backData = new CompositeData();
		
		ConfigContainer container = getContainer();
		
		// When called from BOBExtendsMappingHandler, the tranID argument holds the mapping id, not
		// the transaction id.
		DataMappingConfig dmc = getMapperConfig(container, channel, tranID);
		if ( dmc == null ) {
			if ( log.isWarnEnabled())
				log.warn("未从容器中获取到分区标识为：[" + channel + "]和索引标识为：[" + tranID + "]的数据映射配置，不做映射操作，返回原数据！");
			// The fallback returns a copy, so callers always receive a CompositeData separate from
			// the input.
			CompositeDataHelper.deepCopy(data,backData);
			return backData;
		}
		MapperConfig mc = getMappingConfig(dmc, "request");
		if ( mc == null ) {
			if ( log.isWarnEnabled())
				log.warn("为获取到请求数据的数据映射配置，不做映射操作，返回原数据！");
			CompositeDataHelper.deepCopy(data,backData);
			return backData;
		}
		
		//进行数据映射
		mappingData(mc, data, backData);
		
		//需要对缺失字段进行补充
		if (backData.contains("autofill") && backData.getField("autofill").strValue().equalsIgnoreCase("true")) {
			// The autofill flag is read from the mapped output, so the mapping configuration
			// itself must produce the "autofill" field, and that field stays in the result.
			DataDictionary dataDict = DataDictionary.instance();
			// Items the mapping already produced are skipped, as are names outside the PP/S
			// prefixes and names missing from the dictionary. For example, a missing item "SAMT"
			// of double type is added as 0.0.
			for (int i=0;i<mc.size();i++) {
				
				String itemName = mc.getItemName(i);
				if (backData.contains(itemName)) {
					continue;
				}
				
				if (itemName.startsWith("PP") || itemName.startsWith("S")) {
					//数据字典获取类型
					DictionaryItem dictItem = dataDict.getItem(itemName);
					if (dictItem != null) {
						FieldType fieldType = dictItem.getType();
						if ( log.isDebugEnabled())
							log.debug("自动填充域:" + itemName);
						
						FieldAttr fa = new FieldAttr(fieldType,dictItem.getLength());
						Field field = new Field(fa);
						// Only double and string fields get a default value; fields of other
						// dictionary types are added with no value set.
						if (fieldType.equals(FieldType.FIELD_DOUBLE)) {
							field.setValue(0.0);
						} else if (fieldType.equals(FieldType.FIELD_STRING)) {
							field.setValue("");
						}
						backData.addField(itemName, field);
					}					
				}
			}
		}
		
		if ( log.isDebugEnabled())
			log.debug("映射后的数据为：[\n" + backData  + "]");
		if ( log.isInfoEnabled())
			log.info("请求数据映射完成！");

		return backData;
	}
	
	/* (non-Javadoc)
	 * @see com.renribex.integrator.channel.platform.mapping.impl.MappingHandlerImpl#responseMapping(java.lang.String, com.dc.eai.data.CompositeData, java.lang.String)
	 */
	public CompositeData responseMapping(String tranID, CompositeData data,
			String channel) {
		
		if ( log.isInfoEnabled())
			log.info("[BOBMappingHandler]响应数据映射开始！");
		if ( log.isDebugEnabled())
			log.debug("[BOBMappingHandler]映射前的数据为：[\n" + data + "]");
		
		CompositeData backData = new CompositeData();
		
		ConfigContainer container = getContainer();
		
		DataMappingConfig dmc = getMapperConfig(container, channel, tranID);
		if ( dmc == null ) {
			if ( log.isWarnEnabled())
				log.warn("未从容器中获取到分区标识为：[" + channel + "]和索引标识为：[" + tranID + "]的数据映射配置，不做映射操作，返回原数据！");
			CompositeDataHelper.deepCopy(data,backData);
			return backData;
		}
		MapperConfig mc = getMappingConfig(dmc, "response");
		if ( mc == null ) {
			if ( log.isWarnEnabled())
				log.warn("为获取到请求数据的数据映射配置，不做映射操作，返回原数据！");
			CompositeDataHelper.deepCopy(data,backData);
			return backData;
		}
		//进行数据映射
		mappingData(mc, data, backData);
		
		//需要对缺失字段进行补充
		if (backData.contains("autofill") && backData.getField("autofill").strValue().equalsIgnoreCase("true")) {
			DataDictionary dataDict = DataDictionary.instance();
			mc = getMappingConfig(dmc, "response");
			for (int i=0;i<mc.size();i++) {
				
				String itemName = mc.getItemName(i);
				if (backData.contains(itemName)) {
					continue;
				}
				
				if (itemName.startsWith("PP") || itemName.startsWith("S")) {
					//数据字典获取类型
					DictionaryItem dictItem = dataDict.getItem(itemName);
					if (dictItem != null) {
						FieldType fieldType = dictItem.getType();
						if ( log.isDebugEnabled())
							log.debug("自动填充域:" + itemName);
						
						FieldAttr fa = new FieldAttr(fieldType,dictItem.getLength());
						Field field = new Field(fa);
						if (fieldType.equals(FieldType.FIELD_DOUBLE)) {
							field.setValue(0.0);
						} else if (fieldType.equals(FieldType.FIELD_STRING)) {
							field.setValue("");
						}
						backData.addField(itemName, field);
					}					
				}
			}
		}
		
		// Unlike requestMapping, the mapped data is logged at info level here, not at debug level.
		if ( log.isInfoEnabled())
			log.info("[BOBMappingHandler]映射后的数据为：[\n" + backData  + "]");
		if ( log.isInfoEnabled())
			log.info("[BOBMappingHandler]响应数据映射完成！");
		
		return backData;
	}

	/**
	 * 获取配置容器
	 * @return
	 */
	private ConfigContainer getContainer() {
		
		// With no container, mapping stops with ExEsbException code E502 instead of passing the
		// data through.
		ConfigContainer container = MappingContainerFactory.getContainer();
		if ( container == null ) {
			if ( log.isDebugEnabled())
				log.debug("未从数据映射工厂中获取到容器，抛出数据映射异常！");
			throw new ExEsbException("50", "E502", "未从数据映射工厂中获取到容器", null);
		}
		return container;
	}
	
	/**
	 * 获取映射配置
	 * @param container
	 * @param channel
	 * @param tranID
	 */
	private DataMappingConfig getMapperConfig(ConfigContainer container, String channel, String tranID) {
		
		if ( log.isDebugEnabled())
			log.debug("开始获取分区标识为：[" + channel + "]和索引标识为：[" + tranID + "]的数据映射配置！");
		
		// A null result here makes both mapping methods return an unmapped copy of the input.
		DataMappingConfig dmc = (DataMappingConfig) container.getConfig(channel, tranID);
		
		return dmc;
		
	}
	
	/**
	 * 获取具体的数据映射项
	 * @param dmc
	 * @param flag
	 * @return
	 */
	private MapperConfig getMappingConfig(DataMappingConfig dmc, String flag) {
		
		MapperConfig mc = null;
		
		// Any flag other than these three literals leaves mc null, which the callers treat as no
		// mapping configuration.
		if ( flag.equals("request") ) {
			mc = dmc.getRequestMapping();
		}
		
		if ( flag.equals("response") ) {
			mc = dmc.getResponseMapping();
		}
		if ( flag.equals("fail") ) {
			mc = dmc.getFailMapping();
		}
		return mc;
	}
	
	/**
	 * 进行数据映射
	 * @param mc
	 * @param srcdata
	 * @param tarData
	 */
	private void mappingData(MapperConfig mc, CompositeData srcdata, CompositeData tarData) {
		
		if ( log.isDebugEnabled())
			log.debug("开始进行数据映射！\n" + mc.baseSize());
		// A new mapper is built from the configuration on each call, and it writes into tarData,
		// which callers pass in empty.
		ExpressionDataMapper edm = new ExpressionDataMapper(mc);
		edm.map(srcdata, tarData);
		if ( log.isDebugEnabled())
			log.debug("数据映射完成！");
		
	}
}
