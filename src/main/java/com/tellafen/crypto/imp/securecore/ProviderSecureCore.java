package com.tellafen.crypto.imp.securecore;
// TEMPORARY (lead's local placeholder, replaced by the securecore branch)
public class ProviderSecureCore extends com.tellafen.crypto.imp.ProviderBase {
	private ProviderConfigSecureCore config;
	public ProviderSecureCore(ProviderConfigSecureCore config) { this.config = config; }
	public com.tellafen.crypto.config.ProviderConfig getConfig() { return config; }
	public java.util.List<? extends com.tellafen.crypto.Device> listDevices() { return new java.util.ArrayList<com.tellafen.crypto.Device>(); }
	public com.tellafen.crypto.Device createSecureCoreDevice(String k, String p) throws com.tellafen.crypto.exception.DeviceException { throw new com.tellafen.crypto.exception.DeviceException(); }
}
