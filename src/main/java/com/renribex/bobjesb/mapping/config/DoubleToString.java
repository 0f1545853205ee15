/*
 * Converts between doubles and decimal strings. The simple path pads results to at least two
 * decimal places. The length/scale overload defers to New8583Tools.repairZero and returns the raw
 * string if that fails.
 */
package com.renribex.bobjesb.mapping.config;

import com.bob.front.new8583.utils.New8583Tools;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DoubleToString {
    private static Log log = LogFactory.getLog(DoubleToString.class);
    public static String doubleToStr(double value) {
        String reqValue = value +"";
        // Scientific notation is expanded to plain form: 1.0E7 becomes BigDecimal scale -6, which
        // is raised to 1, giving 10000000.0.
        if (reqValue.indexOf("E") >= 0) {
            BigDecimal plain = new BigDecimal(reqValue);
            reqValue = plain.setScale(Math.max(plain.scale(), 1)).toPlainString();
        }
        // space counts the dot plus the decimals, so 12.5 gives 2 and one zero is appended, making
        // 12.50.
        int space = reqValue.length() - reqValue.indexOf(".");
        for (int i = space; i < 3; i++)
            reqValue += "0";
        return reqValue;
    }

    public static double strToDouble(String value) {
        if (null != value && !"".equals(value))
            return Double.parseDouble(value);
        return 0;
    }
    
    public static String bigDoubleToStr(double value)
    {
    	// new BigDecimal(double) keeps the exact binary value, so 0.1 prints with many digits.
    	BigDecimal bigDouble = new BigDecimal(value);
    	String reqValue = String.valueOf(bigDouble);
    	return reqValue;
    }
    
    public static String doubleToStr(double value, String len, String scale,String eaflag,String encoding) {
        BigDecimal valueBigD = null;
        String oriStr = null;
        String reqValue = null;
        try {
            valueBigD = new BigDecimal(value+"");
            oriStr = valueBigD.toPlainString();
            reqValue = New8583Tools.repairZero(oriStr, Integer.parseInt(len), Integer.parseInt(scale), eaflag, encoding);
        } catch (Exception e) {
            reqValue = value +"";
            if(log.isWarnEnabled())
                log.warn("Double:[" + value + "] convert to String catch exception,retrun source value!", e);
        }
        return reqValue;
    }
}
