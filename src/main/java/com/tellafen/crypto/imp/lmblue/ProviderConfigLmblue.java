/*
 * Builds this device family's provider configuration from an XML config element. The provider
 * element's own attributes give name, deviceName and version, and its "default" child gives
 * authCode, appName, containerName and communicateType. The static create delegates to
 * createConfig, so the object it returns is this subclass even though create's declared type is
 * the parent's.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;

import org.w3c.dom.Element;

public class ProviderConfigLmblue extends ProviderConfigLmkj {
	/**
	 * Static, so this hides ProviderConfigLmkj.create rather than overriding it, and the class
	 * named at the call site decides which one runs.
	 */
	public static ProviderConfigLmkj create(Element element)
			throws CryptoConfigException {
		return ProviderConfigLmblue.createConfig(element);
	}

	public ProviderConfigLmblue(String name, String deviceName,
			Version version, String authCode, String appName,
			String containerName, String communicateType) {
		super(name, deviceName, version, authCode, appName, containerName,
				communicateType);
	}

	public static ProviderConfigLmblue createConfig(Element element)
			throws CryptoConfigException {
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element,
				"version"));

		// The four device settings are read only from the "default" child, not from the provider
		// element itself.
		Element defaultElement = ConfigUtil.childElement(element, "default");
		String authCode = ConfigUtil.getAttribute(defaultElement, "authCode");
		String appName = ConfigUtil.getAttribute(defaultElement, "appName");
		String containerName = ConfigUtil.getAttribute(defaultElement,
				"containerName");
		String communicateType = ConfigUtil.getAttribute(defaultElement,
				"communicateType");

		return new ProviderConfigLmblue(name, deviceName, version, authCode,
				appName, containerName, communicateType);
	}
}
