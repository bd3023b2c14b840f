/*
 * Reads an lmtf provider configuration from an XML element: name, device name and version from the
 * element itself, and auth code, app name, container name and communicate type from its default
 * child.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;

import org.w3c.dom.Element;

public class ProviderConfigLmtf extends ProviderConfigLmkj {

	/**
	 * Declared as ProviderConfigLmkj but always returns the ProviderConfigLmtf built by createConfig.
	 */
	public static ProviderConfigLmkj create(Element element) throws CryptoConfigException {
		return createConfig(element);
	}
	/**
	 * Holds the same seven fields as its parent; this class adds only the XML factories.
	 */
	public ProviderConfigLmtf(String name, String deviceName,Version version,String authCode, String appName,String containerName,String communicateType) {
		super(name, deviceName, version,authCode,appName,containerName,communicateType);
	}
	
	/**
	 * All seven values go to the lmkj config unchanged; the provider loads a driver library only
	 * when communicate type is exactly bluetooth, otg or TF, matched case-sensitively.
	 */
	public static ProviderConfigLmtf createConfig(Element element) throws CryptoConfigException {
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element,"version"));
		Element configdefault = ConfigUtil.childElement(element, "default");
		String authCode = ConfigUtil.getAttribute(configdefault, "authCode");
		String appName = ConfigUtil.getAttribute(configdefault, "appName");
		String containerName = ConfigUtil.getAttribute(configdefault, "containerName");
		String communicateType = ConfigUtil.getAttribute(configdefault, "communicateType");
		return new ProviderConfigLmtf(name,deviceName,version,authCode,appName,containerName,communicateType);
	}

}
