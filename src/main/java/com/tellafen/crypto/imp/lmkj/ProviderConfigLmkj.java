/*
 * Holds the device-specific settings, namely authorization code, application name, container name
 * and communication type, on top of ProviderConfig's name, device name and version. It builds them
 * from an XML config element: the element's own attributes supply the common fields and its
 * "default" child supplies the device fields. Version is parsed from its attribute text with
 * Version.parse.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

public class ProviderConfigLmkj extends ProviderConfig {
	// -------- 设备独有的配置属性项 --------
	// 数字证书密码
	private String authCode;
	// 应用名称
	private String appName;
	// 通信类型
	private String communicateType;
	// 容器名称
	private String containerName;

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getCommunicateType() {
		return communicateType;
	}

	public void setCommunicateType(String communicateType) {
		this.communicateType = communicateType;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	/**
	 * The parameter order puts containerName before communicateType, so both create methods pass
	 * them positionally in that order.
	 */
	public ProviderConfigLmkj(String name, String deviceName, Version version,
			String authCode, String appName, String containerName,
			String communicateType) {
		super(name, deviceName, version);

		this.authCode = authCode;
		this.appName = appName;
		this.communicateType = communicateType;
		this.containerName = containerName;
	}

	// 静态方法，从一个config元素配置创建该类型Provider配置信息的实例
	public static ProviderConfigLmkj create(Element element)
			throws CryptoConfigException {
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element,
				"version"));

		// The four device attributes are read only from the "default" child element, not from the
		// provider element.
		Element defaultElement = ConfigUtil.childElement(element, "default");
		String authCode = ConfigUtil.getAttribute(defaultElement, "authCode");
		String appName = ConfigUtil.getAttribute(defaultElement, "appName");
		String containerName = ConfigUtil.getAttribute(defaultElement,
				"containerName");
		String communicateType = ConfigUtil.getAttribute(defaultElement,
				"communicateType");

		return new ProviderConfigLmkj(name, deviceName, version, authCode,
				appName, containerName, communicateType);
	}
}
