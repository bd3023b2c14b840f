/*
 * Gives devices shared behaviour built on their Provider: the name from its config, the default
 * login from its manager, and a login that runs only while the device is not logged in. It also
 * provides host-side random bytes and a search for the index-th signing certificate over
 * listContainer. isOpened, isLogined and listContainer are not defined in this class.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SymCryptException;

import java.security.SecureRandom;

/**
 * 设备的基类
 */
public abstract class DeviceBase implements Device {

	private Provider provider;

	public DeviceBase(Provider provider) {
		this.provider = provider;
	}

	@Override
	public Provider getProvider() {
		return provider;
	}

	@Override
	public String getName() {
		return provider.getConfig().getName();
	}

	protected void checkDeviceOpened() throws DeviceException {
		if (!isOpened()) {
			DeviceException e = new DeviceException();
			// The message marks the specific reason while keeping the general device exception
			// type.
			e.setDetailMessage("设备未打开");
			throw e;
		}
	}

	@Override
	public Login getDefaultLogin() {
		return provider.getManager().getDefaultLogin();
	}

	@Override
	public void login() throws LoginException, ConnectionException {
		login(getDefaultLogin());
	}

	@Override
	public void login(Login login) throws LoginException, ConnectionException {
		if (!isLogined()) {
			// The provider's context is set on the login before it runs; an already logged-in
			// device skips both steps.
			login.setContext(provider.getContext());
			login.login(this, null);
		}
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key) throws SymCryptException, DeviceException {
		return createSymCrypter(alg, encrypt, key, null);
	}

	/**
	 * 主机上生成的随机数，设备自己能生成时覆盖此方法
	 */
	@Override
	public byte[] getRandom(int len) throws DeviceException {
		byte[] random = new byte[len];
		// A fresh SecureRandom is created on each call; len 0 gives an empty array, and a negative
		// len throws NegativeArraySizeException.
		new SecureRandom().nextBytes(random);
		return random;
	}

	/**
	 * 设备上第 index 个签名证书
	 */
	@Override
	public Cert getSignCert(int index) throws DeviceException, NoCertExistException {
		int count = 0;
		for (Container c : listContainer()) {
			try {
				Cert cert = c.getCert(true);
				// count rises only after getCert succeeds, so containers without a signing
				// certificate are skipped. Example: containers A (no certificate), B and C with
				// index 1 return C's certificate.
				if (count++ == index) {
					return cert;
				}
			} catch (NoCertExistException e) {
			}
		}
		// Reached when index is negative or not below the number of signing certificates found.
		throw new NoCertExistException();
	}
}
