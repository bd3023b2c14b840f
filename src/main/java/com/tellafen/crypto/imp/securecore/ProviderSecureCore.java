/*
 * Keeps every SecureCore device created through createSecureCoreDevice in one list, so each key ID
 * maps to a single device object that later calls share. listDevices returns that list itself, and
 * the list grows as devices are created.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.imp.ProviderBase;

import java.util.ArrayList;
import java.util.List;

/**
 * SecureCore 提供者：设备由 createSecureCoreDevice 按密钥标识创建，listDevices 列出已创建的设备
 */
public class ProviderSecureCore extends ProviderBase {

	private ProviderConfigSecureCore config;

	private List<DeviceSecureCore> devices = new ArrayList<DeviceSecureCore>();

	public ProviderSecureCore(ProviderConfigSecureCore config) {
		this.config = config;
	}

	@Override
	public ProviderConfig getConfig() {
		return config;
	}

	@Override
	public List<? extends Device> listDevices() {
		// The live list, not a copy.
		return devices;
	}

	/**
	 * 密钥标识为 keyID 的设备，已创建过时返回原设备
	 */
	public Device createSecureCoreDevice(String keyID, String pin) throws DeviceException {
		for (DeviceSecureCore device : devices) {
			// An existing device is returned as is, and the pin passed to this call is then
			// ignored.
			if (device.getKeyID().equals(keyID)) {
				return device;
			}
		}
		DeviceSecureCore device = new DeviceSecureCore(this, keyID, pin);
		devices.add(device);
		return device;
	}
}
