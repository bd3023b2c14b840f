/*
 * One cryptographic device exposed by a Provider. It is opened, logged in with a PIN or a Login,
 * and then gives access to containers, symmetric keys, random bytes and named data objects.
 * CertDeliverActivity follows this order on a new file device: open, login with a PIN, enrollment,
 * then getSignCert to read the result. DeviceInfo is a plain holder for the descriptive properties
 * returned by getDeviceInfo.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;

import java.util.List;

/**
 * 设备接口
 */
public interface Device {

	String getName();

	Provider getProvider();

	DeviceInfo getDeviceInfo() throws DeviceException;

	int getKeystoreVersion();

	/**
	 * Opening comes first; isOpened reports whether it has happened and close ends it.
	 */
	void open() throws DeviceOpenException, ConnectionException;

	boolean isOpened();

	void close();

	boolean isLogined();

	void login() throws LoginException, ConnectionException;

	/**
	 * Three login forms exist: a PIN string, a Login object, or none; getDefaultLogin supplies a
	 * Login for the second form.
	 */
	void login(String pin) throws LoginException, ConnectionException;

	void login(Login login) throws LoginException, ConnectionException;

	Login getDefaultLogin();

	void logout();

	/**
	 * setPassword changes the user PIN given the current one, while initPassword sets a user PIN
	 * by means of the SO PIN.
	 */
	void setPassword(String oldPin, String newPin) throws SetPasswordException, DeviceException, ConnectionException;

	void initPassword(String soPin, String userPin) throws SetPasswordException, DeviceException;

	/**
	 * Lists the containers on the device; a failed connection surfaces as ConnectionException.
	 */
	List<? extends Container> listContainer() throws DeviceException, ConnectionException;

	/**
	 * index counts signing certificates on this device; CertDeliverActivity reads index 0 right
	 * after a regain, and a missing certificate throws NoCertExistException.
	 */
	Cert getSignCert(int index) throws DeviceException, NoCertExistException;

	/**
	 * type names a container kind such as RSA or SM2, the values Container.getType reports.
	 */
	Container createContainer(String type) throws ContainerException, DeviceException, LoginException;

	void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException;

	/**
	 * Formatting takes the SO PIN and a new label for the device.
	 */
	void format(String soPin, String label) throws FormatDeviceException, DeviceException;

	String[] supportSymCryptAlgs();

	SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key) throws SymCryptException, DeviceException;

	/**
	 * This overload also passes an initialization vector to the cipher.
	 */
	SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv) throws SymCryptException, DeviceException;

	/**
	 * Keys are stored under a name, which getKey and deleteKey use later.
	 */
	SKey generateKey(String name, String alg) throws KeyException, DeviceException;

	SKey importKey(String name, String alg, byte[] key) throws KeyException, DeviceException;

	SKey getKey(String name) throws KeyException, DeviceException;

	void deleteKey(SKey key) throws KeyException, DeviceException;

	/**
	 * len is the number of random bytes requested from the device.
	 */
	byte[] getRandom(int len) throws DeviceException;

	byte[] readData(String name) throws DataException, DeviceException, LoginException;

	void writeData(String name, byte[] data, boolean needLogin) throws DataException, DeviceException, LoginException, ConnectionException;

	void deleteData(String name) throws DataException, DeviceException, LoginException, ConnectionException;

	/**
	 * Lists the names that readData and deleteData accept.
	 */
	String[] enumData() throws DataException, DeviceException;

	/**
	 * 设备信息
	 */
	public static class DeviceInfo {
		/**
		 * Every field has a plain getter and setter with no checks, so fields never set stay null
		 * or zero.
		 */
		private String deviceName;
		private String type;
		private String subType;
		private String label;
		private String manufacturerID;
		private String serialNumber;
		private String hardwareVersion;
		private String firmwareVersion;
		/**
		 * minPinLen and maxPinLen bound the PIN length the device accepts.
		 */
		private int minPinLen;
		private int maxPinLen;

		public String getDeviceName() { return deviceName; }
		public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public String getSubType() { return subType; }
		public void setSubType(String subType) { this.subType = subType; }
		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
		public String getManufacturerID() { return manufacturerID; }
		public void setManufacturerID(String manufacturerID) { this.manufacturerID = manufacturerID; }
		public String getSerialNumber() { return serialNumber; }
		public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
		public String getHardwareVersion() { return hardwareVersion; }
		public void setHardwareVersion(String hardwareVersion) { this.hardwareVersion = hardwareVersion; }
		public String getFirmwareVersion() { return firmwareVersion; }
		public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
		public int getMinPinLen() { return minPinLen; }
		public void setMinPinLen(int minPinLen) { this.minPinLen = minPinLen; }
		public int getMaxPinLen() { return maxPinLen; }
		public void setMaxPinLen(int maxPinLen) { this.maxPinLen = maxPinLen; }
	}
}
