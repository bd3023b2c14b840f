/*
 * Describes how to load a PKCS#11 token: a wrapper library, a module library, further libraries,
 * and optional tables mapping symmetric algorithm names to mechanism and key-type numbers. It
 * comes from two fixed presets chosen by type name, from a preset whose directory depends on a
 * flag and the app context, or from an XML element. Tables left out stay null, so getter callers
 * must handle null.
 */
package com.tellafen.crypto.imp.pkcs11;

import android.content.Context;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import java.util.List;

import org.w3c.dom.Element;

public class ProviderConfigPkcs11 extends ProviderConfig{
	/**
	 * Type names accepted by the preset factories; any other name yields null.
	 */
	public static final String FT_SDKEY="ftsdkey";
	public static final String WD_SDKEY="wdsdkey";
	/**
	 * Library location flags: LIB_LOCAL uses this app's own lib directory, LIB_ASSISTOR a fixed
	 * directory of the assistor package.
	 */
	public static final int LIB_LOCAL=1;
	public static final int LIB_ASSISTOR=2;
	private String wrapperLib=null;
	private String pkcs11Lib;
	/**
	 * Libraries listed alongside the module; in the ftsdkey preset the module path is also the
	 * last entry.
	 */
	private String[] libs=null;
	private MechanismConfig[] symCryptMechanism=null;
	private MechanismConfig[] symKeyGenMechanism=null;
	private KeyTypeConfig[] symKeyType=null;
	public String getPkcs11Lib() {
		return pkcs11Lib;
	}
	public void setPkcs11Lib(String pkcs11Lib) {
		this.pkcs11Lib = pkcs11Lib;
	}
	/**
	 * Arrays are returned and stored by reference, so callers share them with this config.
	 */
	public String[] getLibs() {
		return libs;
	}
	public void setLibs(String[] libs) {
		this.libs = libs;
	}
	public String getWrapperLib() {
		return wrapperLib;
	}
	public void setWrapperLib(String wrapperLib) {
		this.wrapperLib = wrapperLib;
	}
	public MechanismConfig[] getSymCryptMechanism() {
		return symCryptMechanism;
	}
	public void setSymCryptMechanism(MechanismConfig[] symCryptMechanism) {
		this.symCryptMechanism = symCryptMechanism;
	}
	public MechanismConfig[] getSymKeyGenMechanism() {
		return symKeyGenMechanism;
	}
	public void setSymKeyGenMechanism(MechanismConfig[] symKeyGenMechanism) {
		this.symKeyGenMechanism = symKeyGenMechanism;
	}
	public KeyTypeConfig[] getSymKeyType() {
		return symKeyType;
	}
	public void setSymKeyType(KeyTypeConfig[] symKeyType) {
		this.symKeyType = symKeyType;
	}
	/**
	 * Leaves all three mechanism tables null; the wdsdkey preset uses it.
	 */
	public ProviderConfigPkcs11(String name,String deviceName,Version version, String wrapperLib,String pkcs11Lib,String[] libs){
		super(name,deviceName,version);
		this.wrapperLib=wrapperLib;
		this.pkcs11Lib=pkcs11Lib;
		this.libs=libs;
	}
	public ProviderConfigPkcs11(String name,String deviceName,Version version, String wrapperLib,String pkcs11Lib,String[] libs,
			MechanismConfig[] symCryptMechanism,MechanismConfig[] symKeyGenMechanism,KeyTypeConfig[] symKeyType){
		super(name,deviceName,version);
		this.wrapperLib=wrapperLib;
		this.pkcs11Lib=pkcs11Lib;
		this.libs=libs;
		this.symCryptMechanism=symCryptMechanism;
		this.symKeyGenMechanism=symKeyGenMechanism;
		this.symKeyType=symKeyType;
	}
	/**
	 * rootPath is joined by plain concatenation, so it must end with a slash: "/x/lib/" gives
	 * "/x/lib/libWDPKCS11.so". A null type throws NullPointerException; an unknown type returns
	 * null.
	 */
	public static ProviderConfigPkcs11 create(String type, String rootPath){
		if(type.equals(FT_SDKEY)){
			String[] libs = { rootPath+"libstlport.so",
					rootPath+"libFeiTian.so",
					rootPath+"libshuttle_p11v220.so"};
			// Each algorithm string is paired with its number: three cipher modes per algorithm
			// for encryption, one entry each for key generation and key type.
			MechanismConfig[] symCrypt = { 
				new MechanismConfig("SSF33/ECB/NoPadding", 0x80000024L),
				new MechanismConfig("SSF33/CBC/NoPadding", 0x80000023L),
				new MechanismConfig("SSF33/CBC/PKCS5Padding", 0x80000025L),
				new MechanismConfig("SCB2/ECB/NoPadding", 0x8000002BL),
				new MechanismConfig("SCB2/CBC/NoPadding", 0x8000002AL),
				new MechanismConfig("SCB2/CBC/PKCS5Padding", 0x8000002CL)};
			MechanismConfig[] symKeyGen = {
				new MechanismConfig("SSF33", 0x80000021L),
				new MechanismConfig("SCB2", 0x80000028L)};
			KeyTypeConfig[] keyType = {
				new KeyTypeConfig("SSF33", 0x80000021L),
				new KeyTypeConfig("SCB2", 0x80000028L)};
			return new ProviderConfigPkcs11("ft-sdkey"
					,"示例机构数字证书设备-FTSD",
					Version.UNKNOWN,rootPath+"libPKCS11wrapper.so",rootPath+"libshuttle_p11v220.so"
							,libs,symCrypt,symKeyGen,keyType);
		}
		if(type.equals(WD_SDKEY)){
			// This preset lists only the module itself and defines no mechanism tables.
			String[] libs = { rootPath+"libWDPKCS11.so"};
			return new ProviderConfigPkcs11("wd-sdkey"
					,"示例机构数字证书设备-WDSD",
					Version.UNKNOWN,rootPath+"libPKCS11wrapper.so",rootPath+"libWDPKCS11.so",libs);
		}
		return null;
	}
	/**
	 * context is read only for LIB_LOCAL, so it may be null with LIB_ASSISTOR; any other flag
	 * returns null without consulting type.
	 */
	public static ProviderConfigPkcs11 create(String type, int libFlag, Context context){
		if(libFlag==LIB_ASSISTOR)
			return create(type, "/data/data/com.tellafen.client.assistor/lib/");
		if(libFlag==LIB_LOCAL)
			return create(type, "/data/data/"+context.getPackageName()+"/lib/");
		return null;
	}
	/**
	 * Reads "0x1F" or "0X1F" as hexadecimal 31 and "31" as decimal 31. A sign before the prefix,
	 * as in "-0x1F", takes the decimal branch and throws NumberFormatException, which is unchecked
	 * and escapes create(Element) unwrapped.
	 */
	private static long parseLong(String str){
		if(str.startsWith("0x") || str.startsWith("0X")){
			return Long.parseLong(str.substring(2), 16);
		}else{
			return Long.parseLong(str);
		}
	}
	public static ProviderConfigPkcs11 create(Element element) throws CryptoConfigException{
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));
		// Without a libs element the array stays null; with one, each lib child's path lands at
		// the same index.
		String[] libs=null;
		Element elibs = ConfigUtil.childElement(element, "libs");
		if(elibs!=null){
			List<Element> elib = ConfigUtil.childElements(elibs, "lib");
			libs = new String[elib.size()];
			for(int i=0;i<elib.size();i++){
				String path = ConfigUtil.getAttribute(elib.get(i), "path");
				libs[i]=path;
			}
		}
		// The module element is optional; its path becomes pkcs11Lib, or null when absent.
		Element emodule = ConfigUtil.childElement(element, "module");
		String module=null;
		if(emodule!=null){
			module = ConfigUtil.getAttribute(emodule, "path");
		}
		String wrapper = null;
		Element ewrapper = ConfigUtil.childElement(element, "wrapper");
		// Only the wrapper element is mandatory; parsing stops here with CryptoConfigException
		// when it is missing, even though name, libs and module were already read.
		if(ewrapper==null){
			CryptoConfigException ex = new CryptoConfigException();
			ex.setDetailMessage("miss wrapper element");
			throw ex;
		}
		wrapper = ConfigUtil.getAttribute(ewrapper, "path");
		
		Element esymCryptMechanisms = ConfigUtil.childElement(element, "symCryptMechanisms");
		MechanismConfig[] symCryptMechanisms=null;
		// An absent section leaves the table null, while a present but childless one gives a
		// zero-length array. Each child needs alg and mechanism, e.g. alg="SCB2/ECB/NoPadding"
		// mechanism="0x8000002B".
		if(esymCryptMechanisms!=null){
			List<Element> esymCryptMechanism = ConfigUtil.childElements(esymCryptMechanisms, "symCryptMechanism");
			symCryptMechanisms = new MechanismConfig[esymCryptMechanism.size()];
			for(int i=0;i<esymCryptMechanism.size();i++){
				String alg = ConfigUtil.getAttribute(esymCryptMechanism.get(i), "alg");
				String mechanism = ConfigUtil.getAttribute(esymCryptMechanism.get(i), "mechanism");
				symCryptMechanisms[i]=new MechanismConfig(alg, parseLong(mechanism));
			}			
		}
		Element esymKeyGenMechanisms = ConfigUtil.childElement(element, "symKeyGenMechanisms");
		MechanismConfig[] symKeyGenMechanisms=null;
		if(esymKeyGenMechanisms!=null){
			List<Element> esymKeyGenMechanism = ConfigUtil.childElements(esymKeyGenMechanisms, "symKeyGenMechanism");
			symKeyGenMechanisms = new MechanismConfig[esymKeyGenMechanism.size()];
			for(int i=0;i<esymKeyGenMechanism.size();i++){
				String alg = ConfigUtil.getAttribute(esymKeyGenMechanism.get(i), "alg");
				String mechanism = ConfigUtil.getAttribute(esymKeyGenMechanism.get(i), "mechanism");
				symKeyGenMechanisms[i]=new MechanismConfig(alg, parseLong(mechanism));
			}			
		}	
		Element esymKeyTypes = ConfigUtil.childElement(element, "symKeyTypes");
		KeyTypeConfig[] symKeyTypes=null;
		// Key types follow the same pattern, reading a keyType attribute instead of mechanism.
		if(esymKeyTypes!=null){
			List<Element> esymKeyType = ConfigUtil.childElements(esymKeyTypes, "symKeyType");
			symKeyTypes = new KeyTypeConfig[esymKeyType.size()];
			for(int i=0;i<esymKeyType.size();i++){
				String alg = ConfigUtil.getAttribute(esymKeyType.get(i), "alg");
				String keyType = ConfigUtil.getAttribute(esymKeyType.get(i), "keyType");
				symKeyTypes[i]=new KeyTypeConfig(alg, parseLong(keyType));
			}			
		}			
		return new ProviderConfigPkcs11(name,deviceName,version,wrapper,module,libs
							,symCryptMechanisms,symKeyGenMechanisms,symKeyTypes);
	}

}
