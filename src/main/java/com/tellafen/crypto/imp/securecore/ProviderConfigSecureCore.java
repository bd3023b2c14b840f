/*
 * Holds the SecureCore provider settings: the base name, device name and version, plus default
 * application and container names. create reads name, deviceName and version as attributes of the
 * given element, and appName and containerName from its child element named default.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

public class ProviderConfigSecureCore extends ProviderConfig {

	private String appName;

	private String containerName;

	 public String getAppName() {
		return appName;
	   }

	  public void setAppName(String appName) {
		this.appName = appName;
	  }

	  public String getContainerName() {
		 return containerName;
	  }

	   public void setContainerName(String containerName) {
		 this.containerName = containerName;
		}

	   public ProviderConfigSecureCore(String name, String deviceName, Version version, String appName, String containerName) {
		super(name, deviceName, version);
		this.appName = appName;
		this.containerName = containerName;
	   }

	     /**
	      * The child element must be named default; both of its attributes go straight into the
	      * constructor without further checks here.
	      */
	     public static ProviderConfigSecureCore create(Element element) throws CryptoConfigException {
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));

		Element configdefault = ConfigUtil.childElement(element, "default");

		String appName = ConfigUtil.getAttribute(configdefault, "appName");
		String containerName = ConfigUtil.getAttribute(configdefault, "containerName");

		return new ProviderConfigSecureCore(name, deviceName, version, appName, containerName);
	}

}
