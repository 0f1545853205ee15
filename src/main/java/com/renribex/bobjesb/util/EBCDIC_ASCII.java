package com.renribex.bobjesb.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * EBCDIC / ASCII conversions for the host messages.
 * <ul>
 * <li>Single-byte ({@link #ebcdicBytes2AsciiBytes}, {@link #asciiBytes2EbcdicBytes}): the
 * IBM037 code page against ISO-8859-1, a one-to-one byte table, so the length never changes
 * (length heads, digits, the structure-type byte, zoned signs '}' 'J'..'R' = 0xD0..0xD9).</li>
 * <li>Mixed host text (single-byte characters plus double-byte runs between SO 0x0E and SI
 * 0x0F) against the client's GBK text: the "_GBK" methods use CCSID 935 (simplified Chinese
 * host), the "_good" methods the code page of the given CCSID (935 when it is not positive or
 * not available in this JDK).</li>
 * <li>GBK to host ({@link #ascii2ebcdicGBK}, {@link #ascii2ebcdicGBK_good}) always returns exactly
 * the requested number of bytes: padded with EBCDIC blanks (0x40), cut without splitting a
 * double-byte character and always closing an open double-byte run with SI.</li>
 * </ul>
 */
public class EBCDIC_ASCII {

	private static final int DEFAULT_CCSID = 935;
	private static final Charset GBK = Charset.forName("GBK");
	private static final byte SO = 0x0E;
	private static final byte SI = 0x0F;
	private static final byte EBCDIC_SPACE = 0x40;

	private static final byte[] E2A = new byte[256];
	private static final byte[] A2E = new byte[256];

	static {
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++) {
			all[i] = (byte) i;
		}
		byte[] latin = new String(all, Charset.forName("IBM037")).getBytes(Charset.forName("ISO-8859-1"));
		for (int e = 0; e < 256; e++) {
			E2A[e] = latin[e];
			A2E[latin[e] & 0xFF] = (byte) e;
		}
	}

	private EBCDIC_ASCII() {
	}

	/** Single-byte EBCDIC to ASCII, byte for byte. */
	public static byte[] ebcdicBytes2AsciiBytes(byte[] data) {
		return map(data, E2A);
	}

	/** Single-byte ASCII to EBCDIC, byte for byte. */
	public static byte[] asciiBytes2EbcdicBytes(byte[] data) {
		return map(data, A2E);
	}

	/** Mixed host EBCDIC (CCSID 935) to GBK bytes. */
	public static byte[] ebcdicBytes2AsciiBytes_GBK(byte[] data) {
		return ebcdicBytes2AsciiBytes_GBK_good(data, DEFAULT_CCSID);
	}

	/** Mixed host EBCDIC of the given CCSID to GBK bytes. */
	public static byte[] ebcdicBytes2AsciiBytes_GBK_good(byte[] data, int ccsid) {
		if (data == null) {
			return null;
		}
		return new String(data, hostCharset(ccsid)).getBytes(GBK);
	}

	/** GBK text to mixed host EBCDIC (CCSID 935), exactly length bytes. */
	public static byte[] ascii2ebcdicGBK(String text, int length) {
		return ascii2ebcdicGBK_good(text, length, DEFAULT_CCSID);
	}

	/** GBK text to mixed host EBCDIC of the given CCSID, exactly length bytes. */
	public static byte[] ascii2ebcdicGBK_good(String text, int length, int ccsid) {
		byte[] host = (text == null ? "" : text).getBytes(hostCharset(ccsid));
		return fit(host, Math.max(0, length));
	}

	/** The JDK code page for a host CCSID; CCSID 935 when unknown or not positive. */
	static Charset hostCharset(int ccsid) {
		if (ccsid > 0) {
			for (String n : new String[] { "x-IBM" + ccsid, "IBM" + ccsid, "IBM0" + ccsid, "Cp" + ccsid }) {
				if (Charset.isSupported(n)) {
					return Charset.forName(n);
				}
			}
		}
		return Charset.forName("x-IBM" + DEFAULT_CCSID);
	}

	private static byte[] map(byte[] data, byte[] table) {
		if (data == null) {
			return null;
		}
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = table[data[i] & 0xFF];
		}
		return out;
	}

	/** Cuts or pads mixed host bytes to exactly length, keeping SO/SI pairs whole. */
	private static byte[] fit(byte[] host, int length) {
		if (host.length <= length) {
			byte[] out = new byte[length];
			System.arraycopy(host, 0, out, 0, host.length);
			for (int i = host.length; i < length; i++) {
				out[i] = EBCDIC_SPACE;
			}
			return out;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		boolean dbcs = false;
		int i = 0;
		while (i < host.length) {
			byte b = host[i];
			if (!dbcs) {
				if (b == SO) {
					// SO + one pair + SI must fit
					if (out.size() + 4 > length) {
						break;
					}
					out.write(b);
					dbcs = true;
					i++;
				} else {
					if (out.size() + 1 > length) {
						break;
					}
					out.write(b);
					i++;
				}
			} else {
				if (b == SI) {
					out.write(b);
					dbcs = false;
					i++;
				} else {
					// one pair, leaving room for the closing SI
					if (out.size() + 3 > length || i + 1 >= host.length) {
						break;
					}
					out.write(b);
					out.write(host[i + 1]);
					i += 2;
				}
			}
		}
		if (dbcs) {
			out.write(SI);
		}
		byte[] res = new byte[length];
		byte[] got = out.toByteArray();
		System.arraycopy(got, 0, res, 0, got.length);
		for (int k = got.length; k < length; k++) {
			res[k] = EBCDIC_SPACE;
		}
		return res;
	}
}
