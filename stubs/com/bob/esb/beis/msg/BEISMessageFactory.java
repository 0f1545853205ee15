/*
 * Stand-in for the bank's BEIS message factory: parses a received frame or starts an empty
 * message to build (frame layout in BEISMessage).
 */
package com.bob.esb.beis.msg;

import java.io.IOException;

public class BEISMessageFactory {

    public static final BEISMessageFactory INSTANCE = new BEISMessageFactory();

    private BEISMessageFactory() {
    }

    public BEISMessage createBEISMessage(byte[] frame) throws IOException {
        return new BEISMessage(frame);
    }

    public BEISMessage createBEISMessage() {
        return new BEISMessage();
    }
}
