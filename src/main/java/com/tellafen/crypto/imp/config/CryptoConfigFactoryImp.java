/*
 * Builds a CryptoConfig from the crypto XML stream. The root's version attribute becomes a
 * Version, and each child element is turned by its tag name into a provider-specific config. The
 * resulting Config later turns each config into a Provider by its config class. The
 * createFromAssistor variants read the stream from Assistor. The three-argument variant also
 * consults a listener when the stream is missing, cannot be parsed or fails the version checks,
 * and throws PendingException when the listener answers RESULT_INSTALLING.
 */
package com.tellafen.crypto.imp.config;

import android.content.Context;

import com.tellafen.crypto.Assistor;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.imp.file.ProviderConfigFile;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.pkcs11.ProviderConfigPkcs11;
import com.tellafen.crypto.imp.pkcs11.ProviderPkcs11;
import com.tellafen.crypto.imp.lmblue.ProviderConfigLmblue;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;
import com.tellafen.crypto.imp.lmkj.ProviderLmkj;
import com.tellafen.crypto.imp.lmtf.ProviderConfigLmtf;
import com.tellafen.crypto.imp.lmtf.ProviderLmtf;
import com.tellafen.crypto.imp.securecore.ProviderConfigSecureCore;
import com.tellafen.crypto.imp.securecore.ProviderSecureCore;
import com.tellafen.crypto.imp.zfnzsim.ProviderConfigZfnzsim;
import com.tellafen.crypto.imp.zfnzsim.ProviderZfnzsim;
import com.tellafen.crypto.imp.zfsim.ProviderConfigZfsim;
import com.tellafen.crypto.imp.zfsim.ProviderZfsim;

import org.w3c.dom.Element;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 读取 crypto.xml：根元素带 version 属性，其下每个元素是一个提供者的配置，元素名即提供者类型
 * （file、pkcs11、securecore……），交给该类型的 ProviderConfigX.create 解析，并与其 Provider 类配对。
 */
public class CryptoConfigFactoryImp extends CryptoConfigFactory {

	/** listener 返回 2 表示已开始安装 */
	private static final int RESULT_INSTALLING = 2;

	@Override
	public CryptoConfig create(Context context, InputStream in) throws CryptoConfigException {
		try {
			// The whole stream is parsed into a DOM before any provider config is built; parser
			// and I/O failures fall into the generic catch below.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Config config = new Config(Version.parse(ConfigUtil.getAttribute(root, "version")));
			// A null name takes every element child, so a single unknown tag aborts the whole
			// load.
			for (Element e : ConfigUtil.childElements(root, null)) {
				config.providerConfigs.add(createProviderConfig(e, context));
			}
			return config;
		} catch (CryptoConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoConfigException(e);
		}
	}

	private ProviderConfig createProviderConfig(Element e, Context context) throws CryptoConfigException {
		String type = e.getTagName();
		// Tag names match case-sensitively, and file is the only type whose config also needs the
		// Android context.
		if (type.equals("file")) {
			return ProviderConfigFile.create(e, context);
		} else if (type.equals("pkcs11")) {
			return ProviderConfigPkcs11.create(e);
		} else if (type.equals("securecore")) {
			return ProviderConfigSecureCore.create(e);
		} else if (type.equals("lmkj")) {
			return ProviderConfigLmkj.create(e);
		} else if (type.equals("lmtf")) {
			return ProviderConfigLmtf.create(e);
		} else if (type.equals("lmblue")) {
			return ProviderConfigLmblue.create(e);
		} else if (type.equals("zfsim")) {
			return ProviderConfigZfsim.create(e);
		} else if (type.equals("zfnzsim")) {
			return ProviderConfigZfnzsim.create(e);
		}
		// Any other tag name ends loading, with that name in the detail message.
		CryptoConfigException ex = new CryptoConfigException();
		ex.setDetailMessage("unknown provider " + type);
		throw ex;
	}

	/**
	 * Picks the Provider class by config class. The first matching instanceof wins, so the order
	 * of branches matters only if one config class extends another.
	 */
	private static Provider createProvider(ProviderConfig c) {
		if (c instanceof ProviderConfigFile) {
			return new ProviderFile((ProviderConfigFile) c);
		} else if (c instanceof ProviderConfigPkcs11) {
			return new ProviderPkcs11((ProviderConfigPkcs11) c);
		} else if (c instanceof ProviderConfigSecureCore) {
			return new ProviderSecureCore((ProviderConfigSecureCore) c);
		} else if (c instanceof ProviderConfigLmtf) {
			return new ProviderLmtf((ProviderConfigLmtf) c);
		} else if (c instanceof ProviderConfigLmkj) {
			// lmkj 与 lmblue（蓝牙的龙脉设备，没有自己的提供者）
			return new ProviderLmkj((ProviderConfigLmkj) c);
		} else if (c instanceof ProviderConfigZfsim) {
			return new ProviderZfsim((ProviderConfigZfsim) c);
		} else if (c instanceof ProviderConfigZfnzsim) {
			return new ProviderZfnzsim((ProviderConfigZfnzsim) c);
		}
		throw new IllegalArgumentException("unknown provider config " + c.getName());
	}

	/**
	 * Plain variant: any Assistor initialization failure becomes a CryptoConfigException, and no
	 * listener or version check is involved.
	 */
	public CryptoConfig createFromAssistor(Context context) throws CryptoConfigException {
		try {
			return create(context, Assistor.getCryptoConfig(context));
		} catch (InitAssistorException e) {
			throw new CryptoConfigException(e);
		}
	}

	/**
	 * At each of the three failure points, only a listener answer of RESULT_INSTALLING turns the
	 * failure into PendingException. Any other value lets the original kind of failure through.
	 */
	public CryptoConfig createFromAssistor(Context context, CryptoConfigListener listener, VersionChecker checker)
			throws CryptoConfigException, VersionCheckException, PendingException {
		InputStream in;
		try {
			in = Assistor.getCryptoConfig(context);
		} catch (InitAssistorException e) {
			if (listener.onNotFoundConfig(context) == RESULT_INSTALLING) {
				throw new PendingException();
			}
			throw new CryptoConfigException(e);
		}
		Config config;
		try {
			// The cast holds because create in this class always returns a Config.
			config = (Config) create(context, in);
		} catch (CryptoConfigException e) {
			if (listener.onConfigParseError(context) == RESULT_INSTALLING) {
				throw new PendingException();
			}
			throw e;
		}
		// The overall version is checked first. The && then stops calling checkProviderVersion
		// after the first failure; for example, if the second of three provider configs fails, the
		// third is never checked.
		boolean passed = checker.checkVersion(config.version);
		for (ProviderConfig c : config.providerConfigs) {
			passed = passed && checker.checkProviderVersion(c);
		}
		if (!passed) {
			if (listener.onVersionCheckFailed(context) == RESULT_INSTALLING) {
				throw new PendingException();
			}
			throw new VersionCheckException();
		}
		return config;
	}

	/**
	 * Holds the parsed version and the provider configs in file order. createProviders builds new
	 * Provider objects on each call, one per config, in that same order.
	 */
	private static class Config implements CryptoConfig {
		private final Version version;
		private final List<ProviderConfig> providerConfigs = new ArrayList<ProviderConfig>();

		Config(Version version) {
			this.version = version;
		}

		@Override
		public List<Provider> createProviders() {
			List<Provider> providers = new ArrayList<Provider>();
			for (ProviderConfig c : providerConfigs) {
				providers.add(createProvider(c));
			}
			return providers;
		}
	}
}
