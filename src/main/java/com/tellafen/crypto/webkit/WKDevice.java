/*
 * Pairs a crypto device with the web-side manager it belongs to; both are fixed at construction.
 */
package com.tellafen.crypto.webkit;

import com.tellafen.crypto.Device;

/**
 * 网页端使用的设备：所属的管理与其密码设备
 */
public class WKDevice {

	private WKManager manager;
	private Device device;

	public WKDevice(WKManager manager, Device device) {
		this.manager = manager;
		this.device = device;
	}

	public WKManager getManager() {
		return manager;
	}

	public Device getDevice() {
		return device;
	}
}
