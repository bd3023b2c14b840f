/*
 * Notified with the container whose stored data changed on a device.
 */
package com.tellafen.crypto;

/**
 * 设备内容变化的监听者
 */
public interface DeviceListener {

	void onContainerDataChanged(Container container);
}
