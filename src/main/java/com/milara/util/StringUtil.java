package com.milara.util;

/**
 * Byte array helpers for parsing data received from controllers.
 */
public final class StringUtil {

	private StringUtil() {

	}

	/**
	 * Joins two byte arrays.
	 * @param first the bytes that come first.
	 * @param second the bytes that follow them.
	 * @return a new array holding the first array followed by the second.
	 */
	public static byte[] addTwoByteArrays(byte[] first, byte[] second) {
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Reads unsigned bytes as one int.
	 * @param data the bytes to read from.
	 * @param offset the index of the first byte to read.
	 * @param numBytes how many bytes make up the int.
	 * @param isBigEndian true if the most significant byte comes first, false if the least significant one does.
	 * @return the int the bytes stand for.
	 */
	public static int bytes2Int(byte[] data, int offset, int numBytes, boolean isBigEndian) {
		int result = 0;
		for (int i = 0; i < numBytes; i++) {
			int index = isBigEndian ? offset + i : offset + numBytes - 1 - i;
			result = (result << 8) | (data[index] & 0xFF);
		}
		return result;
	}
}
