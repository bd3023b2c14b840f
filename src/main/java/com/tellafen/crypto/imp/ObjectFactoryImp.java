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

/**
 * 加密模块对象工厂的实现，由 ObjectFactory 通过反射加载
 */
public class ObjectFactoryImp extends ObjectFactory {

	@Override
	public Digest createDigest() {
		return null;
	}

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
