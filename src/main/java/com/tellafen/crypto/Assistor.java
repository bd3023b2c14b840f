/*
 * Loads a crypto implementation that is packaged as a jar asset inside a separate assistant app.
 * It opens that app's package context, copies the jar into a local cache directory and builds a
 * DexClassLoader over the copy. getClassLoader drives the sequence: getLibPath picks the
 * directory, then checkLib copies the jar when the cached copy is absent or its MD5 differs from
 * the asset's. The assistant context and the checked flag are static and shared process-wide, so
 * once a check succeeds, later calls skip the comparison and copy. getCryptoConfig reads a
 * separate config asset from the same assistant context.
 */
package com.tellafen.crypto;

import android.content.Context;
import android.os.Environment;

import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.util.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

public class Assistor {
	/**
	 * Where the jar copy is cached: app-private storage, external storage, or external storage
	 * when mounted with a private-directory fallback.
	 */
	public enum LibCachePosition {
		SDCard, Memory, Auto
	}

	public static final String NAME = "示例数字证书助手";
	public static final String PACKAGE_NAME = "com.tellafen.client.assistor";

	private static final String CRYPTO_LIB_PATH = "tellafen";
	private static final String CRYPTO_LIB_NAME = "cryptoImpDex.jar";
	private static final String CRYPTO_CONFIG_FILE = "crypto.xml";

	/**
	 * Filled by the first successful getContext call; it stays null after a failed lookup, so the
	 * next call tries again.
	 */
	private static Context assistorContext = null;
	/**
	 * Set only after checkLib finishes without an exception, so a failed check is repeated on the
	 * next getClassLoader call.
	 */
	private static boolean libChecked = false;
	private static LibCachePosition libCachePosition = LibCachePosition.Memory;

	public static void setLibCachePosition(LibCachePosition _libCachePosition) {
		libCachePosition = _libCachePosition;
	}

	public synchronized static Context getContext(Context context)
			throws InitAssistorException {
		// The method is synchronized so that concurrent first calls create a single package
		// context. A lookup failure, such as the assistant package not being installed, is wrapped
		// in InitAssistorException.
		if (assistorContext == null)
			try {
				assistorContext = context.createPackageContext(PACKAGE_NAME,
						Context.CONTEXT_IGNORE_SECURITY);
			} catch (Exception e) {
				throw new InitAssistorException(e);
			}
		return assistorContext;
	}

	/**
	 * 获取加密模块配置文件
	 * 
	 * @return 加密模块配置文件
	 * @throws InitAssistorException
	 */
	public static InputStream getCryptoConfig(Context context)
			throws InitAssistorException {
		try {
			return getContext(context).getResources().getAssets()
					.open(CRYPTO_CONFIG_FILE);
		} catch (IOException e) {
			throw new InitAssistorException(e);
		}
	}

	/*
	 * 获得存放加密模块程序库的路径
	 */
	private static File getLibPath(Context context)
			throws InitAssistorException {
		File libPath = null;
		
		// 库文件作为代码加载，只缓存在本应用的私有目录（外部存储其他应用可写）
		setLibCachePosition(LibCachePosition.Memory);
		
		// libCachePosition was just set to Memory, so this branch returns the app-private "crypto"
		// directory that getDir creates if needed.
		if (libCachePosition == LibCachePosition.Memory)
			libPath = context.getDir("crypto", Context.MODE_PRIVATE);
		else if (libCachePosition == LibCachePosition.SDCard) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String path = Environment.getExternalStorageDirectory()
						+ File.separator + CRYPTO_LIB_PATH;
				libPath = new File(path);
				// mkdir creates only the last directory level; if it fails, the thrown exception
				// carries the attempted path.
				if (!libPath.exists())
					if (!libPath.mkdir()) {
						InitAssistorException e = new InitAssistorException();
						e.setDetailMessage("无法创建文件夹:" + path);
						throw e;
					}
			} else
				throw new InitAssistorException();
		} else {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String path = Environment.getExternalStorageDirectory()
						+ File.separator + CRYPTO_LIB_PATH;
				libPath = new File(path);
				if (!libPath.exists())
					if (!libPath.mkdir()) {
						InitAssistorException e = new InitAssistorException();
						e.setDetailMessage("无法创建文件夹:" + path);
						throw e;
					}
			} else {
				libPath = context.getDir("crypto", Context.MODE_PRIVATE);
			}
		}
		return libPath;
	}

	/*
	 * 复制助手App中存放的加密模块程序库文件到目标路径
	 */
	private static void copyFileFromAssistor(Context context, File libFile)
			throws InitAssistorException {
		Context acontext = getContext(context);

		InputStream is = null;
		OutputStream os = null;
		try {
			is = acontext.getAssets().open(CRYPTO_LIB_NAME);
			// FileOutputStream truncates an existing file, so an out-of-date cached jar is
			// overwritten in place. The 4 KB copy loop stops when read returns -1 at end of
			// stream.
			os = new FileOutputStream(libFile);
			byte[] buffer = new byte[1024 * 4];
			int read = 0;

			while ((read = is.read(buffer)) > 0) {
				os.write(buffer, 0, read);
			}
		} catch (Exception e) {
			throw new InitAssistorException(e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e2) {
				}
			if (os != null)
				try {
					os.close();
				} catch (Exception e2) {
				}
		}
	}

	private static byte[] getDigest(InputStream is)
			throws InitAssistorException {

		DigestInputStream digestIs = null;
		byte[] hashbyte = null;

		try {
			digestIs = new DigestInputStream(is,
					MessageDigest.getInstance("MD5"));
			byte[] buffer = new byte[4096];

			// read the whole stream so the digest covers all of it
			while (digestIs.read(buffer) > 0) {
			}

			// digest() returns the 16-byte MD5 of everything read. Closing digestIs in finally
			// also closes the stream that was passed in.
			MessageDigest md = digestIs.getMessageDigest();
			hashbyte = md.digest();
		} catch (Exception e) {
			LogUtil.debug("getDigest", e.getMessage());
			throw new InitAssistorException(e);
		} finally {
			if (digestIs != null)
				try {
					digestIs.close();
				} catch (Exception e2) {
				}
		}
		return hashbyte;
	}

	private static boolean isCacheLibLatest(Context context, File libFile)
			throws InitAssistorException {
		Context acontext = getContext(context);

		boolean latest = false;
		try {
			// getDigest closes both streams. The result is true only when the two hashes match
			// byte for byte, so any change to the asset forces a fresh copy.
			InputStream assistorIS = acontext.getAssets().open(CRYPTO_LIB_NAME);
			byte[] assistorByte = getDigest(assistorIS);

			InputStream cacheIS = new FileInputStream(libFile);
			byte[] cacheByte = getDigest(cacheIS);
			latest = Arrays.equals(assistorByte, cacheByte);
		} catch (IOException e) {
			LogUtil.debug("cacheLibLastest", e.getMessage());
			throw new InitAssistorException(e);
		}
		return latest;
	}

	private static void checkLib(Context context, File libFile)
			throws InitAssistorException {
		if (!libChecked) {
			try {
				LogUtil.debug("filename",libFile.getPath());
				String fileName = libFile.getAbsolutePath();
				LogUtil.debug("abfilename",fileName);
				// A missing file and an out-of-date file both lead to copyFileFromAssistor; only
				// matching hashes skip the copy.
				if (!libFile.exists()) {
					// 首次初始化，拷贝库文件
					LogUtil.debug(Assistor.class.toString(),
							"not find crypto lib in cache :" + fileName);
					copyFileFromAssistor(context, libFile);
					LogUtil.debug(Assistor.class.toString(),
							"copy assistor lib to " + fileName);
				} else {
					if (!isCacheLibLatest(context, libFile)) {
						// 比较库文件版本是否有变化
						LogUtil.debug(
								Assistor.class.toString(),
								"crypto lib in cache is not lastest:"
										+ fileName);
						copyFileFromAssistor(context, libFile);
						LogUtil.debug(
								Assistor.class.toString(),
								"crypto lib in cache is not lastest:"
										+ fileName);
					} else
						LogUtil.debug(Assistor.class.toString(),
								"find crypto lib in cache : " + fileName);
				}
			} catch (InitAssistorException e) {
				LogUtil.error(Assistor.class.toString(),
						"fail to check crypto lib", e);
				// The exception is rethrown after logging, which leaves libChecked false.
				throw e;
			}

			libChecked = true;
		}
	}

	public static ClassLoader getClassLoader(Context context)
			throws InitAssistorException {
		File libPath = getLibPath(context);
		File libFile = new File(libPath.toString() + File.separator
				+ CRYPTO_LIB_NAME);

		LogUtil.debug(Assistor.class.toString(), libPath.getPath());

		checkLib(context, libFile);

		// The arguments are the jar as the dex path, libPath as the optimized-output directory and
		// no native library path. The parent is the loader that loaded Assistor, so classes that
		// loader can already find take precedence. A new loader is built on every call, even after
		// the library has been checked.
		DexClassLoader cl = new DexClassLoader(libFile.getAbsolutePath(),
				libPath.getAbsolutePath(), null,
				Assistor.class.getClassLoader());
		LogUtil.debug(Assistor.class.toString(),
				"create dexClassLoader on libName:" + libFile.getAbsolutePath()
						+ ",libPath:" + libPath.getAbsolutePath());

		return cl;
	}
}
