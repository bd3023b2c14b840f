/*
 * Adapts one PKCS#11 token, reached through the IAIK wrapper, to the device interface. open
 * creates a serial read-write session that login, logout, setPassword and getRandom all use, so
 * open must come first; close ends that session and drops the login state. PKCS#11 errors are
 * rethrown as the library's own exceptions. A wrong PIN is told apart by its error code so that
 * callers get a PasswordException. Containers come back as an empty list, and the key, data,
 * symmetric cipher, PIN initialization and formatting calls all throw the not-supported
 * DeviceException.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.DeviceBase;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.List;

/**
 * PKCS#11 令牌设备：打开时建立一个读写会话，登录、改口令、取随机数都在该会话上进行。
 * 令牌上的密钥对象不映射为容器，对称密钥、数据对象和格式化不支持。
 */
public class DevicePkcs11 extends DeviceBase {

	/** CKR_PIN_INCORRECT */
	private static final long PIN_INCORRECT = 0xA0L;

	/**
	 * The token handle comes from the provider; device info is read from it without needing a
	 * session.
	 */
	private Token token;

	/**
	 * Null while closed; isOpened tests exactly this.
	 */
	private Session session;

	/**
	 * True only between a successful login and the next logout or close.
	 */
	private boolean logined;

	public DevicePkcs11(ProviderPkcs11 provider, Token token) {
		super(provider);
		this.token = token;
	}

	@Override
	public DeviceInfo getDeviceInfo() throws DeviceException {
		try {
			// Needs no open session, so the info can be read before the device is opened.
			TokenInfo tokenInfo = token.getTokenInfo();
			DeviceInfo info = new DeviceInfo();
			info.setDeviceName(getProvider().getConfig().getDeviceName());
			info.setType("pkcs11");
			info.setSubType(tokenInfo.getModel());
			info.setLabel(tokenInfo.getLabel());
			info.setManufacturerID(tokenInfo.getManufacturerID());
			info.setSerialNumber(tokenInfo.getSerialNumber());
			info.setHardwareVersion(tokenInfo.getHardwareVersion());
			info.setFirmwareVersion(tokenInfo.getFirmwareVersion());
			// The token reports PIN lengths as long values; they are narrowed to int for
			// DeviceInfo.
			info.setMinPinLen((int) tokenInfo.getMinPinLen());
			info.setMaxPinLen((int) tokenInfo.getMaxPinLen());
			return info;
		} catch (PKCS11Exception e) {
			throw new DeviceException(e);
		}
	}

	@Override
	public int getKeystoreVersion() {
		return 1;
	}

	@Override
	public void open() throws DeviceOpenException, ConnectionException {
		// Repeated open calls reuse the existing session instead of opening a second one.
		if (session == null) {
			try {
				// The two true arguments ask for a serial session with read-write access; no
				// application object or notify callback is passed.
				session = token.openSession(true, true, null, null);
			} catch (PKCS11Exception e) {
				throw new DeviceOpenException(e);
			}
		}
	}

	@Override
	public boolean isOpened() {
		return session != null;
	}

	@Override
	public void close() {
		if (session != null) {
			try {
				// Errors while closing are ignored, so close always leaves the device in the
				// closed state.
				session.closeSession();
			} catch (PKCS11Exception e) {
			}
		}
		session = null;
		logined = false;
	}

	@Override
	public boolean isLogined() {
		return logined;
	}

	@Override
	public void login(String pin) throws LoginException, ConnectionException {
		try {
			// A DeviceException from the open check is rethrown below as a LoginException.
			checkDeviceOpened();
			session.login(Session.UserType.USER, pin.toCharArray());
			logined = true;
		} catch (PKCS11Exception e) {
			// A wrong PIN becomes a PasswordException; any other token error stays a general
			// LoginException.
			if (e.getErrorCode() == PIN_INCORRECT) {
				throw new PasswordException(e);
			}
			throw new LoginException(e);
		} catch (DeviceException e) {
			throw new LoginException(e);
		}
	}

	@Override
	public void logout() {
		// Skips the token call when not logged in. A failed token logout is ignored and the flag
		// is still cleared.
		if (logined) {
			try {
				session.logout();
			} catch (PKCS11Exception e) {
			}
		}
		logined = false;
	}

	@Override
	public void setPassword(String oldPin, String newPin) throws SetPasswordException, DeviceException, ConnectionException {
		checkDeviceOpened();
		try {
			session.setPIN(oldPin.toCharArray(), newPin.toCharArray());
		} catch (PKCS11Exception e) {
			// The wrong-PIN case is wrapped as a PasswordException inside the SetPasswordException
			// so callers can inspect the cause; other errors are wrapped directly.
			throw new SetPasswordException(e.getErrorCode() == PIN_INCORRECT ? new PasswordException(e) : e);
		}
	}

	@Override
	public byte[] getRandom(int len) throws DeviceException {
		checkDeviceOpened();
		try {
			// The token produces len random bytes in the open session.
			return session.generateRandom(len);
		} catch (PKCS11Exception e) {
			throw new DeviceException(e);
		}
	}

	@Override
	public List<? extends Container> listContainer() throws DeviceException, ConnectionException {
		checkDeviceOpened();
		// The open check still runs, so an unopened device fails here instead of returning the
		// empty list.
		return new ArrayList<Container>();
	}

	/**
	 * A new exception is built for each call, so each throw carries its own stack trace.
	 */
	private DeviceException notSupported() {
		DeviceException e = new DeviceException();
		e.setDetailMessage("PKCS#11 设备不支持该操作");
		return e;
	}

	@Override
	public void initPassword(String soPin, String userPin) throws SetPasswordException, DeviceException {
		throw notSupported();
	}

	@Override
	public Container createContainer(String type) throws ContainerException, DeviceException, LoginException {
		throw notSupported();
	}

	@Override
	public void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException {
		throw notSupported();
	}

	@Override
	public void format(String soPin, String label) throws FormatDeviceException, DeviceException {
		throw notSupported();
	}

	@Override
	public String[] supportSymCryptAlgs() {
		// An empty array tells callers that no algorithm can be requested from createSymCrypter.
		return new String[0];
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv) throws SymCryptException, DeviceException {
		throw notSupported();
	}

	@Override
	public SKey generateKey(String name, String alg) throws KeyException, DeviceException {
		throw notSupported();
	}

	@Override
	public SKey importKey(String name, String alg, byte[] key) throws KeyException, DeviceException {
		throw notSupported();
	}

	@Override
	public SKey getKey(String name) throws KeyException, DeviceException {
		throw notSupported();
	}

	@Override
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		throw notSupported();
	}

	@Override
	public byte[] readData(String name) throws DataException, DeviceException, LoginException {
		throw notSupported();
	}

	@Override
	public void writeData(String name, byte[] data, boolean needLogin) throws DataException, DeviceException, LoginException, ConnectionException {
		throw notSupported();
	}

	@Override
	public void deleteData(String name) throws DataException, DeviceException, LoginException, ConnectionException {
		throw notSupported();
	}

	@Override
	public String[] enumData() throws DataException, DeviceException {
		throw notSupported();
	}
}
