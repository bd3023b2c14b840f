/*
 * Treats each key store file under the configured folders as a device. Listing scans every root
 * for files with a configured suffix. Creation writes a new BKS or PKCS12 store, either empty or
 * filled from PKCS12 bytes, into the folder chosen by a device position. Stores are made through
 * the Bouncy Castle provider, which is registered once when the class loads. Both creation paths
 * check the license first, and every file name built from a label goes through resolveDeviceFile.
 */
package com.tellafen.crypto.imp.file;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProviderFile extends ProviderBase {
	/**
	 * Password for every store written here, except a PKCS12 import, which keeps the caller's
	 * password.
	 */
	public static final String KEYSTORE_PASSWORD = "123456";
	public static final String SECRETKEY_PASSWORD = "123456";
	/**
	 * Appended to every storage root to form a search folder.
	 */
	public static final String ROOT_PATH = "/tellafen";
	private ProviderConfigFile config;
	/**
	 * Provider name passed to each KeyStore.getInstance call.
	 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	private Context context;
	
	static {
        // Security.addProvider does nothing and returns -1 if a provider with the same name is
        // already installed.
        Security.addProvider(new BouncyCastleProvider());
    }
	
	/**
	 * This config has no root, so listing needs setContext first to let getRootPath build the
	 * default folders.
	 */
	public ProviderFile(){
		config = new ProviderConfigFile();
	}
	
	public ProviderFile(ProviderConfigFile config){
		this.config = config;
	}
	
	@Override
	public ProviderConfig getConfig() {
		return config;
	}
	
	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
		// The roots under the files folder need the context, also where the config was made without one.
		config.setContext(context);
	}

	/**
	 * Compares the canonical parent of root plus name with the canonical root. With root
	 * "/d/tellafen", "a.p12" passes, while "../a.p12" (parent "/d") or "x/a.p12" throws. The
	 * returned File is the non-canonical path.
	 */
	private static File resolveDeviceFile(String rootPath, String fileName) throws DeviceException {
		File file = new File(rootPath + File.separator + fileName);
		try {
			File dir = new File(rootPath + File.separator).getCanonicalFile();
			if(!dir.equals(file.getCanonicalFile().getParentFile())){
				DeviceException de = new DeviceException();
				de.setDetailMessage("非法的设备名称");
				throw de;
			}
		} catch (IOException e) {
			throw new DeviceException(e);
		}
		return file;
	}

	private List<DeviceFile> listDevices(File rootFile, FileTypeConfig fileType){
		List<DeviceFile> devices = new ArrayList<DeviceFile>();
		// File.list returns null when the root is not a readable directory. Listed files get false
		// as the last DeviceFile argument, while created ones get true.
		String[] keyStoreFiles = rootFile.list(new KeyStoreFileFilter(fileType.getFileSuffix()));
		if(keyStoreFiles != null && keyStoreFiles.length != 0){
			for (int i = 0; i < keyStoreFiles.length; i++) {
				LogUtil.debug(getConfig().getName(),
                        "find file keystore: " + rootFile.getPath() + File.separator + keyStoreFiles[i]);
				devices.add(new DeviceFile(this, rootFile.getPath() + File.separator + keyStoreFiles[i], fileType, false));
			}
		}
		return devices;
	}
	
	
	@Override
	public List<? extends Device> listDevices() {
		List<DeviceFile> devices = new ArrayList<DeviceFile>();
		
		// The first call may build the default roots. A missing root ends the scan and returns
		// only the devices found in earlier roots.
		List<String> rootPaths = this.config.getRootPath();
		for(int i=0;i<rootPaths.size(); i++){
			File rootFile = new File(rootPaths.get(i));
			if (!rootFile.exists()) {
	            // 根目录不存在，直接返回
				LogUtil.error(getConfig().getName(), "root path " + rootFile.getPath() + " not exist");
	            return devices;
	        } 
			FileTypeConfig[] fileTypes = config.getFileType();
			for(FileTypeConfig c : fileTypes)
				devices.addAll(listDevices(rootFile, c));
		}
		LogUtil.debug(getConfig().getName(), "find device count " + devices.size());
		return devices;
	}

	public DeviceFile createFileDevice(String label, FileType type, ProviderManager.FileDevicePosition position) throws DeviceException {
		// A result of 0 stops creation, and its message becomes the exception detail.
		LICENSE.CheckLicenseResult result = LICENSE.getInstance().checkLicense();
		if(result.getResult() == 0){
			DeviceException de = new DeviceException();
			de.setDetailMessage(result.getMessage());
			throw de;
		}
		FileTypeConfig fileType = null;
		// New files always take ".keystore" or ".p12", never ".pfx".
		if(type.equals(FileType.BKS)){
			fileType = new FileTypeConfig(".keystore", type);
		}else if(type.equals(FileType.PKCS12)){
			fileType = new FileTypeConfig(".p12", type);
		}else{
			DeviceException de = new DeviceException();
			de.setDetailMessage("不支持的文件类型");
			throw de;
		}
		try {
			// The position's folder is not created here. If it is missing, FileOutputStream fails
			// and the IOException is wrapped.
			File file = resolveDeviceFile(this.config.getRootPath(position), label + fileType.getFileSuffix());
			if(file.exists()){
				DeviceException e = new DeviceException();
				e.setDetailMessage("设备已存在！");
				throw e;
			}
			
			KeyStore store = KeyStore.getInstance(type.name(), BC);
			// Loading from null gives an empty store, which is then written with the shared
			// password.
			store.load(null, KEYSTORE_PASSWORD.toCharArray());
			FileOutputStream out = new FileOutputStream(file);
			store.store(out, KEYSTORE_PASSWORD.toCharArray());
			out.close();
	
			return new DeviceFile(this, file.getPath(), fileType, true);
		} catch (IOException e) {
			e.printStackTrace();
			throw new DeviceException(e);
		} catch (DeviceException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DeviceException(e);
		}
	}
	
	public void deleteFileDevice(Device device) throws DeviceException{
		String deviceFileName = device.getDeviceInfo().getLabel();
		String deviceSubType = device.getDeviceInfo().getSubType();
		// The second slot stays null for BKS, which ends the inner loop after one suffix. The sub
		// type must match "BKS" or "PKCS12" exactly.
		String[] fileType = new String[2];
		if(deviceSubType.equals("BKS")){
			fileType[0] = ".keystore";
		}else if(deviceSubType.equals("PKCS12")){
			fileType[0] = ".p12";
			fileType[1] = ".pfx";
		}else{
			DeviceException de = new DeviceException();
			de.setDetailMessage("不支持的文件类型");
			throw de;
		}
		
		List<String> paths = config.getRootPath();
		for(int i=0; i<paths.size(); i++){
			// Deletes the label with each suffix from every root; files that are missing are
			// ignored. If resolveDeviceFile throws partway, the deletions already done remain.
			for(int j=0; j<fileType.length && fileType[j] != null; j++){
				File deviceFile = resolveDeviceFile(paths.get(i), deviceFileName + fileType[j]);
				deviceFile.delete();
			}
			
		}
		
		
	}

	public DeviceFile createFileDeviceWithPKCS12(String label, FileType type, byte[] pkcs12, String pkcs12Password, ProviderManager.FileDevicePosition position) throws DeviceException {
		LICENSE.CheckLicenseResult result = LICENSE.getInstance().checkLicense();
		if(result.getResult() == 0){
			DeviceException de = new DeviceException();
			de.setDetailMessage(result.getMessage());
			throw de;
		}
		FileTypeConfig fileType = null;
		if(type.equals(FileType.BKS)){
			fileType = new FileTypeConfig(".keystore", type);
		}else if(type.equals(FileType.PKCS12)){
			fileType = new FileTypeConfig(".p12", type);
		}else{
			DeviceException de = new DeviceException();
			de.setDetailMessage("不支持的文件类型");
			throw de;
		}
		
		try {
			File file;
			// Only key entries are copied; entries holding just a certificate are skipped. Each
			// key keeps the PKCS12 password as its entry password, while the store itself uses the
			// shared password.
			if(!type.equals(FileType.PKCS12)){
				KeyStore inputKeystore = KeyStore.getInstance(FileType.PKCS12.name(), BC);
				InputStream in = new ByteArrayInputStream(pkcs12);
				inputKeystore.load(in,pkcs12Password.toCharArray());
				
				KeyStore outputKeyStore = KeyStore.getInstance(type.name(), BC);
				outputKeyStore.load(null, KEYSTORE_PASSWORD.toCharArray());
				
				Enumeration<String> enums = inputKeystore.aliases();
				while(enums.hasMoreElements()){
					String keyAlias = enums.nextElement();
					if(inputKeystore.isKeyEntry(keyAlias)){	
						Key key = inputKeystore.getKey(keyAlias, pkcs12Password.toCharArray());
						Certificate[] certChain = inputKeystore.getCertificateChain(keyAlias);
						outputKeyStore.setKeyEntry(keyAlias, key, pkcs12Password.toCharArray(), certChain);
					}
				}
				
				// Resolved after conversion, so bad bytes or a wrong password fail before any file
				// is opened. Unlike createFileDevice, an existing file with this name is
				// overwritten.
				file = resolveDeviceFile(this.config.getRootPath(position), label + fileType.getFileSuffix());
				OutputStream out = new FileOutputStream(file);
				outputKeyStore.store(out, KEYSTORE_PASSWORD.toCharArray());
				in.close();
				out.close();
			}else{
				// The store is re-encoded with the caller's password rather than the bytes being
				// written as they are.
				KeyStore store = KeyStore.getInstance(type.name(), BC);
				InputStream in = new ByteArrayInputStream(pkcs12);
				store.load(in,pkcs12Password.toCharArray());
				file = resolveDeviceFile(this.config.getRootPath(position), label + fileType.getFileSuffix());
				FileOutputStream out = new FileOutputStream(file);
				store.store(out, pkcs12Password.toCharArray());
				in.close();
				out.close();
			}
			return new DeviceFile(this, file.getPath(), fileType, true);
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}
}
