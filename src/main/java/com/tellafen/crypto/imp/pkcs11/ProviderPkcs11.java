/*
 * Wraps a native PKCS#11 library behind the provider interface using the IAIK wrapper. initialize
 * loads the configured native libraries, builds and initializes a Module, and marks the provider
 * initialized. listDevices then turns each slot's token into a DevicePkcs11, and finalize shuts
 * the module down and clears the flag. listDevices returns an empty list until initialize has
 * succeeded.
 */
package com.tellafen.crypto.imp.pkcs11;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProviderPkcs11 extends ProviderBase {

	private Context context;

	private iaik.pkcs.pkcs11.Module module;

	private ProviderConfigPkcs11 config;

	@Override
	public ProviderConfig getConfig() {
		return this.config;
	}

	public ProviderPkcs11(ProviderConfigPkcs11 config) {
		this.config = config;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return this.context;
	}

	/**
	 * Logs and returns false instead of throwing when the file is absent or System.load fails;
	 * UnsatisfiedLinkError is caught by name because it is an Error, not an Exception.
	 */
	private boolean loadLib(String libPath) {
		File libFile = new File(libPath);
		if (!libFile.exists()) {
			LogUtil.error(getConfig().getName(), "init fail: lib " + libFile.getPath() + " not exist");
			return false;
		}

		try {
			System.load(libFile.getPath());
		} catch (Exception | UnsatisfiedLinkError e) {
			LogUtil.error(getConfig().getName(), "init fail: can not load lib " + libFile.getPath(), e);
			return false;
		}

		LogUtil.info(getConfig().getName(), "load lib: " + libFile.getPath());
		return true;
	}

	@Override
	public boolean initialize() {
		// Cleared first so that a failed call, including a repeated one, leaves the provider
		// marked uninitialized.
		this.setInitialized(false);
		String libPath = this.config.getPkcs11Lib();
		String wrapperLib = this.config.getWrapperLib();

		// Extra libraries load in list order before the PKCS#11 and wrapper libraries, and the
		// first one that fails stops initialization.
		if (this.config.getLibs() != null) {
			for (String lib : this.config.getLibs()) {
				if (!this.loadLib(lib)) {
					return false;
				}
			}
		}

		// Short-circuit order matters here. When a PKCS#11 library path is set and fails to load,
		// the wrapper is never loaded. When the path is null, only the wrapper is loaded, and
		// below it serves as both the module path and the wrapper path.
		if ((libPath == null || this.loadLib(libPath)) && this.loadLib(wrapperLib)) {
			try {
				if (libPath == null) {
					this.module = iaik.pkcs.pkcs11.Module.getInstance(wrapperLib, wrapperLib);
				} else {
					this.module = iaik.pkcs.pkcs11.Module.getInstance(libPath, wrapperLib);
				}
				module.initialize(new DefaultInitializeArgs());
			} catch (PKCS11Exception e) {
				// can not initialize twice
				if (e.getErrorCode() != 401L) {
					LogUtil.error(getConfig().getName(), "init fail", e);
					return false;
				}
			} catch (Exception e) {
				LogUtil.error(getConfig().getName(), "init fail", e);
				return false;
			}

			LogUtil.info(getConfig().getName(), "module init success");
			this.setInitialized(true);
			return true;
		}
		return false;
	}

	@Override
	public void finalize() {
		if (module != null) {
			try {
				this.module.finalize(null);
				LogUtil.info(getConfig().getName(), "finalize ok");
			} catch (Throwable e) {
				LogUtil.error(getConfig().getName(), "finalize fail", e);
			}
		}
		// The flag is cleared even when module finalization fails; the module reference is kept,
		// so listDevices depends on this flag to stay empty.
		this.setInitialized(false);
	}

	@Override
	public List<? extends Device> listDevices() {
		List<DevicePkcs11> devices = new ArrayList<DevicePkcs11>();
		if (this.module != null && this.isInitialized()) {
			try {
				this.module.getInfo();
				// getSlotList(true) returns only slots with a token present; an exception anywhere
				// in the loop ends it, and the devices added so far are still returned.
				Slot[] slots = this.module.getSlotList(true);
				LogUtil.debug(getConfig().getName(), "getSlotList find slot count " + slots.length);
				for (int i = 0; i < slots.length; i++) {
					DevicePkcs11 device = new DevicePkcs11(this, slots[i].getToken());
					devices.add(device);
					LogUtil.debug(getConfig().getName(), "add device,tokenID=" + slots[i].getToken().getTokenID());
				}
			} catch (Exception e) {
				LogUtil.error(getConfig().getName(), "list devices failed", e);
			}
		}
		return devices;
	}
}
