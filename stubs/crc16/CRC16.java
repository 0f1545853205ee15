/*
 * Stand-in for the CRC-16 helper the teller XML converter used from the old JDK (gone in
 * JDK 17): CCITT polynomial 0x1021, initial value 0, data bits shifted in MSB first through
 * value (no final XOR, no reflection). The teller system checks this CRC, so the bit order is
 * the old one exactly.
 */
package crc16;

public class CRC16 {

    /** The CRC so far (16 bits). */
    public int value;

    public CRC16() {
        value = 0;
    }

    /** Shifts the 8 bits of one byte, most significant first, into the CRC. */
    public void update(byte aByte) {
        int a = aByte;
        for (int count = 7; count >= 0; count--) {
            a = a << 1;
            int b = (a >>> 8) & 1;
            if ((value & 0x8000) != 0) {
                value = ((value << 1) + b) ^ 0x1021;
            } else {
                value = (value << 1) + b;
            }
        }
        value = value & 0xffff;
    }
}
