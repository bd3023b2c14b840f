/*
 * Holds the settings of the file-backed key store provider: which folders to search for key store
 * files, and which file suffixes map to which store type. Folders come from a constructor or from
 * an XML element through create. When none are given, the first call to getRootPath fills them
 * from the device's storage roots, and that step needs a Context. The suffix list works the same
 * way and falls back to the full default set on first read. ProviderFile reads both lists to find,
 * create and delete store files.
 */
package com.tellafen.crypto.imp.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ProviderConfigFile extends ProviderConfig{
	/**
	 * Search folders in the order they were added. getRootPath returns this list object itself,
	 * not a copy.
	 */
	private List<String> rootPath = new ArrayList<String>();
	/**
	 * Stays null until it is set; getFileType then replaces null with the default suffixes.
	 */
	private FileTypeConfig[] fileType;
	/**
	 * Used only to reach the app files folder and the storage service. It may be null until
	 * setContext is called.
	 */
	private Context context;
	
	
	
	public ProviderConfigFile() {
		super("file", "河北CA数字证书设备-FILE", Version.UNKNOWN);
	}
	
	public ProviderConfigFile(String name, String deviceName, Version version, String rootPath) {
		this(name, deviceName, version, rootPath, null, null);
	}

	public ProviderConfigFile(String name, String deviceName,
			Version version, String rootPath, FileTypeConfig[] fileType, Context context) {
		super(name, deviceName, version);
		// A null or empty root is skipped. mkdir creates one folder level only, and the root is
		// added even if mkdir failed.
		if(rootPath != null && !rootPath.equals("") && !this.rootPath.contains(rootPath)){
			File f = new File(rootPath);
			if(!f.exists()){
				f.mkdir();
			}
			this.rootPath.add(rootPath);
		}
		this.fileType = fileType;
		this.context = context;
	}
	
	@SuppressLint("NewApi")
	public List<String> getRootPath() {
		// Default roots are filled only when no root is configured. They are built once and then
		// reused. Each candidate is a storage root plus "/tellafen", so "/x/files" becomes
		// "/x/files/tellafen".
		if(rootPath.isEmpty()){
			// On API level 8 or lower, primary external storage (when mounted) comes before the
			// files folder. On later levels the files folder comes first, then every volume path.
			if(Integer.parseInt(Build.VERSION.SDK) <= 8){
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					File sdRoot =  Environment.getExternalStorageDirectory();
					addRootPath(sdRoot.getPath()+ProviderFile.ROOT_PATH);
				}
				// Needs a non-null context, which the six-argument constructor or setContext sets.
				File mobilePath = context.getFilesDir();
				addRootPath(mobilePath.getPath()+ProviderFile.ROOT_PATH);
			}else{
				File mobilePath = context.getFilesDir();
				addRootPath(mobilePath.getPath()+ProviderFile.ROOT_PATH);
				StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);  
				try {  
		            // getVolumePaths is looked up by reflection. Any failure, including a missing
		            // method or a failed call, falls back to primary external storage when it is
		            // mounted.
		            Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");  
		            String[] paths = (String[])getVolumePathsMethod.invoke(storageManager);
		            for(int x=0; x<paths.length; x++){
		            	addRootPath(paths[x]+ProviderFile.ROOT_PATH);
		            }
		        } catch (Exception e) {
		        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		        		File sdRoot =  Environment.getExternalStorageDirectory();
		        		addRootPath(sdRoot.getPath()+ProviderFile.ROOT_PATH);
		        	}
		        }  
				
			}
		}
		return rootPath;
	}
	
	/**
	 * Builds the folder for one position but neither creates it nor adds it to the list. Positions
	 * other than Memory and SDCard give an empty string, and Memory needs a non-null context.
	 */
	public String getRootPath(ProviderManager.FileDevicePosition position){
		String path = "";
		if(position.equals(ProviderManager.FileDevicePosition.Memory)){
			path = context.getFilesDir().getPath() + ProviderFile.ROOT_PATH;
		}else if(position.equals(ProviderManager.FileDevicePosition.SDCard)){
			path = Environment.getExternalStorageDirectory().getPath() + ProviderFile.ROOT_PATH;
		}
		
		return path;
	}

	/**
	 * A path is added only if it exists after the mkdir attempt. There is no duplicate check:
	 * adding "/a/tellafen" twice leaves two entries.
	 */
	public void addRootPath(String rootPath){
		File f = new File(rootPath);
		if(!f.exists()){
			f.mkdir();
		}
		if(f.exists()){
			this.rootPath.add(rootPath);
		}
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public FileTypeConfig[] getFileType() {
		if(fileType == null)
			fileType = ProviderConfigFile.getAllFileTypes();
		return fileType;
	}

	public void setFileType(FileTypeConfig[] fileType) {
		this.fileType = fileType;
	}

	/**
	 * Each type maps to fixed suffixes and unknown types are dropped. For example, {PKCS12, BKS}
	 * gives ".pfx", ".p12", ".keystore".
	 */
	public void setFileType(FileType[] types){
		List<FileTypeConfig> l = new ArrayList<FileTypeConfig>();
		for(FileType t : types){
			if(t == FileType.BKS){
				l.add(new FileTypeConfig(".keystore", FileType.BKS));
			}else if(t == FileType.PKCS12){
				l.add(new FileTypeConfig(".pfx", FileType.PKCS12));
				l.add(new FileTypeConfig(".p12", FileType.PKCS12));
			}
		}
		this.fileType = l.toArray(new FileTypeConfig[0]);
	}
	
	/**
	 * Builds a new array on every call.
	 */
	public static FileTypeConfig[] getAllFileTypes(){
		return new FileTypeConfig[]{
				new FileTypeConfig(".keystore", FileType.BKS),
				new FileTypeConfig(".pfx", FileType.PKCS12),
				new FileTypeConfig(".p12", FileType.PKCS12)
		};
	}
	
	/**
	 * The type name is matched case-insensitively, and one unknown type aborts the whole element.
	 * Without a fileTypes child, the file types stay null.
	 */
	public static ProviderConfigFile create(Element element, Context context) throws CryptoConfigException{
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));
		String rootPath = ConfigUtil.getOptionalAttribute(element, "rootPath");
		Element ft = ConfigUtil.childElement(element, "fileTypes");
		if(ft != null){
			List<Element> fts = ConfigUtil.childElements(ft, "fileType");
			// A fileTypes element with no fileType children gives an empty array, not null.
			// getFileType then keeps it, so no files match any suffix.
			FileTypeConfig[] types = new FileTypeConfig[fts.size()];
			for(int i=0; i<fts.size(); i++){
				Element e = fts.get(i);
				String type = ConfigUtil.getAttribute(e, "type");
				String fileSuffix = ConfigUtil.getAttribute(e, "fileSuffix");
				
				if(type.toLowerCase().equals("bks")) {
					types[i] = new FileTypeConfig(fileSuffix, FileType.BKS);
				}else if(type.toLowerCase().equals("pkcs12")){
					types[i] = new FileTypeConfig(fileSuffix, FileType.PKCS12); 
				}else{
					CryptoConfigException ex = new CryptoConfigException();
					ex.setDetailMessage("illegal fileType " + type);
					throw ex;
				}
			}
			return new ProviderConfigFile(name, deviceName, version, rootPath, types, context);
		}else{
			return new ProviderConfigFile(name, deviceName, version, rootPath, null, context);
		}
		
		
	}
}
