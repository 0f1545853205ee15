/*
 * Wraps one XSD held as a string; the field is public, so it can be changed without setXSDStr.
 */
package com.renribex.bobjesb.iso20022.xsd.config;

public class XSDDefine {

    public String xsdStr = null;

    public XSDDefine(String xsdStr) {
        this.xsdStr = xsdStr;
    }

    public String getXSDStr() {
        return xsdStr;
    }

    public void setXSDStr(String xsdStr) {
        this.xsdStr = xsdStr;
    }
}
