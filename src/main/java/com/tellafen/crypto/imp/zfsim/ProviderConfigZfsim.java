/*
 * Holds zfsim provider settings, adding a communication type and an application name to the base
 * name, device name and version. create builds an instance from an XML element, and the
 * application name it reads becomes the initial value, which setAppName can replace.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

public class ProviderConfigZfsim extends ProviderConfig {
	private String communicateType;
	private String appName;
	public String getCommunicateType(){
		return communicateType;
	}

	public void setCommunicateType(String communicateType) {
		this.communicateType = communicateType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public ProviderConfigZfsim(String name, String deviceName, Version version, String communicateType, String defaultAppName) {
		super(name, deviceName, version);
		this.communicateType = communicateType;
		this.appName = defaultAppName;
	}


	/**
	 * Reads name, deviceName and version from the element itself and communicateType and appName
	 * from its child element named "default"; version text goes through Version.parse.
	 */
	public static ProviderConfigZfsim create(Element element) throws CryptoConfigException {
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));
		Element configdefault = ConfigUtil.childElement(element,"default");
		String communicateType = ConfigUtil.getAttribute(configdefault, "communicateType");
		String appName = ConfigUtil.getAttribute(configdefault, "appName");
		return new ProviderConfigZfsim(name, deviceName, version, communicateType, appName);
	}
}
