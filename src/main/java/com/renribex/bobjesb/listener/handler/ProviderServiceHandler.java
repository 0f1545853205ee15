/*
 * Handles every service call by returning the request bytes unchanged; the service name and
 * headers are ignored.
 */
package com.renribex.bobjesb.listener.handler;

import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Properties;

public class ProviderServiceHandler implements IServiceHandler{
    public byte[] dispatch(String service,byte[] msg,Properties addHeaders){
        return msg;
    }
}
