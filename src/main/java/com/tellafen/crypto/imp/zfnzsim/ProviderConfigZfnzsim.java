/*
 * Holds this provider's settings: the base name, device name and version plus a communication type
 * and an application name. create builds an instance from an XML element, reading name, deviceName
 * and version from the element's attributes, and communicateType and appName from its child
 * element named default.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

public class ProviderConfigZfnzsim extends ProviderConfig{
	
	private String communicateType;
	private String appName;
		
	public String getCommunicateType() {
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

	public ProviderConfigZfnzsim(String name, String deviceName,
			Version version, String communicateType, String defaultAppName) {
		super(name, deviceName, version);
		this.communicateType = communicateType;
		this.appName = defaultAppName;
	}
	
	/**
	 * Nothing is validated here: the attribute texts go straight into Version.parse and the
	 * constructor, and appName becomes the default application name that setAppName can later
	 * replace.
	 */
	public static ProviderConfigZfnzsim create(Element element) throws CryptoConfigException{
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
        Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));
        Element configdefault = ConfigUtil.childElement(element, "default");
        String communicateType = ConfigUtil.getAttribute(configdefault, "communicateType");
        String appName = ConfigUtil.getAttribute(configdefault, "appName");
        
        return new ProviderConfigZfnzsim(name, deviceName, version, communicateType,appName);
	}
}
