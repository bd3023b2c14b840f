/*
 * Treats one key store file, BKS or PKCS12 loaded through Bouncy Castle, as a device. open loads
 * it with the provider's fixed store password and sets up a companion .ex store for symmetric
 * keys, data files and the PIN settings record. login checks the PIN against a SHA-256 hex hash in
 * that record and keeps a retry counter there. Containers are derived from the private key
 * entries. Store changes are written back to the same path under the fixed store password, while
 * private key entries use the user PIN as their entry password, so PIN changes re-key every entry.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyGenerator;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.util.encoders.Hex;

/**
 * 文件设备：一个密钥库文件（BKS 或 PKCS12）即一个设备。
 * 每个私钥条目连同其证书是容器中的签名或加密密钥；设备的口令配置、对称密钥和数据文件
 * 保存在密钥库文件旁的目录（文件名 + ".ex"）中。
 */
public class DeviceFile extends DeviceBase {

	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	private static final String SO_CONFIG = "soConfig";
	static final String SIGN_ALIAS = "signPriKey";
	static final String CRYPT_ALIAS = "cryptPriKey";

	private String path;
	private FileTypeConfig fileType;
	/**
	 * Set by the caller for a freshly created file; open writes default PIN settings once and then
	 * clears the flag.
	 */
	private boolean justCreated;
	/**
	 * Stays null after open for a PKCS12 file that the fixed password cannot open, until login
	 * loads it with the user PIN.
	 */
	private KeyStore keyStore;
	private KeyStoreEx keyStoreEx;
	private boolean opened = false;
	/**
	 * Holds the user PIN after a successful login; null means not logged in.
	 */
	private String password;

	public DeviceFile(ProviderFile provider, String path, FileTypeConfig fileType, boolean justCreated) {
		super(provider);
		this.path = path;
		this.fileType = fileType;
		this.justCreated = justCreated;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/** 登录所用的用户口令，也是私钥条目的口令 */
	public String getPassword() {
		return password;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Strips the configured suffix from the file name; for example, a.p12 with suffix .p12 gives
	 * a. The name must be at least as long as the suffix, or substring throws.
	 */
	private String getLabel() {
		String name = new File(path).getName();
		return name.substring(0, name.length() - fileType.getFileSuffix().length());
	}

	@Override
	public DeviceInfo getDeviceInfo() throws DeviceException {
		DeviceInfo info = new DeviceInfo();
		info.setDeviceName(getProvider().getConfig().getDeviceName());
		info.setType("file");
		info.setSubType(fileType.getFileType().name());
		info.setLabel(getLabel());
		// The label doubles as the serial number.
		info.setSerialNumber(getLabel());
		info.setMinPinLen(6);
		info.setMaxPinLen(16);
		return info;
	}

	@Override
	public int getKeystoreVersion() {
		return 1;
	}

	@Override
	public void open() throws DeviceOpenException, ConnectionException {
		// A second open is a no-op until close resets the flag.
		if (opened) {
			return;
		}
		try {
			try {
				keyStore = loadKeyStore(ProviderFile.KEYSTORE_PASSWORD);
			} catch (Exception e) {
				// 以自己的口令保存的 PKCS12 文件在登录时以用户口令打开
				if (fileType.getFileType() != FileType.PKCS12) {
					throw e;
				}
			}
			keyStoreEx = new KeyStoreEx(path + ".ex");
			// Default settings are written only when the store loaded and either the file is new
			// or no settings exist yet. Both passwords are set to the fixed store password, inited
			// to false, and 6 retries are allowed. A PKCS12 file that failed to load gets its
			// settings at first login instead.
			if (keyStore != null && (justCreated || readSoConfig() == null)) {
				writeSoConfig(ProviderFile.KEYSTORE_PASSWORD, ProviderFile.KEYSTORE_PASSWORD, false, 6);
				justCreated = false;
			}
			// opened is set only after every step succeeded; any failure leaves it false.
			opened = true;
		} catch (Exception e) {
			throw new DeviceOpenException(e);
		}
	}

	/**
	 * The store type is the FileType constant's name, so it must be a type name Bouncy Castle
	 * knows, such as BKS or PKCS12. The stream is closed even when loading fails.
	 */
	private KeyStore loadKeyStore(String storePassword) throws Exception {
		KeyStore store = KeyStore.getInstance(fileType.getFileType().name(), BC);
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, storePassword.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	/**
	 * The store is always saved under the fixed store password, even a PKCS12 file first opened
	 * with the user PIN, so the next open can load it without the PIN.
	 */
	private void storeKeyStore() throws Exception {
		OutputStream out = new FileOutputStream(path);
		try {
			keyStore.store(out, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
		} finally {
			out.close();
		}
	}

	@Override
	public boolean isOpened() {
		return opened;
	}

	@Override
	public void close() {
		// keyStoreEx and justCreated are kept; the next open reloads the file.
		opened = false;
		password = null;
		keyStore = null;
	}

	@Override
	public boolean isLogined() {
		return password != null;
	}

	@Override
	public void login(String pin) throws LoginException, ConnectionException {
		try {
			checkDeviceOpened();
			// A store that open left unloaded is loaded here with the PIN. A load failure is
			// reported as a wrong password and does not touch the retry counter.
			if (keyStore == null) {
				try {
					keyStore = loadKeyStore(pin);
				} catch (Exception e) {
					throw new PasswordException();
				}
				// The first login to such a file seeds the settings with this PIN as the user
				// password.
				if (readSoConfig() == null) {
					writeSoConfig(ProviderFile.KEYSTORE_PASSWORD, pin, false, 6);
				}
			}
			JSONObject config = readSoConfig();
			int retry = config.getInt("retry");
			// With zero or fewer retries left the PIN is locked, and even the right PIN is
			// refused.
			if (retry <= 0) {
				LoginException e = new LoginException();
				e.setDetailMessage("口令已锁定");
				throw e;
			}
			// A wrong PIN lowers the counter by one and saves it before throwing; for example,
			// retry 6 becomes 5, and the exception carries 5.
			if (!hash(pin).equals(config.getString("userPassword"))) {
				config.put("retry", --retry);
				keyStoreEx.writeData(SO_CONFIG, true, config.toString().getBytes("UTF-8"));
				throw new PasswordWithRetryTimesException(retry);
			}
			// A correct PIN resets the counter to maxRetry, writing the record only if the value
			// changed.
			if (retry != config.getInt("maxRetry")) {
				config.put("retry", config.getInt("maxRetry"));
				keyStoreEx.writeData(SO_CONFIG, true, config.toString().getBytes("UTF-8"));
			}
			password = pin;
		} catch (LoginException e) {
			throw e;
		} catch (Exception e) {
			throw new LoginException(e);
		}
	}

	@Override
	public void logout() {
		password = null;
	}

	@Override
	public void setPassword(String oldPin, String newPin) throws SetPasswordException, DeviceException, ConnectionException {
		try {
			// Logging in with the old PIN both verifies it, spending a retry on failure, and makes
			// sure the store is loaded before its entries are re-keyed.
			login(oldPin);
			changeEntryPassword(oldPin, newPin);
			JSONObject config = readSoConfig();
			// The record is rewritten with the existing admin password, the new PIN's hash, inited
			// true and the retry counter back at maxRetry.
			writeSoConfig(config.getString("soPassword"), newPin, true, config.getInt("maxRetry"));
			password = newPin;
		} catch (DeviceException e) {
			throw e;
		} catch (Exception e) {
			throw new SetPasswordException(e);
		}
	}

	/**
	 * 以管理员口令重设用户口令
	 */
	@Override
	public void initPassword(String soPin, String userPin) throws SetPasswordException, DeviceException {
		checkDeviceOpened();
		try {
			JSONObject config = readSoConfig();
			// The admin PIN is compared directly with the stored soPassword value.
			if (!soPin.equals(config.getString("soPassword"))) {
				SetPasswordException e = new SetPasswordException();
				e.setDetailMessage("管理员口令错误");
				throw e;
			}
			// Entries are re-keyed only while logged in, because the current entry password is
			// needed to read them.
			if (password != null) {
				changeEntryPassword(password, userPin);
			}
			writeSoConfig(soPin, userPin, true, config.getInt("maxRetry"));
			// The user is logged out and must log in again with the new PIN.
			password = null;
		} catch (SetPasswordException e) {
			throw e;
		} catch (Exception e) {
			throw new SetPasswordException(e);
		}
	}

	/**
	 * Reads each private key entry with the old PIN and stores it back under the new PIN with its
	 * certificate chain, then saves the file once. Certificate-only entries are left alone, and
	 * keyStore must already be loaded.
	 */
	private void changeEntryPassword(String oldPin, String newPin) throws Exception {
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				Key key = keyStore.getKey(alias, oldPin.toCharArray());
				keyStore.setKeyEntry(alias, key, newPin.toCharArray(), keyStore.getCertificateChain(alias));
			}
		}
		storeKeyStore();
	}

	/**
	 * Produces the hex form of SHA-256 over the PIN's UTF-8 bytes, 64 characters long.
	 */
	private static String hash(String pin) throws Exception {
		return new String(Hex.encode(MessageDigest.getInstance("SHA-256").digest(pin.getBytes("UTF-8"))));
	}

	/**
	 * 设备的口令配置：soPassword（管理员口令）、userPassword（用户口令的摘要）、inited、maxRetry、retry，
	 * 不存在时返回 null
	 */
	public JSONObject readSoConfig() throws IOException, JSONException {
		try {
			// A missing or unreadable record (IOException) yields null, but malformed JSON still
			// throws JSONException.
			return new JSONObject(new String(keyStoreEx.readData(SO_CONFIG, true), "UTF-8"));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * retry is always reset to maxRetry, and only the hash of the user PIN is stored.
	 */
	public void writeSoConfig(String soPassword, String userPassword, boolean inited, int maxRetry) throws Exception {
		JSONObject config = new JSONObject();
		config.put("soPassword", soPassword);
		config.put("userPassword", hash(userPassword));
		config.put("inited", inited);
		config.put("maxRetry", maxRetry);
		config.put("retry", maxRetry);
		keyStoreEx.writeData(SO_CONFIG, true, config.toString().getBytes("UTF-8"));
	}

	/**
	 * 私钥条目组成的容器：签名条目各成一个容器，加密条目并入主题相同的签名容器
	 */
	@Override
	public List<? extends Container> listContainer() throws DeviceException, ConnectionException {
		checkDeviceOpened();
		List<ContainerFile> containers = new ArrayList<ContainerFile>();
		// A PKCS12 store not yet loaded shows no containers before login.
		if (keyStore == null) {
			return containers;
		}
		List<String> cryptAliases = new ArrayList<String>();
		try {
			for (String alias : Collections.list(keyStore.aliases())) {
				if (!keyStore.isKeyEntry(alias)) {
					continue;
				}
				X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
				// An entry counts as encryption when its alias is the fixed crypt alias. It also
				// counts when the alias is not the fixed sign alias and the certificate's key
				// usage does not mark it for signing.
				if (alias.equals(CRYPT_ALIAS) || (!alias.equals(SIGN_ALIAS) && !isSignCert(cert))) {
					cryptAliases.add(alias);
					continue;
				}
				ContainerFile c = new ContainerFile(this, keyType(cert));
				c.setSignAlias(alias);
				// Under the fixed sign alias no sign certificate is attached, so that container
				// accepts an encryption entry of any subject below.
				if (!alias.equals(SIGN_ALIAS)) {
					c.setSignCert(cert);
				}
				containers.add(c);
			}
			// Each encryption entry joins the first container that has no crypt entry yet and
			// either has no sign certificate or one with the same subject. Otherwise the entry
			// gets a container of its own. For example, a sign entry for subject A and crypt
			// entries for A and B give two containers.
			for (String alias : cryptAliases) {
				X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
				ContainerFile owner = null;
				for (ContainerFile c : containers) {
					if (c.getCryptAlias() == null && (c.getSignCert() == null
							|| c.getSignCert().getSubjectDN().equals(cert.getSubjectDN()))) {
						owner = c;
						break;
					}
				}
				if (owner == null) {
					owner = new ContainerFile(this, keyType(cert));
					containers.add(owner);
				}
				owner.setCryptAlias(alias);
				if (!alias.equals(CRYPT_ALIAS)) {
					owner.setCryptCert(cert);
				}
			}
		} catch (Exception e) {
			throw new DeviceException(e);
		}
		LogUtil.debug(getName(), "find container count " + containers.size());
		return containers;
	}

	/**
	 * A certificate without a key usage extension counts as signing; otherwise bit 0,
	 * digitalSignature, decides.
	 */
	private static boolean isSignCert(X509Certificate cert) {
		boolean[] usage = cert.getKeyUsage();
		return usage == null || usage[0];
	}

	/**
	 * Any public key algorithm other than RSA is reported as SM2.
	 */
	private static String keyType(Certificate cert) {
		return cert.getPublicKey().getAlgorithm().equals("RSA") ? "RSA" : "SM2";
	}

	@Override
	public Container createContainer(String type) throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();
		// No key store entry is written here.
		return new ContainerFile(this, type);
	}

	@Override
	public void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();
		ContainerFile c = (ContainerFile) container;
		try {
			// Either alias may be null or absent. Only entries that are present are deleted, and
			// the file is then saved once.
			for (String alias : new String[] { c.getSignAlias(), c.getCryptAlias() }) {
				if (alias != null && keyStore.containsAlias(alias)) {
					keyStore.deleteEntry(alias);
				}
			}
			storeKeyStore();
		} catch (Exception e) {
			throw new ContainerException(e);
		}
	}

	/**
	 * 以管理员口令清空设备，用户口令恢复为初始口令
	 */
	@Override
	public void format(String soPin, String label) throws FormatDeviceException, DeviceException {
		checkDeviceOpened();
		try {
			if (!soPin.equals(readSoConfig().getString("soPassword"))) {
				FormatDeviceException e = new FormatDeviceException();
				e.setDetailMessage("管理员口令错误");
				throw e;
			}
			// Collections.list copies the aliases first, so deleting entries inside the loop does
			// not disturb the enumeration. Certificate entries are removed too.
			for (String alias : Collections.list(keyStore.aliases())) {
				keyStore.deleteEntry(alias);
			}
			storeKeyStore();
			// The .ex store is deleted and replaced by a new one at the same path, so symmetric
			// keys and data files are cleared as well.
			keyStoreEx.deleteKeyStoreEx();
			keyStoreEx = new KeyStoreEx(path + ".ex");
			// The new settings keep the given admin PIN, reset the user PIN to the fixed store
			// password and allow 6 retries.
			writeSoConfig(soPin, ProviderFile.KEYSTORE_PASSWORD, false, 6);
			password = null;
		} catch (FormatDeviceException e) {
			throw e;
		} catch (Exception e) {
			throw new FormatDeviceException(e);
		}
	}

	@Override
	public String[] supportSymCryptAlgs() {
		return new String[] { "DESede/ECB/PKCS5Padding", "DESede/CBC/PKCS5Padding", "AES/ECB/PKCS5Padding",
				"AES/CBC/PKCS5Padding" };
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv) throws SymCryptException, DeviceException {
		checkDeviceOpened();
		// The SKey's raw bytes go straight to a JCE cipher without any key store access.
		return new SymCrypterFile(alg, encrypt, key.getKey(), iv);
	}

	@Override
	public SKey generateKey(String name, String alg) throws KeyException, DeviceException {
		try {
			// The generator algorithm is the part before the first slash, for example AES from
			// AES/CBC/PKCS5Padding, and the generator uses its default key size.
			KeyGenerator kg = KeyGenerator.getInstance(alg.split("/")[0], BC);
			return importKey(name, alg, kg.generateKey().getEncoded());
		} catch (DeviceException e) {
			throw e;
		} catch (KeyException e) {
			throw e;
		} catch (Exception e) {
			throw new KeyException(e);
		}
	}

	@Override
	public SKey importKey(String name, String alg, byte[] key) throws KeyException, DeviceException {
		checkDeviceOpened();
		try {
			// Symmetric keys live only in the .ex store, under their name.
			keyStoreEx.writeKey(name, key);
			return new SKey(name, key);
		} catch (IOException e) {
			throw new KeyException(e);
		}
	}

	@Override
	public SKey getKey(String name) throws KeyException, DeviceException {
		checkDeviceOpened();
		try {
			return new SKey(name, keyStoreEx.readKey(name));
		} catch (IOException e) {
			throw new KeyException(e);
		}
	}

	@Override
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		checkDeviceOpened();
		keyStoreEx.deleteKey(key.getName());
	}

	@Override
	public byte[] readData(String name) throws DataException, DeviceException, LoginException {
		checkDeviceOpened();
		try {
			// Whether login-protected data can be read depends on the current login state.
			return keyStoreEx.readData(name, isLogined());
		} catch (IOException e) {
			throw new DataException(e);
		}
	}

	@Override
	public void writeData(String name, byte[] data, boolean needLogin) throws DataException, DeviceException, LoginException, ConnectionException {
		checkDeviceOpened();
		try {
			keyStoreEx.writeData(name, needLogin, data);
		} catch (IOException e) {
			throw new DataException(e);
		}
	}

	@Override
	public void deleteData(String name) throws DataException, DeviceException, LoginException, ConnectionException {
		checkDeviceOpened();
		keyStoreEx.deleteData(name);
	}

	/**
	 * 数据文件名，未登录时只列出无须登录即可读取的
	 */
	@Override
	public String[] enumData() throws DataException, DeviceException {
		checkDeviceOpened();
		List<String> names = new ArrayList<String>();
		for (String f : keyStoreEx.enumData(isLogined())) {
			// 去掉 ".0.dat"/".1.dat" 后缀，口令配置不是数据
			String name = f.substring(0, f.length() - 6);
			if (!name.equals(SO_CONFIG)) {
				names.add(name);
			}
		}
		return names.toArray(new String[0]);
	}
}
