/*
 * Abstract base for providers that keeps the manager and Android context passed in through
 * setters, plus an initialized flag. initialize sets the flag and reports success, finalize clears
 * it, and bindDevice does nothing, so subclasses override only what they need.
 */
package com.tellafen.crypto.imp;

import android.content.Context;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;

import java.util.List;

/**
 * 提供者的基类：保存管理器、上下文和初始化状态
 */
public abstract class ProviderBase implements Provider {

	private ProviderManager manager;
	private Context context;
	private boolean initialized = false;

	@Override
	public void setManager(ProviderManager manager) {
		this.manager = manager;
	}

	@Override
	public ProviderManager getManager() {
		return manager;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public boolean initialize() {
		setInitialized(true);
		return true;
	}

	/**
	 * This public method also overrides Object.finalize, so the garbage collector may call it and
	 * clear the flag.
	 */
	@Override
	public void finalize() {
		setInitialized(false);
	}

	@Override
	public void bindDevice(List<String> deviceTypes, List<String> deviceNames) {
	}
}
