/*
 * Stand-in for the bus platform's message buffer: a byte buffer with a cursor (offset).
 * setBuff replaces the buffer and resets the offset to 0.
 */
package com.dc.eai.conv;

public abstract class Packet {
    protected byte[] buff;
    protected int offset;

    public byte[] getBuff() {
        return buff;
    }

    public void setBuff(byte[] buff) {
        this.buff = buff;
        this.offset = 0;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void advance(int n) {
        offset += n;
    }
}
