/*
 * Adapts a hardware token reached through the SOF_DeviceLib and SOF_AppLib API to the DeviceBase
 * device contract. It covers connecting, PIN login, password changes, containers and their
 * certificates, on-token files, random numbers and symmetric keys. open() connects and obtains the
 * app handle, and most other operations call checkDeviceOpened and then use that handle. login()
 * reuses the PIN cached by the last successful login(password), and the write, delete and
 * container operations call it before touching the token. Native calls return 0 on success;
 * otherwise the code from SOF_GetLastError is logged and passed to ErrorMessage.checkMessage,
 * which may raise a typed exception. Symmetric keys never reach the token: they live only in the
 * in-memory keys map.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org2.bouncycastle.crypto.digests.SHA1Digest;
import org2.bouncycastle.util.encoders.Base64;

public class DeviceLmkj extends DeviceBase {

	final static int MaxObjectCount = 128;
	/**
	 * Last password accepted by login(password); login() reuses it, setPassword replaces it and
	 * logout clears it.
	 */
	private String pin;
	/**
	 * Output buffers filled by SOF_GetDeviceInfo during open(); getDeviceInfo only reads these
	 * cached values and makes no native call.
	 */
	private byte[] label = new byte[128];
	private byte[] serialNumber = new byte[128];
	private int[] version = new int[1];
	/**
	 * Session handle from SOF_GetInstance; non-null is the whole meaning of isOpened(), and close
	 * and disconnect reset it.
	 */
	private SOF_AppLib app = null;
	private boolean isLogined = false;
	/**
	 * Symmetric keys by name, held only as long as this object lives; generateKey and importKey
	 * replace an entry with the same name.
	 */
	private Map<String, SKey> keys = new HashMap<String, SKey>();
	private String devName;
	private String authCode;
	private String appName;
	/**
	 * The single container name that createContainer creates, whatever type it is given.
	 */
	private String containerName;

	public DeviceLmkj(Provider provider, String name, String authCode, String appName, String containerName) {
		super(provider);
		this.devName = name;
		this.authCode = authCode;
		this.appName = appName;
		this.containerName = containerName;
	}

	private String getKeyTag() {
		return getName();
	}
	
	/**
	 * open() may return without a handle when checkMessage does not raise for a failed connect, so
	 * the null check turns that case into a DeviceException.
	 */
	public SOF_AppLib getApp() throws DeviceException{
		open();
		if(app == null){
			throw new DeviceException("设备未连接",null);
		}else{
			return app;
		}
	}

	/**
	 * Combines the provider config with the values open() cached; the PIN range 4 to 32 set here
	 * is what setPassword enforces.
	 */
	public Device.DeviceInfo getDeviceInfo() throws DeviceException {
		try {
			checkDeviceOpened();
			Device.DeviceInfo info = new Device.DeviceInfo();
			info.setDeviceName(getProvider().getConfig().getDeviceName());
			info.setType("lmkj-key");
			info.setSubType(getProvider().getConfig().getName());
			info.setLabel(info.getDeviceName());
			info.setManufacturerID("tellafen");
			info.setMinPinLen(4);
			info.setMaxPinLen(32);
			// Converts the whole 128-byte buffer, so unused trailing zero bytes become characters
			// in the string; initPassword trims them off before hashing.
			info.setSerialNumber(new String(serialNumber));
			info.setHardwareVersion(Integer.toString(version[0]));
			info.setFirmwareVersion(Integer.toString(version[0]));
			// This later call replaces the value set above, so callers see LMKJ.
			info.setManufacturerID("LMKJ");
			return info;
		} catch (Exception e) {
			LogUtil.error("获取设备信息失败", e.getMessage());
			throw new DeviceException(e);
		}
	}

	public int getKeystoreVersion() {
		return 0;
	}

	/**
	 * Returns at once when a handle exists, so repeated calls do not reconnect.
	 */
	public void open() throws DeviceOpenException, ConnectionException {
		if (isOpened())
			return;
		try {
			int rtn = SOF_DeviceLib.SOF_Connect(devName, authCode);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(devName, "连接失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
			} else {
				// Device info is fetched only after the connect succeeded, filling the label,
				// serialNumber and version buffers.
				rtn = SOF_DeviceLib.SOF_GetDeviceInfo(label, serialNumber, version);
				if (rtn != 0) {
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(devName, "获取设备信息失败，错误码:" + errCode);
					ErrorMessage.checkMessage(errCode, this);
				}
				// Reached even when SOF_GetDeviceInfo failed, as long as checkMessage did not
				// raise.
				app = SOF_DeviceLib.SOF_GetInstance(appName);
				if (app == null) {
					// Drops the native connection, so no connection stays open without a handle.
					SOF_DeviceLib.SOF_Disconnect();
					// rtn still holds the SOF_GetDeviceInfo result at this point.
					if (rtn != 0) {
						int errCode = SOF_DeviceLib.SOF_GetLastError();
						LogUtil.error(devName, "连接失败，错误码:" + errCode);
						ErrorMessage.checkMessage(errCode, this);
					}
					LogUtil.error(devName, "连接失败错误码: " + SOF_DeviceLib.SOF_GetLastError());
					throw new DeviceOpenException();
				}
			}
		} catch (ConnectionException e) {
			// ConnectionException passes through unwrapped so callers can tell a link failure
			// apart; other exceptions are logged and wrapped in DeviceOpenException.
			throw e;
		} catch (Exception e) {
			LogUtil.error(devName, "connect failed");
			throw new DeviceOpenException(e);
		}
	}

	public boolean isOpened() {
		return app != null;
	}

	/**
	 * Resets local state only: no native disconnect is made and the cached pin is kept.
	 */
	public void disconnect() {
		app = null;
		isLogined = false;
	}

	public void close() {
		// Logout comes first because it needs app, which is cleared below.
		logout();
		if (app != null) {
			try {
				SOF_DeviceLib.SOF_Disconnect();
			} catch (Exception e) {
				LogUtil.error(getKeyTag(), "断开连接失败，错误码");
			}
			// Cleared even when SOF_Disconnect threw, so the object always counts as closed
			// afterwards.
			app = null;
		}
	}

	public void login() throws LoginException, ConnectionException {
		// Falls back to the base class default login when no PIN has been cached yet.
		if (pin == null)
			login(this.getDefaultLogin());
		else
			login(pin);
	}

	public void login(String password) throws LoginException, ConnectionException {
		try {
			// When already logged in the call does nothing, so the given password is not checked.
			if (!isLogined()) {
				if (!isOpened()) {
					try {
						open();
					} catch (ConnectionException e) {
						throw e;
					} catch (Exception e) {
						throw new DeviceOpenException(e);
					}
				}
				// Receives the retry count from SOF_Login; the value is not read afterwards.
				int[] left = new int[1];
				int rtn = app.SOF_Login(password, left);
				if (rtn != 0) {
					try {
						int errCode = SOF_DeviceLib.SOF_GetLastError();
						LogUtil.error(getKeyTag(), "登陆失败，错误码:" + errCode);
						ErrorMessage.checkMessage(errCode, this);
					} catch (ConnectionException e) {
						throw e;
					} catch (DeviceException de) {
						// A DeviceException from checkMessage is rewrapped and then, in the outer
						// catch, turned into a LoginException.
						throw new DeviceException(de);
					}
				}
				isLogined = true;
				pin = password;
			}
		} catch (ConnectionException e){
			throw e;
		}catch (DeviceException de) {
			throw new LoginException(de);
		}
	}

	/**
	 * Length bounds are inclusive: with the 4 to 32 range a 3-character password is rejected and a
	 * 4-character one accepted. The IllegalArgumentException is thrown outside the try, so it is
	 * not wrapped.
	 */
	public void setPassword(String oldPassword, String newPassword)
			throws SetPasswordException, DeviceException, ConnectionException{
		checkDeviceOpened();
		Device.DeviceInfo info = getDeviceInfo();
		if (newPassword.length() < info.getMinPinLen()
				|| newPassword.length() > info.getMaxPinLen())
			throw new IllegalArgumentException("密码长度不合法");
		try {
			// Does nothing when a session already exists; ConnectionException is not caught in
			// this method.
			login(oldPassword);
			int[] retry = new int[1];
			int rtn = app.SOF_ChanegPassWd(oldPassword, newPassword, retry);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "登陆失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
			}
			// Updates the cached PIN so a later login() uses the new password.
			pin = newPassword;
		} catch (DeviceException de) {
			throw new SetPasswordException(de);
		} catch (LoginException de) {
			throw new SetPasswordException(de);
		} 
	}

	/**
	 * The PIN passed to SOF_UnblockPIN is derived from the serial number; soPassword takes no part
	 * in it.
	 */
	public void initPassword(String soPassword, String initUserPassword)
			throws SetPasswordException, DeviceException {
		SHA1Digest sha1 = new SHA1Digest();
		// The serial is trimmed, which removes the zero bytes carried over from the buffer as well
		// as spaces.
		String seriesNum = getDeviceInfo().getSerialNumber().trim();
		sha1.update(seriesNum.getBytes(), 0, seriesNum.getBytes().length);

		int len = sha1.getDigestSize();
		byte[] hash = new byte[len];

		sha1.doFinal(hash, 0);

		// A 20-byte SHA-1 digest Base64-encodes to 28 characters ending in one '=' pad, because 20
		// mod 3 is 2.
		byte[] b64hash = Base64.encode(hash);
		byte[] soPin = new byte[6];
		// Copies characters 22 to 27 of those 28, so the derived PIN always ends with '='.
		System.arraycopy(b64hash, b64hash.length - 6, soPin, 0, 6);

		int[] pulRetryCount = new int[1];
		// 调用解锁接口
		int rtn = app.SOF_UnblockPIN(new String(soPin), initUserPassword,
				pulRetryCount);
		if (rtn != 0) {
			int errCode = SOF_DeviceLib.SOF_GetLastError();
			LogUtil.error(getKeyTag(), "登出失败，错误码:" + errCode);
			try {
				// Only a LoginException is mapped to SetPasswordException; the other types
				// checkMessage raises propagate as they are.
				ErrorMessage.checkMessage(errCode, this);
			} catch (LoginException e) {
				throw new SetPasswordException();
			}
		}
	}

	public boolean isLogined() {
		return isLogined;
	}

	public void logout() {
		if (isLogined()) {
			try {
				// A native logout failure is only logged; the local flag and PIN are cleared
				// regardless, so the object always treats itself as logged out.
				int rtn = app.SOF_Logout();
				if (rtn != 0) {
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(getKeyTag(), "登出失败，错误码:" + errCode);
				}
				LogUtil.debug(getKeyTag(), "logout success");
			} catch (Exception e) {
				LogUtil.error(getKeyTag(), "logout session failed");
			}
			isLogined = false;
			pin = null;
		}
	}

	/**
	 * Maps type code 1 to RSA and 2 to SM2; any other code gives an empty string.
	 */
	private String getContainerType(int[] type) {
		if (type[0] == 1) {
			return "RSA";
		} else if (type[0] == 2) {
			return "SM2";
		} else
			return "";
	}

	/**
	 * In listContainer, signFlag 1 selects the signing certificate and 0 the exchange certificate.
	 * Returns null when the export fails and checkMessage does not raise; every exception,
	 * including a parse failure, ends up wrapped in DeviceException.
	 */
	private Cert getCert(String containerName, int signFlag) throws DeviceException {
		try {
			checkDeviceOpened();
			byte[] cert = new byte[4096];
			int[] certLen = new int[1];
			Cert c;
			// 根据容器名称、证书标志导出证书
			int rtn = app.SOF_ExportUserCert(containerName, signFlag, cert, certLen);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取证书失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				c = null;
			} else {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				// Copies only the certLen bytes the token reported out of the 4096-byte buffer.
				buf.write(cert, 0, certLen[0]);
				try {
					ByteArrayInputStream bis = new ByteArrayInputStream(buf.toByteArray());
					buf.close();
					c = new CertImp(bis);
					bis.close();
				} catch (Exception e) {
					throw new CertException(e);
				}
			}
			return c;
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}

	public List<? extends Container> listContainer() throws DeviceException,ConnectionException {
		try {
			checkDeviceOpened();
			List<ContainerLmkj> containers = new ArrayList<ContainerLmkj>();
			List<String> containerNames = new ArrayList<String>();
			// When enumeration fails, the empty list is returned without an exception.
			int rtn = app.SOF_EnumContainers(containerNames);
			if (rtn == 0) {
				for (int i = 0; i < containerNames.size(); i++) {
					String containerName = containerNames.get(i);
					int[] containerType = new int[1];
					int[] signKeyLen = new int[1];
					int[] exchKeyLen = new int[1];
					int[] signCertFlag = new int[1];
					int[] exchCertFlag = new int[1];
					rtn = app.SOF_GetContainerInfo(containerName, containerType, signKeyLen, exchKeyLen, signCertFlag, exchCertFlag);
					if (rtn == 0) {
						ContainerLmkj ctner = new ContainerLmkj(this, getContainerType(containerType), containerName);

						// A certificate is read only when its flag is exactly 1; the key length is
						// recorded first, so it is set even when the certificate comes back null.
						if (signCertFlag[0] == 1) {
							ctner.setKeyLen(true, signKeyLen[0]);
							Cert signCert = getCert(containerName, 1);
							if (signCert != null) {
								X509Certificate ct = signCert.getX509Certificate();
								ctner.setSignX509Cert(ct);
								ctner.setSignPubKey(ct.getPublicKey());
							}
						}
						if (exchCertFlag[0] == 1) {
							ctner.setKeyLen(false, exchKeyLen[0]);
							Cert cryptCert = getCert(containerName, 0);
							if (cryptCert != null) {
								X509Certificate ct = cryptCert.getX509Certificate();
								ctner.setCryptX509Cert(ct);
								ctner.setCryptPubKey(ct.getPublicKey());
							}
						}
						containers.add(ctner);
					} else {
						int errCode = SOF_DeviceLib.SOF_GetLastError();
						LogUtil.error(getKeyTag(), "枚举容器失败，错误码:" + errCode);
						ErrorMessage.checkMessage(errCode, this);
					}
				}
			}
			return containers;
		} catch (CryptoException e) {
			throw new DeviceException(e);
		}
	}

	/**
	 * Each of these 18 algorithm prefixes has a key length in getKeyLength.
	 */
	public String[] supportSymCryptAlgs() {
		return new String[] { "DES/ECB/NoPadding", "DES/CBC/NoPadding", "DES/CBC/PKCS5Padding",
				"DESede/ECB/NoPadding", "DESede/CBC/NoPadding",	"DESede/CBC/PKCS5Padding",
				"AES/ECB/NoPadding", "AES/CBC/NoPadding", "AES/CBC/PKCS5Padding", "SSF33/ECB/NoPadding", 
				"SSF33/CBC/NoPadding", "SSF33/CBC/PKCS5Padding", "SCB2/ECB/NoPadding", "SCB2/CBC/NoPadding",
				"SCB2/CBC/PKCS5Padding", "SMS4/ECB/NoPadding", "SMS4/CBC/NoPadding", "SMS4/CBC/PKCS5Padding"};
	}

	/**
	 * A null key causes a NullPointerException inside the try, which is wrapped in
	 * SymCryptException.
	 */
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv) throws SymCryptException, DeviceException {
		checkDeviceOpened();
		try {
			return new SymCrypterLmkj(this, alg, encrypt, key.getKey(), iv);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "encryptInit or decryptInit failed");
			throw new SymCryptException(e);
		}
	}

	/**
	 * getKey raises KeyException for an unknown name, and swallowing it here makes deleting a
	 * missing key a no-op.
	 */
	void deleteKeyIfExist(String name) throws DeviceException, KeyException {
		try {
			SKey key = getKey(name);
			deleteKey(key);
		} catch (KeyException e) {
			;
		}
	}

	/**
	 * DESede must be tested before DES because it also starts with DES. For example,
	 * DESede/CBC/PKCS5Padding gives 24, DES/ECB/NoPadding gives 8 and SMS4/CBC/NoPadding gives 16.
	 */
	private int getKeyLength(String alg) throws NoSuchAlgorithmException {
		int i = 16;

		if (alg.startsWith("DESede"))
			i = 24;
		else if (alg.startsWith("DES"))
			i = 8;
		else if (alg.startsWith("AES") || alg.startsWith("SSF33") 
				|| alg.startsWith("SCB2") || alg.startsWith("SMS4"))
			i = 16;
		else
			throw new NoSuchAlgorithmException("算法" + alg + "不支持");

		return i;

	}

	public SKey generateKey(String name, String alg) throws KeyException, DeviceException {
		checkDeviceOpened();
		// An existing key with this name is removed before the algorithm is checked, so an
		// unsupported alg still leaves that name empty.
		deleteKeyIfExist(name);
		try {
			int keyLen = getKeyLength(alg);
			// Key bytes come from the device random generator, sized by the algorithm.
			byte[] bkey = getRandom(keyLen);
			SKey skey = new SKey(name, bkey);
			keys.put(name, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateKey failed");
			throw new KeyException(e);
		}
	}

	/**
	 * The key bytes are stored as given; their length is not checked against alg here.
	 */
	public SKey importKey(String name, String alg, byte[] key) throws KeyException, DeviceException
	{
		checkDeviceOpened();
		deleteKeyIfExist(name);
		try {
			SKey skey = new SKey(name, key);
			keys.put(name, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject skey failed");
			throw new KeyException(e);
		}
	}

	public SKey getKey(String name) throws KeyException, DeviceException {
		checkDeviceOpened();
		try {
			// The KeyException thrown here is caught by the catch below and wrapped in a second
			// KeyException, which is also logged as a failure.
			if (!keys.containsKey(name)) {
				LogUtil.debug(getKeyTag(), "can not find skey " + name);
				throw new KeyException();
			}

			return keys.get(name);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "find key " + name + " failed");
			throw new KeyException(e);
		}
	}

	/**
	 * A null key is ignored, and removing a name that is not in the map leaves the map unchanged.
	 */
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		checkDeviceOpened();
		if (key != null) {
			try {
				keys.remove(key.getName());
				LogUtil.debug(getKeyTag(), "delete key " + key.getName() + " success");
			} catch (Exception e) {
				LogUtil.error(getKeyTag(), "delete key " + key.getName() + " failed");
				throw new KeyException(e);
			}
		}
	}

	public byte[] getRandom(int byteLen) throws DeviceException {
		try {
			checkDeviceOpened();
			// A negative byteLen raises NegativeArraySizeException here, which ends up wrapped in
			// DeviceException.
			byte[] data = new byte[byteLen];
			int rtn = SOF_DeviceLib.SOF_GenRandom(byteLen, data);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取随机数失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
			}

			return data;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateRandom failed");
			throw new DeviceException(e);
		}
	}

	@Override
	public byte[] readData(String name) throws DataException , DeviceException, LoginException {
		checkDeviceOpened();
		try {
			int[] fileSize = new int[1];
			int[] readRights = new int[1];
			int[] writeRights = new int[1];
			int rtn = app.SOF_GetFileInfo(name, fileSize, readRights, writeRights);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取文件信息失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				// Thrown inside the try, so the catch below wraps it in another DataException.
				throw new DataException();
			}
			byte[] output = new byte[fileSize[0]];
			rtn = app.SOF_ReadFile(name, 0, fileSize[0], output);
			if(rtn == 0)
			{
				return output;
			}
			else
			{
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "读文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				LogUtil.error(getKeyTag(), "读文件失败，错误码:" + SOF_DeviceLib.SOF_GetLastError());
				throw new DataException();
			}

		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "find data " + name + " failed");
			throw new DataException(e);
		}
	}

	@Override
	public void writeData(String name, byte[] data, boolean needLogin) throws DataException, DeviceException, LoginException, ConnectionException {
		checkDeviceOpened();
		login();
		deleteData(name);
		int rights;
		// The same value is used for both read and write rights: 0x10 when needLogin is true,
		// otherwise 0xff.
		if (needLogin)
			rights = 0x10;
		else
			rights = 0xff;
		try {
			int rtn = app.SOF_CreaterFile(name, data.length, rights, rights);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "创建文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}
			rtn = app.SOF_WriteFile(name, 0, data, data.length);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "写文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}

			LogUtil.debug(getKeyTag(), "createObject data success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}

	}

	@Override
	public void deleteData(String name) throws DataException, DeviceException, LoginException, ConnectionException {
		checkDeviceOpened();
		login();
		try {
			int rtn = app.SOF_DeleteFile(name);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				if (errCode != 0x6A93)
					throw new DataException();
			}

			LogUtil.debug(getKeyTag(), "createObject data success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}

	}

	/**
	 * Unlike the write and delete operations, enumeration does not log in first.
	 */
	public String[] enumData() throws DataException, DeviceException {
		try {
			checkDeviceOpened();
			List<String> files = new ArrayList<String>();
			int rtn = app.SOF_EnumFiles(files);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "枚举文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}

			LogUtil.debug(getKeyTag(), "createObject data success");
			return files.toArray(new String[0]);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	/**
	 * Always throws, with a detail message saying formatting is not supported.
	 */
	public void format(String soPassword, String label) throws FormatDeviceException, DeviceException {
		FormatDeviceException ex = new FormatDeviceException();
		ex.setDetailMessage("不支持格式化操作");
		throw ex;
	}

	@Override
	public Container createContainer(String type) throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();
		login();
		int rtn = app.SOF_CreateContainer(containerName);
		if (rtn != 0) {
			int errCode = SOF_DeviceLib.SOF_GetLastError();
			// With code 0x6E02 the existing container is deleted and creation retried, which
			// discards what that container held. Any other code goes through format, which always
			// throws, so the retry below is reached only after a successful delete.
			if (errCode == 0x6E02) {
				rtn = app.SOF_DeleteContainer(containerName);
				if (rtn != 0) {
					errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + errCode);
					ErrorMessage.checkMessage(errCode, this);
					throw new ContainerException();
				}
			} else {
				format("", this.getDeviceInfo().getLabel());
			}
			rtn = app.SOF_CreateContainer(containerName);
			if (rtn != 0) {
				errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new ContainerException();
			}
		}
		return new ContainerLmkj(this, type, containerName);
	}

	@Override
	public void deleteContainer(Container container) throws ContainerException, DeviceException ,LoginException {
		checkDeviceOpened();
		login();
		int rtn = app.SOF_DeleteContainer(((ContainerLmkj) container).getContainerName());
		if (rtn != 0) {
			int errCode = SOF_DeviceLib.SOF_GetLastError();
			LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + errCode);
			ErrorMessage.checkMessage(errCode, this);
			throw new ContainerException();
		}

	}
}
