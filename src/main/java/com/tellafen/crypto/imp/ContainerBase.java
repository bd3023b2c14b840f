/*
 * Abstract base for containers that keeps the owning Device and builds shared behaviour on the
 * subclasses' abstract methods. It picks a default signer from getType and matches algorithm names
 * against supportSignAlgs. It logs in through the device only when the device is not yet logged
 * in. It also forwards container changes to the device listener registered with the provider's
 * manager, when there is one. Key generation, key and certificate import, certificate lookup and
 * the crypto objects come from subclasses.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;

public abstract class ContainerBase implements Container {
	
	private Device device;
	
	public ContainerBase(Device device) {
		this.device = device;
	}
		
	@Override
	public Device getDevice() {
		return device;
	}

	
	@Override
	public Signer createSigner() throws SignException, LoginException, ConnectionException {
		Signer signer = null;
		if (this.getType().equals("RSA")) {
			signer = this.createSigner("SHA1WithRSA");
		} else if (this.getType().equals("SM2")) {
			signer = this.createSigner("SM3WithSM2");
		} else {
			throw new SignException();
		}
		return signer;
	}

	@Override
	public boolean isSupportSignAlg(String signAlgName) {
		// Exact, case-sensitive match; an empty list returns false.
		String[] algs = supportSignAlgs();
		for (int i = 0; i < algs.length; i++) {
			if (algs[i].equals(signAlgName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void login(Login login) throws LoginException, ConnectionException {
		// Skipped once the device is logged in, so repeated calls do not log in again; the Login
		// gets the provider's context before it runs against this container.
		if (!getDevice().isLogined()) {
			login.setContext(getDevice().getProvider().getContext());
			login.login(getDevice(), this);
		}
	}

	@Override
	public void login() throws LoginException, ConnectionException {
		if (!getDevice().isLogined()) {
			// Uses the device's default Login when the caller supplies none.
			login(getDevice().getDefaultLogin());
		}
	}
	
	protected void notifyContainerChanged(Container container) {
		// The listener is optional; with none registered, the change is not reported.
		DeviceListener listener = device.getProvider().getManager().getDeviceListener();
		if(listener != null) {
			listener.onContainerDataChanged(container);
		}
	}
	
	
	@Override
	public abstract AsymCrypter createAsymCrypter(boolean enable) throws AsymCryptException, LoginException, ConnectionException;

	@Override
	public abstract Signer createSigner(String alg) throws SignException, LoginException, ConnectionException;

	@Override
	public abstract void generateKeyPair(int bitlen) throws GenKeyPairException, LoginException, ConnectionException;

	@Override
	public abstract Cert getCert(boolean authCert) throws NoCertExistException;

	@Override
	public abstract byte[] getPubKey(boolean pubKey) throws ContainerException;

	@Override
	public abstract String getType();

	@Override
	public abstract void importKeyPair(byte[] oldEKeyPair, byte[] cert)	throws ImportKeyPairException, LoginException;

	@Override
	public abstract void importWappedKeyPair(String pkAlgName, byte[] wrappedKey, byte[] oldEKeyPair, byte[] cert)
			throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException, ConnectionException;

	@Override
	public abstract void setCert(boolean encType, Cert cert) throws ImportCertException, LoginException, ConnectionException;

	@Override
	public abstract String[] supportSignAlgs();
}
