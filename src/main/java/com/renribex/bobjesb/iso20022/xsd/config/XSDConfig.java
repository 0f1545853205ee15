/*
 * Extends Config with an XSD definition, an ID and a channel, each read and replaced through a
 * getter and setter pair.
 */
package com.renribex.bobjesb.iso20022.xsd.config;

import com.renribex.integrator.channel.platform.config.Config;

public interface XSDConfig extends Config {

    public void setXSDDefine(XSDDefine xsdDefine);

    public XSDDefine getXSDDefine();

    public void setID(String ID);

    public String getID();
    
    public void setChannel(String channel);

    public String getChannel();

}
