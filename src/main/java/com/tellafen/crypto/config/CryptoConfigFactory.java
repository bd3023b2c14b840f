/*
 * Turns a configuration stream into a CryptoConfig; the concrete parser comes from ObjectFactory.
 */
package com.tellafen.crypto.config;

import android.content.Context;

import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.CryptoException;

import java.io.InputStream;

/**
 * 加密模块配置的工厂，从 crypto.xml 创建配置
 */
public abstract class CryptoConfigFactory {

	/**
	 * Each call asks ObjectFactory for a factory, and failures there surface as CryptoException.
	 */
	public static CryptoConfigFactory getInstance(Context context) throws CryptoException {
		return ObjectFactory.getInstance(context).createCryptoConfigFactory();
	}

	/**
	 * Parse problems in the stream are reported as CryptoConfigException.
	 */
	public abstract CryptoConfig create(Context context, InputStream in) throws CryptoConfigException;
}
