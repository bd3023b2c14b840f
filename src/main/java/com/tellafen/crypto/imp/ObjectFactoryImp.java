/*
 * Supplies the default implementations that the crypto module creates through ObjectFactory: the
 * selection, message, login and progress UI pieces, certificates, the provider manager and the
 * config factory. Loading the class installs the bundled security providers first, so every object
 * made afterwards can look them up by name.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.Digest;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.MessageBox;
import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.imp.config.CryptoConfigFactoryImp;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;
import com.tellafen.crypto.imp.ui.DefaultDeviceSelect;
import com.tellafen.crypto.imp.ui.DefaultLogin;
import com.tellafen.crypto.imp.ui.DefaultMessageBox;
import com.tellafen.crypto.imp.ui.DefaultProgress;
import com.tellafen.ext.BC2Provider;

import java.security.Security;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 加密模块对象工厂的实现，由 ObjectFactory 通过反射加载
 */
public class ObjectFactoryImp extends ObjectFactory {

	static {
		// Runs once when the class loads, before any factory method can be called.
		installProviders();
	}

	/**
	 * 加密模块以 "BC" 之名使用自带的 BouncyCastle，以 "BC2" 之名使用 SM2/SM3；
	 * 系统已有同名的 "BC" 时以自带的替换它
	 */
	static synchronized void installProviders() {
		// The instanceof test fails both when no provider has the name and when another class
		// holds it. removeProvider does nothing for a missing name, and addProvider then appends
		// the bundled provider at the end of the list.
		if (!(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) instanceof BouncyCastleProvider)) {
			Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
			Security.addProvider(new BouncyCastleProvider());
		}
		// Same check for the second provider, so calling this again after both are installed
		// changes nothing.
		if (!(Security.getProvider(BC2Provider.PROVIDER_NAME) instanceof BC2Provider)) {
			Security.removeProvider(BC2Provider.PROVIDER_NAME);
			Security.addProvider(new BC2Provider());
		}
	}

	@Override
	public Digest createDigest() {
		return null;
	}

	/**
	 * Each create method builds a new instance per call; nothing is cached or shared.
	 */
	@Override
	public CertSelect createCertSelect() {
		return new DefaultCertSelect();
	}

	@Override
	public DeviceSelect createDeiveSelect() {
		return new DefaultDeviceSelect();
	}

	@Override
	public MessageBox createMessageBox() {
		return new DefaultMessageBox();
	}

	@Override
	public Cert createCert() {
		return new CertImp();
	}

	@Override
	public Login createLogin() {
		return new DefaultLogin();
	}

	@Override
	public Progress createProgress() {
		return new DefaultProgress();
	}

	@Override
	public ProviderManager createProviderManager() {
		return new ProviderManagerImp();
	}

	@Override
	public CryptoConfigFactory createCryptoConfigFactory() {
		return new CryptoConfigFactoryImp();
	}
}
