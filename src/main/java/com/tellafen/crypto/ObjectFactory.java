/*
 * Creates, once per process, the concrete factory that supplies every crypto object, by loading an
 * implementation class by name and instantiating it reflectively. It tries three class loaders in
 * turn: the app's own loader; then a DexClassLoader over a jar copied from the assets into the app
 * files directory; then the loader returned by Assistor. The instance is cached in a static field
 * and returned on later calls. Subclasses implement the create methods.
 */
package com.tellafen.crypto;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.ObjectCreateException;
import com.tellafen.crypto.util.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ObjectFactory
{
	/**
	 * Assigned inside the synchronized block and returned as is on every later call.
	 */
	private static ObjectFactory factory = null;
	
	@SuppressLint("NewApi")
	public static ObjectFactory getInstance(Context context) throws ObjectCreateException,InitAssistorException
	{
		if (factory == null){
			synchronized(ObjectFactory.class){
				Class<?> factoryClass = null;
				try{
					// 从本应用自身的类加载器加载类
					factoryClass = ObjectFactory.class.getClassLoader().loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
					LogUtil.debug(ObjectFactory.class.toString(), "load class from local success:com.tellafen.crypto.imp.ObjectFactoryImp");
				}catch(Exception e0){
					// 从本地文件加载类
					// 首先要把内部包中的dex文件拷贝到本地文件来
					String libFilePath = context.getFilesDir() + "/app_crypto";
					File filePath = new File(libFilePath);
					
					try{
						if (!filePath.exists()){
							filePath.mkdirs();
						}
						File fileLib = new File(libFilePath+"/cryptoImpDex.jar");
						// The asset is copied only when the jar file is absent; an existing file
						// is reused as it stands.
						if (!fileLib.exists()){
							InputStream input = null;
							OutputStream os = null;
							try{
								input = context.getAssets().open("cryptoImpDex.jar");
								os = new FileOutputStream(fileLib);
								
								byte[] buffer = new byte[1024];
								int readCount = 0;
								// InputStream.read returns -1 at end of stream, which ends the
								// loop; each chunk writes only readCount bytes.
								while ((readCount = input.read(buffer)) > 0){
									os.write(buffer, 0, readCount);
								}
								LogUtil.debug(ObjectFactory.class.toString(), "copy cryptoImpDex.jar file success...");
							}catch(Exception ie){
								// A failed copy is only printed, and loading from the jar path is
								// still attempted.
								ie.printStackTrace();
							}finally{
								if (input != null){
									try{
										input.close();
									}catch(Exception ee){}
								}
								if (os != null){
									try{
										os.close();
									}catch(Exception ee){}
								}
							}
						}
						
						// The arguments are the jar path, the directory for optimized dex output,
						// no native library path, and this class's loader as parent. Delegating to
						// the parent means ObjectFactory resolves to the same class, so the cast
						// after newInstance succeeds.
						DexClassLoader dcl = new DexClassLoader(context.getFilesDir()+"/app_crypto/cryptoImpDex.jar"
								, context.getFilesDir()+"/app_crypto"
								, null
								, ObjectFactory.class.getClassLoader());
						factoryClass = dcl.loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
						LogUtil.debug(ObjectFactory.class.toString(), "load class from local dex file success:com.tellafen.crypto.imp.ObjectFactoryImp");
					}catch(Exception e){
						// 通过Assistor提供的类加载器加载类
						try{
							// Only ClassNotFoundException is caught here; any other exception from
							// Assistor.getClassLoader propagates to the caller unchanged.
							ClassLoader cl = Assistor.getClassLoader(context);
							factoryClass = cl.loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
							LogUtil.debug(ObjectFactory.class.toString(), "load class from assistor success:com.tellafen.crypto.imp.ObjectFactoryImp");
						}catch(ClassNotFoundException ee){
							LogUtil.error(ObjectFactory.class.toString(), "load class from assistor failed:com.tellafen.crypto.imp.ObjectFactoryImp", e);
							throw new ObjectCreateException(ee);
						}
					}
				}
				
				try{
					// Needs an accessible no-argument constructor; any failure is wrapped in
					// ObjectCreateException, and factory stays null so a later call tries again.
					factory = (ObjectFactory)factoryClass.newInstance();
				}catch(Exception e){
					LogUtil.error(ObjectFactory.class.toString(), "create objectFactory object failed", e);
					throw new ObjectCreateException(e);
				}
			}
		}
		return factory;
	}
	
	/**
	 * The create methods are supplied by the class loaded above, which getInstance casts to this
	 * type.
	 */
	public abstract Digest createDigest();
	
	public abstract CertSelect createCertSelect();
	public abstract DeviceSelect createDeiveSelect();
	public abstract MessageBox createMessageBox();
	public abstract Cert createCert();
	
	public abstract Login createLogin();
	public abstract Progress createProgress();
	
	public abstract ProviderManager createProviderManager();
	public abstract CryptoConfigFactory createCryptoConfigFactory();
}
