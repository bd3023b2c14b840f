/*
 * Keystore formats for file devices; CertDeliverActivity creates BKS devices.
 */
package com.tellafen.crypto;

/**
 * 文件设备的密钥库类型
 */
public enum FileType {
	BKS,
	PKCS12,
}
