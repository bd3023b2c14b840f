/*
 * Device driver plugged into a ProviderManager: it carries its ProviderConfig, is given its
 * manager and context, is initialized, and then lists devices; bindDevice receives the device
 * types and names to bind.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.config.ProviderConfig;

import java.util.List;

/**
 * 设备驱动（提供者）接口
 */
public interface Provider {

	ProviderConfig getConfig();

	void setManager(ProviderManager manager);

	ProviderManager getManager();

	void setContext(Context context);

	Context getContext();

	boolean initialize();

	void finalize();

	void bindDevice(List<String> deviceTypes, List<String> deviceNames);

	List<? extends Device> listDevices();
}
