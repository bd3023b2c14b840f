/*
 * Declares the manager that holds crypto providers and exposes their devices, containers and
 * certificates, with index-and-count access, selection dialogs, file-device creation and default
 * login and progress handlers. The nested Factory returns one shared implementation obtained from
 * ObjectFactory and sets the Android context on it for each caller. FileDevicePosition gives the
 * two places the file-device methods accept.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;

import java.io.IOException;
import java.util.List;

public interface ProviderManager
{
	void 			setLicense(String license) throws CryptoConfigException;
	
	void 			initialize();
	boolean			isInited();
	
	Version 		getVersion();
	
	void 			addProviders(List<Provider> providers);
	void 			addProvider(Provider provider);
	void 			clearProviders();
	void			setProviders(List<Provider> providers);
	void			addProvidersFromAssistor(Context context) throws CryptoConfigException;
	void			addProvidersFromAssistor(Context context, CryptoConfigListener listener, VersionChecker checker)
			throws CryptoConfigException, VersionCheckException, PendingException;
	void			addProvidersFromConfig(CryptoConfig conf);
	void			addProvidersFromLocal(Context context, String pin) 
			throws CryptoException, CryptoConfigException, IOException;
	
	void			setEnableProgress(boolean enabled);
	boolean			isEnableProgress();
	
	void			setDefaultProgress(Progress progress);
	Progress		getDefaultProgress();
	void			setDefaultLogin(Login login);
	Login			getDefaultLogin();
	
	void 			closeAllDevice();
	List<Device> 	listDevice();
	List<Device>	getDevices();
	
	List<Container>	listContainer() throws DeviceException;
	List<Container> getContainers();
	
	List<Cert>		listCert() throws DeviceException, ConnectionException;
	List<Cert>		getCerts();
	
	List<Provider>	getProviders();
	int 			getDeviceCount();
	Device 			getDevice(int index) throws NoDeviceExistException;	
	
	Cert			getSelectCert();
	Device			getSelectDevice();
	
	Cert 			getCert(int index) throws DeviceException, NoCertExistException;
	int				getCertCount() throws DeviceException;
	Cert 			getSignCert(int index) throws DeviceException, NoCertExistException;
	int				getSignCertCount() throws DeviceException;
	Cert 			getEncryptCert(int index) throws DeviceException, NoCertExistException;
	int				getEncryptCertCount() throws DeviceException;
	
	Device			selectDevice(boolean needLogin) throws CancelException, NoDeviceExistException;
	Device			selectDevice(boolean needLogin, DeviceSelect ds) throws CancelException, NoDeviceExistException;
	Cert			selectCert(boolean needLogin, CertSelect cs) throws CancelException, DeviceException, NoCertExistException;
	Cert			selectCert(boolean needLogin) throws CancelException, DeviceException, NoCertExistException;
	
	Cert			selectSignCert(boolean needLogin) throws CancelException, DeviceException, NoCertExistException;
	Cert			selectEncryptCert(boolean needLogin) throws CancelException, DeviceException, NoCertExistException;
	Cert 			selectSignCert(boolean needLogin, CertSelect cs) throws NoCertExistException, DeviceException, CancelException;
	Cert			selectEncryptCert(boolean needLogin, CertSelect cs) throws NoCertExistException, DeviceException, CancelException;
	
	void			bindDevice(List<String> deviceTypes, List<String> deviceNames);
	
	/**
	 * Takes a FileDevicePosition from the enum below.
	 */
	Device			createFileDevice(String devicePath, FileType type, FileDevicePosition pos) throws DeviceException;
	Device			createFileDeviceWithPKCS12(String devicePath, FileType type, byte[] p12data, String password, FileDevicePosition pos) throws DeviceException;
	void			deleteFileDevice(Device device) throws DeviceException;
	Device			createSecureCoreDevice(String libName, String devicePath) throws DeviceException;
	
	void 			setDeviceListener(DeviceListener listener);
	DeviceListener 	getDeviceListener();
	
	void			reset();
	
	/**
	 * Interface methods are public, so this overrides Object.finalize with public access and no
	 * checked exception, and the garbage collector may call it on implementing objects.
	 */
	void 			finalize();
	
	void			setContext(Context context);
	
	/**
	 * Member classes of an interface are implicitly public and static, so callers reach this as
	 * ProviderManager.Factory.getInstance.
	 */
	static class Factory{
		/**
		 * Shared by every caller in the process once created.
		 */
		private static ProviderManager manager = null;
		/**
		 * Later calls reuse the same instance and replace its context with the one passed, so it
		 * keeps the context from the most recent call.
		 */
		public static ProviderManager getInstance(Context context) throws CryptoException{
			if (manager == null){
				try{
					manager = ObjectFactory.getInstance(context).createProviderManager();
					// If setContext throws here, manager is already assigned, so the next call
					// returns that instance instead of creating a new one.
					manager.setContext(context);
					return manager;
				}catch(Exception e){
					// Any failure, including ObjectCreateException and InitAssistorException, is
					// rethrown as CryptoException carrying only the message text.
					throw new CryptoException("创建ProviderManager失败: " + e.getMessage());
				}
			}else{
				manager.setContext(context);
				return manager;
			}
		}
	}
	
	/**
	 * Passed to createFileDevice and createFileDeviceWithPKCS12.
	 */
	public enum FileDevicePosition{
		SDCard,
		Memory,
	}
}
