/*
 * Immutable pair of a file name suffix and the key store type used for files with that suffix.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.FileType;

/**
 * 密钥库文件的后缀及其类型
 */
public class FileTypeConfig {

	private String fileSuffix;
	private FileType fileType;

	public FileTypeConfig(String fileSuffix, FileType fileType) {
		this.fileSuffix = fileSuffix;
		this.fileType = fileType;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}

	public FileType getFileType() {
		return fileType;
	}
}
