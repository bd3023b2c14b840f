/*
 * Checks the configuration file's version and each provider entry's version separately.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

/**
 * 配置文件的版本校验
 */
public interface VersionChecker {

	boolean checkVersion(Version version);

	boolean checkProviderVersion(ProviderConfig providerConfig);
}
