/*
 * Stand-in for the bus platform's outgoing message. getBuff() holds exactly the bytes written:
 * ensure(n) grows the buffer to exactly offset+n when it is shorter, never more.
 */
package com.dc.eai.conv;

public class OutputPacket extends Packet {

    public OutputPacket() {
        this.buff = new byte[0];
        this.offset = 0;
    }

    /** Makes room for n more bytes at the current offset (new bytes are 0). */
    public void ensure(int n) {
        int need = offset + n;
        if (buff == null) {
            buff = new byte[need];
        } else if (buff.length < need) {
            byte[] b = new byte[need];
            System.arraycopy(buff, 0, b, 0, buff.length);
            buff = b;
        }
    }
}
