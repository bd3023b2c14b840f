/*
 * Manages a set of crypto providers and gathers their devices, containers and certificates so a
 * caller can pick one. Providers are added with duplicates skipped by config name, and each gets
 * this manager and the current Android context. initialize starts the UI thread and initializes
 * each provider once. Data then moves down a chain: listDevice asks every provider for devices,
 * listContainer opens every device and collects its containers, and listCert pulls certificates
 * out of those containers. The cached lists stay null until first needed, and each accessor fills
 * any missing earlier stage first. closeAllDevice and reset drop the caches so the next query
 * rebuilds them.
 */
package com.tellafen.crypto.imp;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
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
import com.tellafen.crypto.imp.config.CryptoConfigFactoryImp;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.securecore.ProviderSecureCore;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;
import com.tellafen.crypto.imp.ui.DefaultDeviceSelect;
import com.tellafen.crypto.imp.ui.DefaultLogin;
import com.tellafen.crypto.imp.ui.DefaultProgress;
import com.tellafen.crypto.imp.ui.UIThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProviderManagerImp implements ProviderManager{
	/**
	 * Order matters: devices, and so containers and certificates, are gathered in this list's
	 * order.
	 */
	private List<Provider> providers = new ArrayList<Provider>();
	/**
	 * The three caches below use null to mean "not loaded yet", which is what triggers lazy
	 * loading in the list and get methods.
	 */
	private List<Device> devices;
	private List<Container> containers;
	private List<Cert> certs;
	/**
	 * One slot is shared by selectCert, selectSignCert and selectEncryptCert, so a sign selection
	 * can be replaced by a later encrypt selection.
	 */
	private Cert selectCert = null;
	private Device selectDevice = null;
	private Context context;
	private boolean inited = false;
	private Login defaultLogin = null;
	private Progress defaultProgress = null;
	private boolean enableProgress = false;
	private String license;
	private DeviceListener listener;
	
	
	@Override
	public void clearProviders() {
		providers.clear();
	}
	
	@Override
	public void addProvider(Provider provider) {
		// Manager and context are set before the duplicate check, so a rejected duplicate is still
		// wired to this manager.
		provider.setManager(this);
		provider.setContext(context);
		for(Provider p:providers)
		{
			// Providers are matched by config name and the first one added wins. A later provider
			// with the same name is silently ignored.
			if(p.getConfig().getName().equals(provider.getConfig().getName())) return;
		}
		providers.add(provider);
	}
	
	@Override
	public void addProviders(List<Provider> providers) {
		for(Provider p:providers)
		{
			addProvider(p);
		}
	}
	
	@Override
	public List<Provider> getProviders() {
		return providers;
	}
	
	@Override
	public void setProviders(List<Provider> providers) {
		// Unlike addProvider, no duplicate check is done here. The given list object itself
		// becomes the manager's list, so later addProvider or clearProviders calls change the
		// caller's list too.
		for(Provider p:providers)
		{
			p.setContext(context);
			p.setManager(this);
		}
		this.providers = providers;
	}
	
	@Override
	public void addProvidersFromAssistor(Context context)
			throws CryptoConfigException {
		addProviders(new CryptoConfigFactoryImp().createFromAssistor(context).createProviders());
	}


	@Override
	public void addProvidersFromAssistor(Context context,
			CryptoConfigListener listener, VersionChecker checker)
			throws CryptoConfigException, VersionCheckException, PendingException {
		addProviders(new CryptoConfigFactoryImp().createFromAssistor(context,listener,checker).createProviders());
	}

	@Override
	public void addProvidersFromLocal(Context context, String filename) throws CryptoException, CryptoConfigException, IOException
	{
		// The file is read from the app's assets through the config factory. Providers it creates
		// still pass through addProvider's duplicate check.
		CryptoConfig config = CryptoConfigFactory.getInstance(context).create(context, context.getAssets().open(filename));
		addProviders(config.createProviders());
	}

	@Override
	public void addProvidersFromConfig(CryptoConfig config) {
		addProviders(config.createProviders());
	}
	
	@Override
	public void bindDevice(List<String> deviceType, List<String> deviceName) {
		for(Provider p:providers)
		{
			// The binding is passed to every provider as given. Each provider decides what the two
			// lists mean.
			p.bindDevice(deviceType, deviceName);
		}
	}

	@Override
	public void setDefaultLogin(Login login) {
		defaultLogin = login;
	}

	@Override
	public Login getDefaultLogin() {
		// When no login is set, a fresh DefaultLogin is built on every call and never stored.
		return defaultLogin != null?defaultLogin:new DefaultLogin();
	}

	@Override
	public Progress getDefaultProgress() {
		// The context is reapplied on each call, so a progress set before setContext still picks
		// up the later context.
		if(defaultProgress != null)
		{
			defaultProgress.setContext(context);			
		}
		else
		{
			// The default is created lazily and stored, so later calls reuse the same instance.
			setDefaultProgress(new DefaultProgress());
		}
		return defaultProgress;
	}

	@Override
	public void setDefaultProgress(Progress defaultProgress) {
		this.defaultProgress = defaultProgress;
		this.defaultProgress.setContext(context);
	}
	
	@Override
	public boolean isEnableProgress() {
		return enableProgress;
	}
	
	@Override
	public void setEnableProgress(boolean enableProgress) {
		this.enableProgress = enableProgress;
	}
	
	@Override
	public void reset() {
		// closeAllDevice clears the caches only when devices exist. The lines below clear
		// containers and certs, and both selections, even when nothing was listed.
		this.closeAllDevice();
		containers = null;
		certs = null;
		selectCert = null;
		selectDevice = null;
	}
	
	@Override
	public void setContext(Context context) {
		// Runs on every setContext call before the context is stored and pushed to each provider.
		ObjectFactoryImp.installProviders();
		this.context = context;
		for(Provider p:providers)
		{
			p.setContext(context);
		}
	}
	
	@Override
	public void setLicense(String license) throws CryptoConfigException {
		this.license = license;
		// Uses the context from the last setContext call, so setContext should come first.
		LICENSE.getInstance().setContext(context);
		LICENSE.getInstance().setLicense(license);
	}
	
	
	public String getLicense() {
		return license;
	}

	@Override
	public void initialize(){
		Log.d("inited manager", String.valueOf(inited));

		// With no providers, inited stays false, so every later listDevice call enters here again
		// and returns at once.
		if(isInited() ||  providers.isEmpty())
		{
			return;
		}
		UIThread.startUIThread();
		if(isEnableProgress())
		{
			// Progress is shown only when enabled through setEnableProgress. It is closed again
			// after the loop.
			getDefaultProgress().beginProgress("初始化中", "正在初始化数字证书驱动...",0);
		}
		Log.d("Providers", providers.toString());

		for(Provider p:providers)
		{
			Log.d("Provider", p.toString());
			p.initialize();
		}
		if(isEnableProgress())
		{
			getDefaultProgress().endProgress();
		}

		// Set only after every provider's initialize has returned, which makes later calls no-ops.
		inited = true;

	}
	
	public UIThread getUIThread() {
		return UIThread.getUIThread();
	}
	
	@Override
	public void finalize() {
		if(inited)
		{
			for(Provider p:providers)
			{
				p.finalize();
			}		
		}
		UIThread.stopUIThread();
		inited = false;
	}
	
	@Override
	public boolean isInited() {
		return inited;
	}

	@Override
	public List<Device> listDevice(){
		if(!inited) initialize();
		// Devices from an earlier listing are closed, and containers and certs dropped, before
		// building a fresh list. Otherwise they would stay open and point at stale devices.
		closeAllDevice();
		devices = new ArrayList<Device>();
		for(Provider p:providers)
		{
			List<? extends Device> ds = p.listDevices();
			for(Device d:ds)
			{
				devices.add(d);
			}
		}
		return devices;
	}
		


	@Override
	public List<Device> getDevices() {
		return devices;
	}


	@Override
	public List<Container> getContainers() {
		return containers;
	}

	@Override
	public List<Cert> getCerts() {
		return certs;
	}
	
	@Override
	public void closeAllDevice() {
		if(devices != null)
		{
			for(Device d:devices)
			{
				d.close();
			}
			devices = null;
			certs = null;
			containers = null;
		}
	}
	
	@Override
	public List<Container> listContainer() throws DeviceException, ConnectionException {
		// When nothing is listed yet, the device chain runs first, starting with initialize if
		// needed.
		if(devices == null) listDevice();
		containers = new ArrayList<Container>();
		for(Device d:devices)
		{
			// Every device is opened before its containers are read. The devices stay open until
			// closeAllDevice.
			d.open();
			List<? extends Container> cs = d.listContainer();
			for(Container c:cs)
			{
				containers.add(c);
			}
		}
		return containers;
	}
	
	@Override
	public List<Cert> listCert() throws DeviceException, ConnectionException {
		if(containers == null) listContainer();
		certs = new ArrayList<Cert>();
		// For each container, the cert for true is added and then the cert for false. For example,
		// two containers holding both give four certs in order c1 true, c1 false, c2 true, c2
		// false. Any exception is swallowed, so a container missing one cert still contributes the
		// other.
		for(Container c:containers)
		{
			try {
				if(c.getCert(true) != null)
				{
					certs.add(c.getCert(true));
				}
			} catch (Exception e) {
			}
			try {
				if(c.getCert(false) != null)
				{
					certs.add(c.getCert(false));
				}
			} catch (Exception e) {
			}	
		}
		return certs;
	}
	
	private void checkCertLoaded() throws DeviceException, ConnectionException
	{
		// Loads certs, containers and devices in a chain, running only the stages still null.
		if(certs == null) listCert();
	}
	
	@Override
	public int getCertCount() throws DeviceException, ConnectionException {
		checkCertLoaded();
		return getCerts().size();
	}

	@Override
	public Cert getCert(int index) throws DeviceException,
			NoCertExistException, ConnectionException {
		checkCertLoaded();
		// Checked here so an out-of-range index gives NoCertExistException instead of the list's
		// own index exception.
		if(index < 0 || index >= certs.size()) throw new NoCertExistException();
		return getCerts().get(index);
	}

	@Override
	public int getSignCertCount() throws DeviceException, ConnectionException {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		for(Cert c:certs)
		{
			if(c.isSignCert()) count++; 
		}
		return count;
	}

	/**
	 * Index counts only sign certs, not overall positions. For example, with certs [encrypt, sign,
	 * sign], index 1 returns the cert at overall position 2. A negative or too-large index never
	 * matches and ends in NoCertExistException.
	 */
	@Override
	public Cert getSignCert(int index) throws DeviceException,
			NoCertExistException, ConnectionException {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		for(Cert c:certs)
		{
			if(c.isSignCert())
			{
				if(count == index) return c;
				else count++;
			}
		}
		throw new NoCertExistException();	
	}

	@Override
	public int getEncryptCertCount() throws DeviceException,
			ConnectionException {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		for(Cert c:certs)
		{
			if(c.isEncryptCert()) count++; 
		}
		return count;
	}

	/**
	 * Works like getSignCert but counts only certs whose isEncryptCert is true.
	 */
	@Override
	public Cert getEncryptCert(int index) throws DeviceException,
			NoCertExistException, ConnectionException {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		for(Cert c:certs)
		{
			if(c.isEncryptCert())
			{
				if(count == index) return c;
				else count++;
			}
		}
		throw new NoCertExistException();	
	}

	@Override
	public Cert getSelectCert() {
		return selectCert;
	}

	@Override
	public Device getSelectDevice() {
		return selectDevice;
	}

	@Override
	public Cert selectCert(boolean reSelect,CertSelect certSelect) throws NoCertExistException,
	DeviceException, CancelException, ConnectionException {
		checkCertLoaded();
		// The stored selection is kept unless reSelect is true. With no matches the selection is
		// cleared and NoCertExistException is thrown. With exactly one match it is chosen without
		// showing certSelect. With more, certSelect returns an index into the copied list.
		if(reSelect || selectCert == null)
		{
			int count = getCertCount();
			if(count == 0) 
			{
				selectCert = null;
				throw new NoCertExistException();
			}
			else if(count == 1)
			{
				selectCert = getCert(0);
				return selectCert;
			}
			else
			{
				List<Cert> certs = new ArrayList<Cert>();
				for(int i=0;i<count;i++)
				{
					certs.add(getCert(i));
				}
				certSelect.setContext(context);
				// The returned index is used directly in certs.get.
				int result = certSelect.select(certs);
				selectCert = certs.get(result);
				return selectCert;
			}
		}
		else
		{
			return selectCert;
		}
	}

	@Override
	public Cert selectCert(boolean reSelect) throws NoCertExistException,
			DeviceException, CancelException, ConnectionException {
		return selectCert(reSelect,new DefaultCertSelect());
	}

	@Override
	public Cert selectSignCert(boolean reSelect,CertSelect certSelect)
			throws NoCertExistException, DeviceException, CancelException, ConnectionException {
		checkCertLoaded();
		// Also reselects when the current selection is not a sign cert, such as one left by
		// selectCert or selectEncryptCert.
		if(reSelect || selectCert == null || !selectCert.isSignCert())
		{
			int count = getSignCertCount();
			if(count == 0) 
			{
				selectCert = null;
				throw new NoCertExistException();
			}
			else if(count == 1)
			{
				selectCert = getSignCert(0);
				return selectCert;
			}
			else
			{
				List<Cert> certs = new ArrayList<Cert>();
				for(int i=0;i<count;i++)
				{
					certs.add(getSignCert(i));
				}
				certSelect.setContext(context);
				int result = certSelect.select(certs);
				selectCert = certs.get(result);
				return selectCert;
			}
		}
		else
		{
			return selectCert;
		}
	}

	@Override
	public Cert selectSignCert(boolean reSelect) throws NoCertExistException,
			DeviceException, CancelException {
		return selectSignCert(reSelect,new DefaultCertSelect());
	}

	@Override
	public Cert selectEncryptCert(boolean reSelect,CertSelect certSelect)
			throws NoCertExistException, DeviceException, CancelException {
		checkCertLoaded();
		// Same flow as selectSignCert, but the kept selection must be an encrypt cert.
		if(reSelect || selectCert == null || !selectCert.isEncryptCert())
		{
			int count = getEncryptCertCount();
			if(count == 0) 
			{
				selectCert = null;
				throw new NoCertExistException();
			}
			else if(count == 1)
			{
				selectCert = getEncryptCert(0);
				return selectCert;
			}
			else
			{
				List<Cert> certs = new ArrayList<Cert>();
				for(int i=0;i<count;i++)
				{
					certs.add(getEncryptCert(i));
				}
				certSelect.setContext(context);
				int result = certSelect.select(certs);
				selectCert = certs.get(result);
				return selectCert;
			}
		}
		else
		{
			return selectCert;
		}
	}

	@Override
	public Cert selectEncryptCert(boolean reSelect) throws NoCertExistException,
			DeviceException, CancelException {
		return selectEncryptCert(reSelect,new DefaultCertSelect());
	}

	@Override
	public int getDeviceCount() {
		// When nothing is listed yet, listDevice runs first, and with it initialize if needed.
		if(devices == null) listDevice();
		return devices.size();
	}

	@Override
	public Device getDevice(int index) throws NoDeviceExistException {
		if(devices == null) listDevice();
		if(index < 0 || index >= devices.size()) throw new NoDeviceExistException();
		return devices.get(index);
	}

	@Override
	public Device selectDevice(boolean reSelect,DeviceSelect deviceSelect)
			throws NoDeviceExistException, CancelException {
		if(devices == null) listDevice();
		// Same choice rules as selectCert: zero devices throws, one is taken directly, and more go
		// through deviceSelect.
		if(reSelect || selectDevice == null)
		{
			int count = getDeviceCount();
			if(count == 0) 
			{
				selectDevice = null;
				throw new NoDeviceExistException();
			}
			else if(count == 1)
			{
				selectDevice = getDevice(0);
				return selectDevice;
			}
			else
			{
				List<Device> devices = new ArrayList<Device>();
				for(int i=0;i<count;i++)
				{
					devices.add(getDevice(i));
				}
				deviceSelect.setContext(context);
				int result = deviceSelect.select(devices);
				selectDevice = devices.get(result);
				return selectDevice;
			}	
		}
		else
		{
			return selectDevice;
		}
	}

	@Override
	public Device selectDevice(boolean reSelect) throws NoDeviceExistException,
			CancelException {
		return selectDevice(reSelect,new DefaultDeviceSelect());
	}

	@Override
	public Device createFileDevice(String label, FileType type,FileDevicePosition position)
			throws DeviceException {
		Device device = null;
		// Every ProviderFile is asked in turn, so with several of them the last result is
		// returned. The result is null when there is none.
		for(Provider p:providers)
		{
			if(p instanceof ProviderFile)
			{
				device = ((ProviderFile)p).createFileDevice(label, type,position);
			}
		}
		return device;
	}
	
	@Override
	public Device createSecureCoreDevice(String keyID, String pin) throws DeviceException {
		Device device = null;
		for(Provider p:providers)
		{
			if(p instanceof ProviderSecureCore)
			{
				// As with file devices, the last ProviderSecureCore's result wins, and null is
				// returned when there is none.
				device = ((ProviderSecureCore)p).createSecureCoreDevice(keyID,pin);
			}
		}
		return device;
	}

	@Override
	public void deleteFileDevice(Device device) throws DeviceException {
		// The device is passed to every ProviderFile in the list.
		for(Provider p:providers)
		{
			if(p instanceof ProviderFile)
			{
				((ProviderFile)p).deleteFileDevice(device);
			}
		}
	}

	@Override
	public Device createFileDeviceWithPKCS12(String label, FileType type,byte[] pkcs12, String pkcs12Password,FileDevicePosition position)
			throws DeviceException {
		Device device = null;
		for(Provider p:providers)
		{
			if(p instanceof ProviderFile)
			{
				// Same last-match rule as createFileDevice, with the PKCS#12 data and password
				// passed through as given.
				device = ((ProviderFile)p).createFileDeviceWithPKCS12(label, type,pkcs12,pkcs12Password,position);
			}
		}
		return device;
	}
	
	@Override
	public void setDeviceListener(DeviceListener listener) {
		this.listener = listener;
	}
	
	@Override
	public DeviceListener getDeviceListener() {
		return listener;
	}
	
	@Override
	public Version getVersion() {
		// A new Version object is built on each call.
		return new Version(2,0);
	}
}
