/*
 * Adapts a zfsim key device to the DeviceBase contract by wrapping calls on zfSimKeyInterface.
 * open() connects by address, reads device info and opens the named application; later calls pass
 * the device or application handle it obtains, and isOpened just tests the device handle. The
 * login flag and last pin are cached so login() can repeat a login, and close() logs out, closes
 * tracked containers, then releases both handles. Symmetric keys live only in an in-memory map
 * filled with device-generated random bytes, while data files and containers are kept on the
 * device.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JCERSAPublicKey;

public class DeviceZfsim extends DeviceBase{

	final static int MaxObjectCount = 128;

	private String pin;
	private long hDev = 0;
	/**
	 * Application handle from openApplication or format; zero means none is open. Login, file,
	 * container and pin calls all pass it.
	 */
	public long hApp = 0;
	private String serialNumber = "";
	private String version = "";
	/**
	 * Filled by getDeviceInfo during open; only its first element is read later, by format.
	 */
	private long[] devAuthAlgId = new long[2];

	private boolean isLogined = false;
	/**
	 * Fixed container name used by createContainer and deleteContainer, whatever type or container
	 * the caller passes.
	 */
	private final String DEFAULT_CONTAINER = "KOAL_ECC";
	/**
	 * Symmetric keys by name, held only in memory, so they are lost with this object; a second key
	 * under the same name replaces the first.
	 */
	private Map<String, SKey> keys = new HashMap<String, SKey>();
	/**
	 * ContainerZfsim objects built by listContainer and createContainer; finalizeContainers closes
	 * and empties it.
	 */
	List<ContainerZfsim> containers = new ArrayList<ContainerZfsim>();
    private String devAddress;
    private String appName;

	private String getKeyTag(){
		return getName();
	}
	public DeviceZfsim(Provider c,String name,String appName) {
		super(c);
		devAddress = name;
		this.appName = appName;
	}
	
	public long getDeviceHandle(){		
		return hDev;
	}
	
	@Override
	public DeviceInfo getDeviceInfo() throws DeviceException {
		try {
			checkDeviceOpened();
			DeviceInfo info = new DeviceInfo();
			info.setDeviceName(this.getProvider().getConfig().getDeviceName());
			info.setType("zfsim-key");
			info.setSubType(this.getProvider().getConfig().getName());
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

	@Override
	public void open() throws DeviceOpenException, ConnectionException {
		// Calling open on an already open device does nothing.
		if (!isOpened())
		{
			try {
				long[] hDevice = new long[2];
				long rtn = zfSimKeyInterface.connectDevice(devAddress, hDevice);
				if(rtn != 0) {
					throw new DeviceOpenException();
				}
				// The device handle is stored before the application opens, so a failed
				// openApplication must disconnect and zero it to leave isOpened false.
				hDev = hDevice[0];
				DeviceInfo info = new DeviceInfo();
				zfSimKeyInterface.getDeviceInfo(hDev, info, devAuthAlgId);
				serialNumber = info.getSerialNumber();
				version = info.getHardwareVersion();
				long[] hApplication = new long[2];
				if(zfSimKeyInterface.openApplication(hDev, appName, hApplication) != 0) {
					zfSimKeyInterface.disConnect(hDev);
					hDev = 0;
					throw new DeviceOpenException();
				}
				hApp = hApplication[0];
			} catch (Exception e) {
				LogUtil.error(devAddress,"connect failed");
				throw new DeviceOpenException(e);
			}
		}
	}

	@Override
	public boolean isOpened() {
		return hDev != 0;
	}

	@Override
	public void close() {
		// Logout runs before the handles are released because it uses the application handle.
		logout();
		if (isOpened())
		{
			try {
				finalizeContainers();
				zfSimKeyInterface.closApplication(hApp);
				hApp = 0;
				zfSimKeyInterface.disConnect(hDev);
				hDev = 0;
			} catch (Exception e) {
				// Errors are logged, not thrown; if a step fails, the handles after it keep their
				// values and isOpened can stay true.
				LogUtil.error(getKeyTag(),"断开连接失败，错误码");
			} 
		}
	}

	@Override
	public void login() throws LoginException, ConnectionException {
		// Falls back to the provider's default login when no pin is cached yet, for example after
		// logout, which clears it.
		if(pin == null)
			login(this.getDefaultLogin());
		else
			login(pin);
	}

	@Override
	public void login(String password) throws LoginException, ConnectionException {
		try {
			// When already logged in, the password is not sent again.
			if(!isLogined()) {
				if(!isOpened()) {
					try {
						open();
					}catch(ConnectionException e) {
						throw e;
					} catch (Exception e) {
						throw new DeviceOpenException(e);
					}
				}
				
				// The flag and cached pin are set only after this call returns; a DeviceException
				// from it becomes a LoginException.
				zfSimKeyInterface.login(hApp, password);
				isLogined = true;
				this.pin = password;				
			}
		}catch(ConnectionException e) {
			throw e;			
		}catch (DeviceException de) {
			throw new LoginException(de);
		}
	}

	@Override
	public void setPassword(String oldPin, String newPin) throws SetPasswordException, DeviceException, ConnectionException {
		this.checkDeviceOpened();
		DeviceInfo info = getDeviceInfo();
		// Checked against the limits getDeviceInfo reports (4 to 32), so a 3-character pin fails
		// with IllegalArgumentException before any device call.
		if (newPin.length() < info.getMinPinLen() || newPin.length() > info.getMaxPinLen())
			throw new IllegalArgumentException("密码长度不合法");
		try {
			login(oldPin);
			// The cached pin is replaced only after ChangePin returns, so a later login() uses the
			// new one.
			zfSimKeyInterface.ChangePin(hApp,oldPin,newPin);
			this.pin = newPin;
		} catch (DeviceException de) {
			throw new SetPasswordException(de);
		} catch (LoginException de){
			throw new SetPasswordException(de);
		}
	}
	
	@Override
	public void initPassword(String sopin, String pin) throws SetPasswordException, DeviceException {
		try {
			// Any exception, including the SetPasswordException thrown here for a nonzero result,
			// becomes a new SetPasswordException without a cause.
			if (zfSimKeyInterface.initPassword(hApp, serialNumber.getBytes(), pin) != 0) {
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
		if(isLogined()) {
			try {
				zfSimKeyInterface.logout(hApp);
				LogUtil.debug(getKeyTag(),"logout success");
			} catch (Exception e) {
				LogUtil.error(getKeyTag(),"logout session failed");
			}
			// Cleared even if the device logout failed, so the next login call goes to the device
			// again.
			isLogined = false;
			pin = null;
		}
	}

	/**
	 * Maps the first element 1 to "RSA" and 2 to "SM2"; any other value gives an empty string.
	 */
	private String getContainerType(int[] type) {
		if(type[0] == 1)
			return "RSA";
		else if(type[0] == 2)
			return "SM2";
		return "";
	}
	
	/**
	 * Returns null when the device returns no certificate data, otherwise wraps the bytes in
	 * CertImp; any failure becomes a DeviceException.
	 */
	private Cert getCert(long hContainer, int signFlag, int certLen) throws DeviceException {
		try{
			this.checkDeviceOpened();
			byte[] certData =  zfSimKeyInterface.getCert(hContainer, signFlag, certLen);
			Cert c = null;
			if(certData == null)
				c = null;
			else
				c = new CertImp(certData);
			return c;
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}
	
	/**
	 * Closes every tracked container and empties the list, so container objects from earlier
	 * listings should not be used afterwards.
	 */
	void finalizeContainers(){
		for(ContainerZfsim c : containers){
			c.close();
		}		
		containers.clear();
	}


	@Override 
	public List<? extends Container> listContainer() throws DeviceException, ConnectionException {
		try {
			this.checkDeviceOpened();
			// The list is rebuilt on each call, and the returned list is this field itself, so a
			// later listContainer or close empties what callers hold.
			finalizeContainers();
			String[] container = zfSimKeyInterface.listContainers(hApp);
			for(String c : container) {
				String[] containerType = new String[1];
				long[] hContainer = new long[1];
				zfSimKeyInterface.openContainer(hApp, c, hContainer);
				long rtn = zfSimKeyInterface.getContainerInfo(hContainer[0], containerType);
				// A container whose info cannot be read is skipped and not added.
				if(rtn != 0) continue;
				ContainerZfsim containerZfsim = new ContainerZfsim(this, containerType[0], c, hContainer[0]);
				{//sign flag
					int[] signCertLen = new int[1];	
					// Flag 1 requests the signing certificate and flag 0 the encryption
					// certificate; each is used only if its own isSignCert or isEncryptCert check
					// passes.
					Cert signCert = getCert(hContainer[0], 1, signCertLen[0]);
					if(signCert != null && signCert.isSignCert()){
						java.security.cert.X509Certificate cert = signCert.getX509Certificate();						
						containerZfsim.setSignX509Cert( cert);						
						PublicKey pk = cert.getPublicKey();
						if(pk instanceof JCERSAPublicKey) {
							containerZfsim.setRSASignPubKey(pk);
							JCERSAPublicKey r = (JCERSAPublicKey)pk;
							// Key length is the RSA modulus size in bits, e.g. 2048 for a 2048-bit
							// key.
							int len = r.getModulus().bitLength();
							containerZfsim.setKeyLen(true,len);
						}else if(pk instanceof JCEECPublicKey) {
							JCEECPublicKey r = (JCEECPublicKey)pk;
							// For EC keys the length is the field size of the point's x
							// coordinate, e.g. 256 for a 256-bit curve.
							int len = r.getQ().getX().getFieldSize();
							containerZfsim.setKeyLen(true,len);
							long[] lenBlob = new long[2];
							// The first export passes a null buffer to learn the blob length in
							// lenBlob[0]; the second fills a buffer of exactly that size.
							if(zfSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], true, null, lenBlob) != 0) {
								throw new ContainerException();
							}
							byte[] publicKeyBlob = new byte[(int) lenBlob[0]];
							if(zfSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], true, publicKeyBlob, lenBlob) != 0) {
								throw new ContainerException();
							}
							containerZfsim.setSM2SignPubKey(publicKeyBlob);
						}
					}
				}
				{//crypt flag
					int[] cryptCertLen = new int[1];
					Cert cryptCert =  getCert(hContainer[0],0, cryptCertLen[0]);					
					// Same steps as the signing block, with flag false marking the encryption key.
					if(cryptCert != null && cryptCert.isEncryptCert()){
						java.security.cert.X509Certificate cert = cryptCert.getX509Certificate();						
						containerZfsim.setCryptX509Cert(cert);
						PublicKey pk = cert.getPublicKey();
						if(pk instanceof JCERSAPublicKey) {
							containerZfsim.setRSACryptPubKey(pk);
							JCERSAPublicKey r = (JCERSAPublicKey)pk;
							int len = r.getModulus().bitLength();
							containerZfsim.setKeyLen(false,len);
						}else if(pk instanceof JCEECPublicKey) {
							JCEECPublicKey r = (JCEECPublicKey)pk;
							int len = r.getQ().getX().getFieldSize();
							containerZfsim.setKeyLen(false,len);
							long[] lenBlob = new long[2];
							if(zfSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], false, null, lenBlob) != 0) {
								throw new ContainerException();
							}
							byte[] publicKeyBlob = new byte[(int) lenBlob[0]];
							if(zfSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], false, publicKeyBlob, lenBlob) != 0) {
								throw new ContainerException();
							}
							containerZfsim.setSM2CryptPubKey(publicKeyBlob);
						}						
					}
				}
				containers.add(containerZfsim);
			}
			return containers;
		} catch (CryptoException e) {
			throw new DeviceException(e);
		}
	}

	@Override
	public String[] supportSymCryptAlgs() {
		return new String[] { 
			"DESede/ECB/NoPadding", 
			"SSF33/ECB/NoPadding",
			"SSF33/CBC/NoPadding",
			"SSF33/CBC/PKCS5Padding",
			"SCB2/ECB/NoPadding",
			"SMS4/ECB/NoPadding",
			"SMS4/CBC/NoPadding",
			"SMS4/CBC/PKCS5Padding"
			};
	}
	
	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key,
			byte[] iv) throws SymCryptException, DeviceException {
		this.checkDeviceOpened();
		try {			
			// Only the raw key bytes are passed on, not the SKey, so the crypter does not see
			// later changes to the key map.
			return new SymCrypterZfsim(this, alg, encrypt, key.getKey(), iv);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "encryptInit or decryptInit failed");
			throw new SymCryptException(e);
		}
	}
	

	/**
	 * Removes the named key from the map if present; the KeyException getKey throws for an absent
	 * name is swallowed.
	 */
	void deleteKeyIfExist(String name) throws DeviceException, KeyException {
		try {
			SKey key = getKey(name);
			deleteKey(key);
		}catch(KeyException e) {

		}
	}

    
	/**
	 * Key size in bytes comes from the algorithm prefix: "DESede/ECB/NoPadding" gives 24,
	 * "SMS4/CBC/PKCS5Padding" gives 16, and any other prefix throws NoSuchAlgorithmException.
	 */
	private int getKeyLength(String alg) throws NoSuchAlgorithmException {
		int i = 16; 
		if(alg.startsWith("DESede"))
			i = 24;
		else if(alg.startsWith("AES") || alg.startsWith("SSF33") || alg.startsWith("SCB2") || alg.startsWith("SMS4"))
			i = 16;
		else {
			throw new NoSuchAlgorithmException("算法"+ alg + "不支持");
		}
		return i;
	}

	@Override
	public SKey generateKey(String name, String alg) throws KeyException, DeviceException {

		checkDeviceOpened();

		deleteKeyIfExist(name);
		try {
			// An unsupported algorithm fails only after any key of that name has already been
			// removed.
			int keyLen = getKeyLength(alg);
			byte[] bkey = getRandom(keyLen);
			SKey skey =  new SKey(name, bkey);
			keys.put(name, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateKey failed");
			throw new KeyException(e);
		}  
	}
	
	
	@Override
	public SKey importKey(String name, String alg,byte[] key) throws KeyException, DeviceException {
		checkDeviceOpened();
		deleteKeyIfExist(name);
		try {
			// The bytes are stored as given; the algorithm argument is not checked against their
			// length.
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
			if(keys.containsKey(name) == false) {
				LogUtil.debug(getKeyTag(), "can not find skey " + name);
				// This exception is caught just below and wrapped in another KeyException.
				throw new KeyException();
			}
			return keys.get(name);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "find key " +  name + " failed");
			throw new KeyException(e);
		}  
	}

	@Override
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		checkDeviceOpened();
		if(key == null) return;
		try {			
			keys.remove(key.getName());
			LogUtil.debug(getKeyTag(), "delete key " + key.getName() + " success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "delete key " + key.getName() + " failed");
			throw new KeyException(e);
		}  
	}

	@Override
	public byte[] getRandom(int byteLen) throws DeviceException {
		try{
			checkDeviceOpened();
			// Random bytes come from the device handle, not the application, so no login is
			// needed.
			byte[] data = zfSimKeyInterface.genRandom(hDev, byteLen);
			return data;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateRandom failed");
			throw new DeviceException(e);
		}
	}

	@Override
	public byte[] readData(String name) throws DataException, DeviceException, LoginException {
		checkDeviceOpened();
		try {
			long[] fileSize = new long[1];
			long[] readRights = new long[1];
			long[] writeRights = new long[1];
			// The file size read here sets the read buffer size, so a zero-length file yields an
			// empty array.
			int errCode = (int) zfSimKeyInterface.GetFileInfo(hApp, name, fileSize, readRights, writeRights);
			if(errCode != 0) {
				LogUtil.error(getKeyTag(), "获取文件信息失败，错误码:" + errCode);
				// Any nonzero code makes checkMessage throw DeviceException, which the outer catch
				// wraps in DataException.
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			} 
			byte[] output = new byte[(int) fileSize[0]];
			if(zfSimKeyInterface.ReadFile(hApp, name, fileSize[0], output) != 0) {
				throw new DataException();
			} 
			return output;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "find data " + name + " failed");
			throw new DataException(e);
		}  
	}

	@Override
	public void writeData(String name, byte[] data, boolean needLogin) throws DataException, DeviceException, LoginException, ConnectionException {
		this.checkDeviceOpened();
		// Login comes first because deleteData and WriteFile act on the application as the
		// logged-in user.
		this.login();
		// Deleting first lets the write replace an existing file of the same name.
		deleteData(name);
		try {
			if(zfSimKeyInterface.WriteFile(hApp, name, data,needLogin) != 0) {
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
		this.checkDeviceOpened();
		this.login();
		try {
			long rtn = zfSimKeyInterface.DeleteFile(hApp, name);
			// a file that does not exist counts as deleted
			if(rtn != 0 && rtn != 0x0A000031L) {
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

			if(zfSimKeyInterface.EnumFile(hApp, files) != 0) {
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
	public void format(String soPassword, String label) throws FormatDeviceException, DeviceException {		
		try {			
			checkDeviceOpened();
			long[] hApplication = new long[2];
			// Reuses the serial number and the first authentication algorithm id read during open,
			// and replaces the application handle with the new one.
			if(zfSimKeyInterface.Format(hDev,appName.getBytes(), hApplication, label, serialNumber.getBytes(), devAuthAlgId[0]) != 0) {
				throw new FormatDeviceException();
			}
			hApp = hApplication[0];
		} catch (Exception e) {
			// The original failure is dropped; only a bare FormatDeviceException reaches the
			// caller.
			FormatDeviceException ex = new FormatDeviceException();
			throw ex;
		}
	}

	@Override
	public Container createContainer(String type) throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();
		login();
		ContainerZfsim c;
		long[] hContainer = new long[2];
		// The type argument does not reach the device; it is only handed to the ContainerZfsim
		// object.
		long rtn = zfSimKeyInterface.CreateContainer(hApp, DEFAULT_CONTAINER, hContainer);
		// Besides success, only the return code handled just below is accepted; any other code
		// fails.
		if(rtn != 0 && rtn != 0x0A00002FL) {
			ContainerException ex = new ContainerException();
			ex.setDetailMessage("创建容器失败");
			throw ex;
		}
			
		// an existing container is deleted and created again
		if(rtn == 0x0A00002FL) {
			if(zfSimKeyInterface.DeleteContainer(hApp, DEFAULT_CONTAINER) != 0) {
				ContainerException ex = new ContainerException();
       			ex.setDetailMessage("删除容器失败");
       			throw ex;
			}
			if(zfSimKeyInterface.CreateContainer(hApp, DEFAULT_CONTAINER, hContainer) != 0) {
				ContainerException ex = new ContainerException();
       			ex.setDetailMessage("创建容器失败");
       			throw ex;
			}
		}	
		c = new ContainerZfsim(this, type, DEFAULT_CONTAINER, hContainer[0]);
		containers.add(c);
		return c;
	}

	@Override
	public void deleteContainer( Container container) throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();
		login();
		// The argument is not consulted: the container with the default name is deleted, and the
		// tracked containers list is left unchanged.
		if(zfSimKeyInterface.DeleteContainer(hApp, DEFAULT_CONTAINER) != 0) {
			 ContainerException ex = new ContainerException();
   			 ex.setDetailMessage("删除容器失败");
   			 throw ex;
		}
	}
}
