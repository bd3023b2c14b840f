/*
 * Filename filter that accepts regular files whose names end with the given suffix, compared
 * case-sensitively; matching directories are rejected.
 */
package com.tellafen.crypto.imp.file;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 按后缀列出密钥库文件
 */
public class KeyStoreFileFilter implements FilenameFilter {

	private String suffix;

	public KeyStoreFileFilter(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.endsWith(suffix) && new File(dir, filename).isFile();
	}
}
