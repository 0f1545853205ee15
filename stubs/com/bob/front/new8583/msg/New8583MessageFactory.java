/*
 * Stand-in for the bank's new-8583 message factory: builds a New8583MSG codec for an encoding,
 * security flag, CCSID and the flag map (NEW8583_AE_FLAG "A"/"E" selects ASCII or EBCDIC when
 * packing).
 */
package com.bob.front.new8583.msg;

import java.util.HashMap;

public class New8583MessageFactory {

    public static New8583MSG createMessage(String encoding, boolean securityFlag, int ccsid,
            HashMap<String, String> config) {
        New8583MSG.init();
        return new New8583MSG(encoding, securityFlag, ccsid, config);
    }
}
