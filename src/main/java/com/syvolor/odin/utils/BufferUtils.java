package com.syvolor.odin.utils;

public class BufferUtils {

	/**
	 * Reverses the byte order of an int, for little-endian fields read by the big-endian
	 * BinaryReader: the bytes "DDS " read as 0x44445320 and swizzle to 0x20534444.
	 */
	public static int swizzle(int v) {
		return Integer.reverseBytes(v);
	}

	/**
	 * dst[i] = src[i] ^ key[i % keyLength] for i in [0, srcLength). The key restarts at index 0
	 * of the buffer, so applying it twice restores the data. dst may be src.
	 */
	public static void xorBuffer(byte[] src, int srcLength, byte[] key, int keyLength, byte[] dst) {
		for (int i = 0; i < srcLength; i++) {
			dst[i] = (byte)(src[i] ^ key[i % keyLength]);
		}
	}
}
