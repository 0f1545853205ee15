/*
 * Holds an XSD configuration as three plain fields. The constructor wraps the raw XSD string in a
 * new XSDDefine and stores the ID and channel as given, and each setter replaces its value
 * outright with no checks.
 */
package com.renribex.bobjesb.iso20022.xsd.impl;

import com.renribex.bobjesb.iso20022.xsd.config.XSDConfig;
import com.renribex.bobjesb.iso20022.xsd.config.XSDDefine;

public class XSDConfigImpl implements XSDConfig {
    private XSDDefine xsdDefine;
    
    private String id;
    
    private String channel;

    public XSDConfigImpl(String xsdDefine, String id, String channel) {
        this.xsdDefine = new XSDDefine(xsdDefine);
        this.id = id;
        this.channel = channel;
    }

    public void setXSDDefine(XSDDefine xsdDefine) {
        this.xsdDefine = xsdDefine;
    }

    public XSDDefine getXSDDefine() {
        return xsdDefine;
    }
    
    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }
    
    public void setChannel(String channel) {
        this.channel =channel;
    }

    public String getChannel() {
        return channel;
    }

}
