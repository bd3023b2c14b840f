/*
 * Presents one SecureCore key, identified by keyID, as a device. open connects with the key ID and
 * the current pin. login verifies a PIN against the connected device and stores it in the public
 * pin field, which the signer later passes to SecureCore for each private-key operation. The only
 * container is the one named in the provider configuration; it is rebuilt on each listContainer or
 * createContainer call, together with whatever signing and encryption certificates it holds. All
 * other management, key, data and symmetric calls throw an exception of their declared type,
 * marked as unsupported.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceBase;

import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.data.ResultCode;

import java.util.Collections;
import java.util.List;

/**
 * SecureCore 设备：以密钥标识连接的软件密码核心，只有一个 SM2 容器（配置中的应用名和容器名）。
 * 私钥运算时把用户口令 pin 交给 SecureCore。
 */
public class DeviceSecureCore extends DeviceBase {

	/** 用户口令 */
	public String pin;

	/**
	 * Fixed at construction. It also serves as the device label and serial number, and as the
	 * provider's lookup key.
	 */
	private String keyID;

	/**
	 * Null until open runs and again after close; isOpened tests exactly this.
	 */
	private ILocalDevice localDevice = null;

	private boolean logined = false;

	public DeviceSecureCore(ProviderSecureCore provider, String keyID, String pin) {
		super(provider);
		this.keyID = keyID;
		this.pin = pin;
	}

	public String getKeyID() {
		return keyID;
	}

	/**
	 * Returns null while the device is not open.
	 */
	public ILocalDevice GetLocalDevice() {
		return localDevice;
	}

	@Override
	public DeviceInfo getDeviceInfo() throws DeviceException {
		DeviceInfo info = new DeviceInfo();
		info.setDeviceName(getProvider().getConfig().getDeviceName());
		info.setType("securecore");
		info.setLabel(keyID);
		info.setSerialNumber(keyID);
		return info;
	}

	@Override
	public int getKeystoreVersion() {
		return 0;
	}

	@Override
	public void open() throws DeviceOpenException, ConnectionException {
		// A second open keeps the existing connection rather than reconnecting with a newer pin.
		if (localDevice == null) {
			localDevice = ILocalDevice.SKF_ConnectDev(keyID, pin);
		}
	}

	@Override
	public boolean isOpened() {
		return localDevice != null;
	}

	@Override
	public void close() {
		// Only the reference is dropped; no disconnect call is made on the SecureCore device.
		localDevice = null;
		logined = false;
	}

	@Override
	public boolean isLogined() {
		return logined;
	}

	@Override
	public void login(String pin) throws LoginException, ConnectionException {
		// Unlike the other calls, login reports an unopened device as a ConnectionException.
		if (!isOpened()) {
			throw new ConnectionException();
		}
		// Any result other than SAR_OK counts as a wrong PIN, and then the stored pin and the
		// login flag stay unchanged.
		if (localDevice.SKF_VerifyPIN(pin) != ResultCode.SAR_OK) {
			throw new PasswordException();
		}
		// Saving the verified PIN is what later signatures rely on, since the signer reads this
		// field.
		this.pin = pin;
		logined = true;
	}

	@Override
	public void logout() {
		// Only the flag is cleared; the pin field keeps its last value.
		logined = false;
	}

	/**
	 * Returns the same exception it was given, so "throw unsupported(new X())" still throws the
	 * checked type that each method declares.
	 */
	private static <E extends CryptoException> E unsupported(E e) {
		e.setDetailMessage("不支持的操作");
		return e;
	}

	@Override
	public void setPassword(String oldPin, String newPin) throws SetPasswordException, DeviceException, ConnectionException {
		throw unsupported(new SetPasswordException());
	}

	@Override
	public void initPassword(String soPin, String userPin) throws SetPasswordException, DeviceException {
		throw unsupported(new SetPasswordException());
	}

	/**
	 * 配置中的容器，带上已导入的证书
	 */
	private ContainerSecureCore openContainer() throws DeviceException {
		checkDeviceOpened();
		// The cast requires this device's provider to hold a ProviderConfigSecureCore, which
		// supplies the application and container names.
		ProviderConfigSecureCore config = (ProviderConfigSecureCore) getProvider().getConfig();
		ILocalContainer c = localDevice.SKF_OpenContainer(config.getAppName(), config.getContainerName());
		ContainerSecureCore container = new ContainerSecureCore(this, "SM2", config.getContainerName(), c);
		try {
			// true asks for the signing certificate and false for the encryption one. Each
			// certificate is exported once to test for absence and again to parse it.
			if (c.SKF_ExportCertificate(true) != null) {
				container.setSignX509Cert(new CertImp(c.SKF_ExportCertificate(true)).getX509Certificate());
			}
			if (c.SKF_ExportCertificate(false) != null) {
				container.setCryptX509Cert(new CertImp(c.SKF_ExportCertificate(false)).getX509Certificate());
			}
		} catch (CryptoException e) {
			// A certificate that cannot be parsed fails the whole lookup as a DeviceException.
			throw new DeviceException(e);
		}
		return container;
	}

	@Override
	public List<? extends Container> listContainer() throws DeviceException, ConnectionException {
		// Always exactly one container, rebuilt on every call.
		return Collections.singletonList(openContainer());
	}

	/**
	 * 只有一个 SM2 容器，返回该容器
	 */
	@Override
	public Container createContainer(String type) throws ContainerException, DeviceException, LoginException {
		// Any type other than exactly "SM2", including null, is refused. "SM2" returns the
		// configured container and creates nothing.
		if (!"SM2".equals(type)) {
			throw unsupported(new ContainerException());
		}
		return openContainer();
	}

	@Override
	public void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException {
		throw unsupported(new ContainerException());
	}

	@Override
	public void format(String soPin, String label) throws FormatDeviceException, DeviceException {
		throw unsupported(new FormatDeviceException());
	}

	@Override
	public String[] supportSymCryptAlgs() {
		// Empty, so no symmetric algorithm is offered.
		return new String[] {};
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv) throws SymCryptException, DeviceException {
		throw unsupported(new SymCryptException());
	}

	@Override
	public SKey generateKey(String name, String alg) throws KeyException, DeviceException {
		throw unsupported(new KeyException());
	}

	@Override
	public SKey importKey(String name, String alg, byte[] key) throws KeyException, DeviceException {
		throw unsupported(new KeyException());
	}

	@Override
	public SKey getKey(String name) throws KeyException, DeviceException {
		throw unsupported(new KeyException());
	}

	@Override
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		throw unsupported(new KeyException());
	}

	@Override
	public byte[] readData(String name) throws DataException, DeviceException, LoginException {
		throw unsupported(new DataException());
	}

	@Override
	public void writeData(String name, byte[] data, boolean needLogin) throws DataException, DeviceException, LoginException, ConnectionException {
		throw unsupported(new DataException());
	}

	@Override
	public void deleteData(String name) throws DataException, DeviceException, LoginException, ConnectionException {
		throw unsupported(new DataException());
	}

	@Override
	public String[] enumData() throws DataException, DeviceException {
		throw unsupported(new DataException());
	}
}
