/*
 * Immutable base settings shared by every provider: the three fields are set once in the
 * constructor and only read afterwards.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

/**
 * 提供者配置：名称、设备名称和版本，各类提供者在子类中加上自己的配置项
 */
public class ProviderConfig {

	private String name;
	private String deviceName;
	private Version version;

	public ProviderConfig(String name, String deviceName, Version version) {
		this.name = name;
		this.deviceName = deviceName;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public Version getVersion() {
		return version;
	}
}
