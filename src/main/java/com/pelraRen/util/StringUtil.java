/*
 * Builds random codes by drawing each character on its own from a digit or alphanumeric alphabet,
 * using one shared SecureRandom.
 */
package com.pelraRen.util;

import java.security.SecureRandom;

public class StringUtil {

	private static final String DIGITS = "0123456789";
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 随机码
	 * @param len 长度
	 * @param type 0：纯数字；其他：数字和字母
	 */
	public static String getRandomCode(int len, int type) {
		// Any type other than 0 selects the 62-character alphabet, so type 1 and type 5 behave the
		// same.
		String chars = type == 0 ? DIGITS : DIGITS + LETTERS;
		StringBuilder code = new StringBuilder(len);
		// A len of zero returns an empty string, while a negative len already fails in the
		// StringBuilder constructor.
		for (int i = 0; i < len; i++) {
			code.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return code.toString();
	}
}
