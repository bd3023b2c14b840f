/*
 * Reads a whole file into memory in one call and returns its bytes as standard Base64 text; any
 * I/O failure propagates to the caller as an exception.
 */
package com.pelraRen.util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public class FileUitl {

	/**
	 * 读取整个文件，返回其 base64 编码
	 */
	public static String encodeBase64File(String path) throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
	}
}
