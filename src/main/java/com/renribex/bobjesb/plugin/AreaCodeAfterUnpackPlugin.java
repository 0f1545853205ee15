/*
 * Adds an AREA_NO field to unpacked data by looking up the value of the PP032 field in the
 * parameter map.
 */
package com.renribex.bobjesb.plugin;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.integrator.channel.platform.plugin.AfterUnpackPlugin;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 信用卡服务配置数据中心行号
 */
public class AreaCodeAfterUnpackPlugin implements AfterUnpackPlugin {

    private static Log log = LogFactory.getLog(AreaCodeAfterUnpackPlugin.class);

    /**
     * Static, so every instance shares it; only the first setParameters call fills it, and later
     * maps are ignored.
     */
    private static Map<String, String> params;

    public void execute(CompositeData cd) {
        log.debug("AreaCodeAfterUnpackPlugin开始处理");
        Field creditNo = cd.getField("PP032");
        if (creditNo != null) {
            String pp032 = creditNo.strValue();
            // Only five-character values are mapped. For "12345" the prefix "12" is tried first,
            // then the full "12345"; if neither is present, no field is added.
            if (pp032!=null && pp032.length()==5) {
                String key = pp032.substring(0,2);
                String areaCode = params.get(key);
                if (null == areaCode) {
                    areaCode = params.get(pp032);
                }
                if (areaCode != null) {
                    cd.addField("AREA_NO", DataTools.getStringField(areaCode));
                }
            }
        }
    }

    public String getParameter(String param) {
        return null;
    }

    public void setParameters(Map map) {
        if (params == null) {
            params = map;
        }
    }
}
