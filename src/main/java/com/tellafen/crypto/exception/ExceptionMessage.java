/*
 * Maps each exception class to its message; each exception class registers its own message from a
 * static block, and a lookup falls back to the class name.
 */
package com.tellafen.crypto.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * 异常类与其提示信息的对应表，各异常类在静态块中登记自己的信息。
 */
public class ExceptionMessage {

	private static final Map<Class<? extends Throwable>, String> messages = new HashMap<Class<? extends Throwable>, String>();

	static {
		// The message for CryptoException itself is registered here.
		messages.put(CryptoException.class, "密码模块异常");
	}

	public static synchronized void setMessage(Class<? extends Throwable> clazz, String message) {
		messages.put(clazz, message);
	}

	public static synchronized String getMessage(Class<? extends Throwable> clazz) {
		String msg = messages.get(clazz);
		// An unregistered class gives its simple name, e.g. "KeyException" when its static block
		// has not run yet.
		return msg != null ? msg : clazz.getSimpleName();
	}
}
