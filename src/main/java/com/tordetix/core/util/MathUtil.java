package com.tordetix.core.util;

public class MathUtil {
	/** Big-endian int at offset. */
	public static int readInt(byte[] b, int offset) {
		return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
	}

	/** Big-endian short at offset. */
	public static short readShort(byte[] b, int offset) {
		return (short) ((b[offset] & 255) << 8 | b[offset + 1] & 255);
	}
}
