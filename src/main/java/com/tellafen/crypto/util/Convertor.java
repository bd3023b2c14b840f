/*
 * Static byte helpers: intToByte splits an int into four bytes, least significant first, so
 * 0x12345678 becomes 78 56 34 12.
 */
package com.tellafen.crypto.util;

/**
 * 数据转换工具
 */
public class Convertor {

	/**
	 * int 转为 4 字节，低字节在前
	 */
	public static byte[] intToByte(int i) {
		byte[] b = new byte[4];
		b[0] = (byte) (0xff & i);
		b[1] = (byte) ((0xff00 & i) >> 8);
		b[2] = (byte) ((0xff0000 & i) >> 16);
		b[3] = (byte) ((0xff000000 & i) >> 24);
		return b;
	}
}
