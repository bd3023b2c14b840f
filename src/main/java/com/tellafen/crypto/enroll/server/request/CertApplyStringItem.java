/*
 * Pairs an application item key with its text value; both fields stay null until set, and nothing
 * is checked.
 */
package com.tellafen.crypto.enroll.server.request;

//申请表的字符串资料项
public class CertApplyStringItem {
	private String itemKey;
	private String itemValue;

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	public String getItemValue() {
		return itemValue;
	}

	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}
}
