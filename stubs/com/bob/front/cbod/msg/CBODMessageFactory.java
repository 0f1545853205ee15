/*
 * Stand-in for the bank's CBOD message factory: builds a CBODMSG codec for a direction
 * ("INPUT"/"OUTPUT"), client encoding, security flag, CCSID and key channel.
 */
package com.bob.front.cbod.msg;

public class CBODMessageFactory {

    public static CBODMSG createMessage(String messageType, String encoding, boolean securityFlag, int ccsid,
            String channel) {
        CBODMSG.init();
        return new CBODMSG(messageType, encoding, securityFlag, ccsid, channel);
    }
}
