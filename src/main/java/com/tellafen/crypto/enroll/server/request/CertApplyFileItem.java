/*
 * Pairs an application item key with a file path; both start null until their setters are called.
 */
package com.tellafen.crypto.enroll.server.request;

//申请表的扫描件资料项
public class CertApplyFileItem {
	private String itemKey;
	private String filePath;

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
