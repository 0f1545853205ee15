/*
 * Stand-in for the bus platform's incoming message: the received bytes and a read cursor.
 */
package com.dc.eai.conv;

public class InputPacket extends Packet {

    public InputPacket(byte[] buff) {
        this.buff = buff;
        this.offset = 0;
    }

    /** Total length of the buffer (0 when there is none). */
    public int getLength() {
        return buff == null ? 0 : buff.length;
    }
}
