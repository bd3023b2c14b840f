/*
 * Connects to a key device through zfnzSimKeyInterface and implements the Device operations on top
 * of it. open() stores a device handle (hDev) and an application handle (hApp); almost every other
 * method needs them, and isOpened() checks only hDev. Login state and the last accepted pin are
 * cached so the no-argument login() can reuse them. Symmetric keys are held only in an in-memory
 * map, with key bytes drawn from the device's random generator. Data files and containers are
 * reached through hApp, and listContainer and close both close and clear the shared containers
 * list.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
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
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.util.LogUtil;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JCERSAPublicKey;

public class DeviceZfnzsim extends DeviceBase {
	static final int MaxObjectCount= 128;

	/**
	 * Device connection handle; zero means not opened, and open() resets it to zero when it cannot
	 * open the application.
	 */
	private long hDev = 0;
	/**
	 * Application handle set by open() or format(); login, file and container calls all pass it to
	 * the library.
	 */
	public long hApp = 0;
	private String serialNumber = "";
	private String version = "";
	/**
	 * Filled by the library's getDeviceInfo during open(); format() passes its first element.
	 */
	private long[] devAuthAlgId = new long[2];
	/**
	 * isLogined and pin are set together only after a successful login and cleared together in
	 * logout().
	 */
	private boolean isLogined = false;
	private final String DEFAULT_CONTAINER = "KOAL_ECC";
	private String pin;
	/**
	 * Symmetric keys by name; only this class reaches this private map, and none of the shown
	 * methods write them to the device.
	 */
	private Map<String, SKey> keys = new HashMap<String, SKey>();
   
    
	
    /**
     * Used only as the tag in log calls.
     */
    private String getKeyTag(){
    	return getName();
    }
	

	public long getDeviceHandle() {
		return hDev;
	}

	@Override
	public DeviceInfo getDeviceInfo() throws DeviceException {
		try {
			checkDeviceOpened();
			Device.DeviceInfo info = new Device.DeviceInfo();
			info.setDeviceName(getProvider().getConfig().getDeviceName());
			info.setType("zfnzsim-key");
			info.setSubType(getProvider().getConfig().getName());
			info.setLabel(info.getDeviceName());
			info.setManufacturerID("tellafen");
			info.setMinPinLen(4);
			info.setMaxPinLen(32);

			info.setSerialNumber(serialNumber);
			info.setHardwareVersion(version);
			info.setFirmwareVersion(version);
			info.setManufacturerID("zfsim");
			return info;
		} catch (Exception e) {
			LogUtil.error("获取设备信息失败", e.getMessage());
			throw new DeviceException(e);
		}

	}

	@Override
	public int getKeystoreVersion() {
		return 0;

	}

	/**
	 * name is the device address given to connectDevice and appName is the application opened
	 * later; no device call happens here.
	 */
	public DeviceZfnzsim(Provider provider, String name, String appName) {
		super(provider);
		devAddress = name;
		this.appName = appName;

	}

	private String devAddress;
	private String appName;

	@Override
	public void open() throws DeviceOpenException, ConnectionException {
		if (!isOpened()) {
			try {
				// Two-element arrays serve as out-parameters; only element 0 is read.
				long[] hDevice = new long[2];
				long rtn = zfnzSimKeyInterface.connectDevice(devAddress, hDevice);
				if (rtn != 0) {
					throw new DeviceOpenException();
				}
				// hDev is set before the application is opened, so the failure path below must
				// disconnect and reset it, or isOpened() would report true.
				hDev = hDevice[0];
				Device.DeviceInfo info = new Device.DeviceInfo();
				
				rtn = zfnzSimKeyInterface.getDeviceInfo(hDev, info, devAuthAlgId);

				serialNumber = info.getSerialNumber();
				version = info.getHardwareVersion();
				long[] hApplication = new long[2];
				if (zfnzSimKeyInterface.openApplication(hDev, appName, hApplication) != 0) {
					zfnzSimKeyInterface.disConnect(hDev);
					hDev = 0;
					throw new DeviceOpenException();
				}
				hApp = hApplication[0];

			} catch (Exception e) {
				LogUtil.error(devAddress, "connect failed");
				throw new DeviceOpenException(e);
			}
		}
		
	}

	@Override
	public boolean isOpened() {
		return (hDev != 0);
	}

	@Override
	public void close() {
		logout();
		if (isOpened()) {
			try {
				finalizeContainers();
				zfnzSimKeyInterface.closApplication(hApp);
				hApp = 0;
				zfnzSimKeyInterface.disConnect(hDev);
				hDev = 0;

			} catch (Exception e) {
				LogUtil.error(getKeyTag(), "断开连接失败，错误码");
			}
		}
	}

	@Override
	public void login() throws LoginException, ConnectionException {
		
		if(pin == null)
			login(getDefaultLogin());
		else
			login(pin);
	}

	@Override
	public void login(String password) throws LoginException,
			ConnectionException {
		try {
			if (!isLogined()) {
				if (!isOpened()) {
					try {
						open();
					} catch (ConnectionException ce) {
						throw ce;
					} catch (Exception e) {
						throw new DeviceOpenException(e);
					}
				}

				long rtn = zfnzSimKeyInterface.login(hApp, password);
				if (rtn != 0) {
					throw new DeviceException();
				}

				isLogined = true;
				// Cached only after success, so login() never replays a rejected password.
				pin = password;
			}
		} catch (com.tellafen.crypto.exception.ConnectionException ce) {
			throw ce;
		} catch (DeviceException de) {
			throw new LoginException(de);
		}
	}

	@Override
	public void setPassword(String oldPassword, String newPassword)
			throws SetPasswordException, DeviceException, ConnectionException {
		checkDeviceOpened();
		Device.DeviceInfo info = getDeviceInfo();
		if (newPassword.length() < info.getMinPinLen()
				|| newPassword.length() > info.getMaxPinLen()) { // 检查密码合法性
			throw new IllegalArgumentException("密码长度不合法");
		}
		try {
			login(oldPassword);
			
			long rtn = zfnzSimKeyInterface.ChangePin(hApp, oldPassword,
					newPassword);
			if (rtn != 0) {
				throw new SetPasswordException();
			}
			// Cached so that later login() calls use the new pin.
			pin = newPassword;
		} catch (DeviceException de) {
			throw new SetPasswordException(de);
		} catch (LoginException de) {
			throw new SetPasswordException(de);
		}
	}

	@Override
	public void initPassword(String soPassword, String initUserPassword)
			throws SetPasswordException, DeviceException {
		
		try {
			long rtn = zfnzSimKeyInterface.initPassword(hApp,
					this.serialNumber.getBytes(), initUserPassword);
			if (rtn != 0) {
				throw new SetPasswordException();
			}
		} catch (Exception e) {
			throw new SetPasswordException();
		}
	}

	@Override
	public boolean isLogined() {
		return isLogined;
	}

	@Override
	public void logout() {
		if (isLogined()) {
			try {
				zfnzSimKeyInterface.logout(hApp);
				LogUtil.debug(getKeyTag(), "logout success");
			} catch (Exception e) {
				LogUtil.error(getKeyTag(), "logout session failed");
			}
			isLogined = false;
			pin = null;
		}
	}

	/**
	 * Maps 1 to "RSA" and 2 to "SM2"; any other value gives an empty string.
	 */
	private String getContainerType(int[] type) {
		if (type[0] == 1)
			return "RSA";
		if (type[0] == 2)
			return "SM2";
		return "";
	}

	/**
	 * A null result from the library yields a null Cert, so callers must check for null; parse
	 * errors are wrapped in DeviceException.
	 */
	private Cert getCert(long hContainer, int signFlag, int certLen)
			throws DeviceException {
		try {
			checkDeviceOpened();
		
			byte[] certData = zfnzSimKeyInterface.getCert(hContainer, signFlag, certLen);
			Cert c;
			if (certData == null) {
				c = null;
			} else {
				c = new CertImp(certData);
			}
			return c;
		} catch (Exception e) {
			throw new DeviceException(e);
		}

	}

	/**
	 * Closes every container in the shared list and empties it; listContainer and close() both
	 * depend on this.
	 */
	void finalizeContainers() {
		for (ContainerZfnzsim c : this.containers) {
			c.close();
		}
		containers.clear();
	}

	/**
	 * Shared list returned directly by listContainer; the next listContainer or close() call
	 * closes and clears these same objects.
	 */
	List<ContainerZfnzsim> containers = new ArrayList<ContainerZfnzsim>();

	@Override
	public List<? extends Container> listContainer() throws DeviceException,
			ConnectionException {
		try {
			checkDeviceOpened();

			finalizeContainers();
			
			String[] container = zfnzSimKeyInterface.listContainers(hApp);
			
			for (String c : container) {
				String[] containerType = new String[1];
				long[] hContainer = new long[1];
				zfnzSimKeyInterface.openContainer(hApp, c, hContainer);
				
				long rtn = zfnzSimKeyInterface.getContainerInfo(hContainer[0],
							containerType);

				if (rtn != 0) {
					continue;
				}

				if (rtn == 0) {
					ContainerZfnzsim containerZfnzsim = new ContainerZfnzsim(this,
							containerType[0], c, hContainer[0]);

					int[] signCertLen = new int[1];
					Cert signCert = getCert(hContainer[0], 1 , signCertLen[0]);
					PublicKey pk;
					// A certificate not marked for signing is ignored, leaving the sign fields
					// unset.
					if (signCert != null && signCert.isSignCert() == true) {
						X509Certificate cert;
						cert = signCert.getX509Certificate();

						containerZfnzsim.setSignX509Cert(cert);

						pk = cert.getPublicKey();

						if (pk instanceof JCERSAPublicKey) {
							containerZfnzsim.setRSASignPubKey(pk);
							JCERSAPublicKey r = (JCERSAPublicKey) pk;
							// RSA key length is the modulus bit length, e.g. 2048 for a 2048-bit
							// key.
							int len = r.getModulus().bitLength();
							containerZfnzsim.setKeyLen(true, len);
						} else if (pk instanceof JCEECPublicKey) {
							JCEECPublicKey r = (JCEECPublicKey) pk;

							// EC key length is the field size of the X coordinate, e.g. 256 for a
							// 256-bit curve.
							int len = r.getQ().getX().getFieldSize();
							containerZfnzsim.setKeyLen(true, len);

							// The first export call passes a null buffer and the code then sizes
							// the buffer from lenBlob[0]; the second call fills that buffer.
							long[] lenBlob = new long[2];
							rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0],
																		containerType[0],
																		true,
																		null,
																		lenBlob);
							
							if (rtn != 0) {
								throw new ContainerException();
							}

							byte[] publicKeyBlob = new byte[(int) lenBlob[0]];
							rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0],
																		containerType[0],
																		true,
																		publicKeyBlob,
																		lenBlob);
							
							if (rtn != 0) {
								throw new ContainerException();
							}
							containerZfnzsim.setSM2SignPubKey(publicKeyBlob);
						}
					}

					// Same steps as for the signing certificate, with flag 0, the encryption
					// setters and keyLen flagged false.
					int[] cryptCertLen = new int[1];
					Cert cryptCert = getCert(hContainer[0], 0, cryptCertLen[0]);
	
					if(cryptCert != null && cryptCert.isEncryptCert()){
							X509Certificate cert;
	
							cert = cryptCert.getX509Certificate();

							containerZfnzsim.setCryptX509Cert(cert);
							pk = cert.getPublicKey();
							if (pk instanceof JCERSAPublicKey) {
								containerZfnzsim.setRSACryptPubKey(pk);
								JCERSAPublicKey r = (JCERSAPublicKey) pk;
								int len = r.getModulus().bitLength();
								containerZfnzsim.setKeyLen(false, len);
							} else if (pk instanceof JCEECPublicKey) {
								JCEECPublicKey r = (JCEECPublicKey) pk;
								int len = r.getQ().getX().getFieldSize();
								containerZfnzsim.setKeyLen(false, len);
								long[] lenBlob = new long[2];
								rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0],
																			containerType[0],
																			false,
																			null,
																			lenBlob);
								
								if (rtn != 0) {
									throw new ContainerException();
								}
								
								byte[] publicKeyBlob = new byte[(int) lenBlob[0]];
								rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0],
																			containerType[0],
																			false,
																			publicKeyBlob,
																			lenBlob);
								
								if (rtn != 0) {
									throw new ContainerException();
								}
								containerZfnzsim.setSM2CryptPubKey(publicKeyBlob);
							}
						
					}
					
					containers.add(containerZfnzsim);
				}
			}
			return containers;
		} catch (CryptoException e) {
			throw new DeviceException(e);
		}

	}

	@Override
	public String[] supportSymCryptAlgs() {
		// A new array is built on each call, so callers may modify it.
		String[] algs = { "DESede/ECB/NoPadding","SSF33/ECB/NoPadding",
						  "SSF33/CBC/NoPadding","SSF33/CBC/PKCS5Padding",
						  "SCB2/ECB/NoPadding","SMS4/ECB/NoPadding" ,
						  "SMS4/CBC/NoPadding","SMS4/CBC/PKCS5Padding" };
		return algs;
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv)
			throws SymCryptException, DeviceException {
		checkDeviceOpened();
		try {
			return new SymCrypterZfnzsim(this,alg,encrypt,key.getKey(),iv);		
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "encryptInit or decryptInit failed");
			throw new SymCryptException(e);
		}

	}

	/**
	 * getKey throws KeyException for an absent name, which is swallowed here so a missing key is
	 * not an error; DeviceException still propagates.
	 */
	void deleteKeyIfExist(String name) throws DeviceException, KeyException {
		try {
			SKey key = getKey(name);
			deleteKey(key);
		} catch (KeyException e) {
			// do nothing
		}
	}

	/**
	 * Returns the key size in bytes by prefix: DESede gives 24, and AES, SSF33, SCB2 and SMS4 give
	 * 16, e.g. "SMS4/CBC/PKCS5Padding" gives 16. Other names throw, and generateKey wraps that in
	 * KeyException.
	 */
	private int getKeyLength(String alg) throws NoSuchAlgorithmException {
		int i = 16;
		if (alg.startsWith("DESede")) {
			i = 24;
		} else if (alg.startsWith("AES")) {
			i = 16;
		} else if (alg.startsWith("SSF33")) {
			i = 16;
		} else if (alg.startsWith("SCB2")) {
			i = 16;
		} else if (alg.startsWith("SMS4")) {
			i = 16;
		} else {
			throw new NoSuchAlgorithmException("算法" + alg + "不支持");
		}
		return i;
	}

	@Override
	public SKey generateKey(String name, String alg) throws KeyException,
			DeviceException {
		checkDeviceOpened();
		deleteKeyIfExist(name);

		try {
			int keyLen = getKeyLength(alg);
			byte[] bkey = this.getRandom(keyLen);
			SKey skey = new SKey(name, bkey);
			keys.put(name, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateKey failed");
			throw new KeyException(e);
		}

	}

	@Override
	public SKey importKey(String name, String alg, byte[] key)
			throws KeyException, DeviceException {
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

	@Override
	public SKey getKey(String name) throws KeyException, DeviceException {
		checkDeviceOpened();
		try {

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

	@Override
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		checkDeviceOpened();
		if (key != null) {
			try {

				keys.remove(key.getName());
				LogUtil.debug(getKeyTag(), "delete key " + key.getName()
						+ " success");
			} catch (Exception e) {
				LogUtil.error(getKeyTag(), "delete key " + key.getName()
						+ " failed");
				throw new KeyException(e);
			}
		}
	}

	@Override
	public byte[] getRandom(int byteLen) throws DeviceException {
		try {
			checkDeviceOpened();
			byte[] data = zfnzSimKeyInterface.genRandom(hDev, byteLen);
			return data;
		} catch (Exception e) {

			LogUtil.error(getKeyTag(), "generateRandom failed");
			throw new DeviceException(e);
		}
	}

	@Override
	public byte[] readData(String name) throws DataException, DeviceException,
			LoginException {
		checkDeviceOpened();

		try {
			long[] fileSize = new long[1];
			long[] readRights = new long[1];
			long[] writeRights = new long[1];
			int errCode = (int) zfnzSimKeyInterface.GetFileInfo(hApp, name, fileSize,
											readRights, writeRights);
			if (errCode != 0) {
				LogUtil.error(getKeyTag(), "获取文件信息失败，错误码:" + errCode);
				// Throws for any nonzero error code, so the DataException below is not reached.
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}
			
			// The size is cast to int to allocate the buffer, so a file of 0 bytes gives an empty
			// array.
			byte[] output = new byte[(int) fileSize[0]];
			if (zfnzSimKeyInterface.ReadFile(hApp, name, fileSize[0], output) != 0) {
				throw new DataException();
			}
			
			return output;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "find data " + name + " failed");
			throw new DataException(e);
		}
	}

	@Override
	public void writeData(String name, byte[] data, boolean needLogin)
			throws DataException, DeviceException, LoginException,
			ConnectionException {
		checkDeviceOpened();
		login();
		deleteData(name);
		try {
			if (zfnzSimKeyInterface.WriteFile(hApp, name, data, needLogin) != 0) {
				throw new DataException();
			}
			LogUtil.debug(getKeyTag(), "createObject data success");
		} catch (Exception e) {

			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void deleteData(String name) throws DataException, DeviceException,
			LoginException, ConnectionException {
		checkDeviceOpened();
		login();
		try {
			long rtn = zfnzSimKeyInterface.DeleteFile(hApp, name);
			if (rtn != 0 && rtn != 0xA000031) {
				throw new DataException();
			}
			LogUtil.debug(getKeyTag(), "delete data success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "delete data failed");
			throw new DataException(e);
		}
	}

	@Override
	public String[] enumData() throws DataException, DeviceException {
		try {
			checkDeviceOpened();

			List<String> files = new ArrayList<String>();
			if (zfnzSimKeyInterface.EnumFile(hApp, files) != 0) {
				throw new DataException();
			}

			LogUtil.debug(getKeyTag(), "createObject data success");
			return files.toArray(new String[0]);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void format(String soPassword, String label)
			throws FormatDeviceException, DeviceException {
		try {
			long[] hApplication = new long[2];
			if (zfnzSimKeyInterface.Format(hDev, appName.getBytes(), hApplication,
										label,
										this.serialNumber.getBytes(),
										this.devAuthAlgId[0]) != 0) {
				throw new FormatDeviceException();
			} else {
				hApp = hApplication[0];
			}
		} catch (Exception e) {
			FormatDeviceException ex = new FormatDeviceException();
			throw ex;
		}
	}

	@Override
	public Container createContainer(String type) throws ContainerException,
			DeviceException, LoginException {
		checkDeviceOpened();
		login();
		long[] hContainer = new long[2];
		// Always works on the fixed name DEFAULT_CONTAINER; type only labels the returned object.
		// If creation fails, the old container is deleted. If even that fails, it is opened and
		// closed again (the application is not formatted), and the second create reports the failure.
		long rtn = zfnzSimKeyInterface.CreateContainer(hApp, DEFAULT_CONTAINER, hContainer);
		if (rtn != 0) {
			rtn = zfnzSimKeyInterface.DeleteContainer(hApp, DEFAULT_CONTAINER);

			if (rtn != 0) {
				rtn = zfnzSimKeyInterface.openContainer(hApp, DEFAULT_CONTAINER, hContainer);
				if (rtn != 0) {
					ContainerException ex = new ContainerException();
					ex.setDetailMessage("打开容器失败");
					throw ex;
				}
				zfnzSimKeyInterface.closeContainer(hContainer[0]);
			}

			rtn = zfnzSimKeyInterface.CreateContainer(hApp, DEFAULT_CONTAINER, hContainer);

			if (rtn != 0) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("创建容器失败");
				throw ex;
			}

		}
		// Added to the shared list so that finalizeContainers closes the handle later.
		ContainerZfnzsim c = new ContainerZfnzsim(this, type,DEFAULT_CONTAINER, hContainer[0]);
		containers.add(c);
		return c;
	}

	@Override
	public void deleteContainer(Container container)
			throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();
		login();

		long rtn = zfnzSimKeyInterface.DeleteContainer(hApp, DEFAULT_CONTAINER);
		if (rtn != 0) {
			ContainerException ex = new ContainerException();
			ex.setDetailMessage("删除容器失败");
			throw ex;
		}
	}
}
