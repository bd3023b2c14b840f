/*
 * Parsed crypto configuration that turns each provider entry into a Provider instance.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Provider;

import java.util.List;

/**
 * 加密模块配置：由其中各提供者的配置创建提供者
 */
public interface CryptoConfig {

	List<Provider> createProviders();
}
