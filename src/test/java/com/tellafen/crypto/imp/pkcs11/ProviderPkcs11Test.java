/*
 * Loads a provider from the pkcs11-crypto.xml resource and checks that its token acts as a device.
 * The device opens, refuses a wrong PIN without logging in, accepts the right one, returns random
 * bytes and closes. A second test points the wrapper at a file that cannot be linked and expects
 * initialize to return false.
 */
package com.tellafen.crypto.imp.pkcs11;

import static org.junit.Assert.*;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.PasswordException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** A token behind the (stand-in) IAIK wrapper, configured by a pkcs11 element, as a device. */
@RunWith(RobolectricTestRunner.class)
public class ProviderPkcs11Test {

	@Test
	public void tokenIsADeviceThatOpensAndLogsIn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ProviderManager manager = ProviderManager.Factory.getInstance(context);
		manager.reset();
		manager.clearProviders();
		manager.addProviders(CryptoConfigFactory.getInstance(context)
				.create(context, getClass().getResourceAsStream("/pkcs11-crypto.xml")).createProviders());
		Provider provider = manager.getProviders().get(0);
		assertTrue(provider instanceof ProviderPkcs11);
		assertTrue(provider.initialize());
		// the module is initialized already (CKR 401): the provider goes on
		assertTrue(provider.initialize());

		Device device = manager.getDevice(0);
		assertTrue(device instanceof DevicePkcs11);
		// The device name comes from the configuration, while the label is reported by the token.
		assertEquals("软件令牌", device.getDeviceInfo().getDeviceName());
		assertEquals("Soft Token", device.getDeviceInfo().getLabel());
		device.open();
		try {
			device.login("000000");
			fail();
		} catch (PasswordException expected) {
		}
		assertFalse(device.isLogined());
		device.login("123456");
		assertTrue(device.isLogined());
		// getRandom returns exactly the number of bytes asked for.
		assertEquals(16, device.getRandom(16).length);
		device.close();
		assertFalse(device.isOpened());
	}

	@Test
	public void aLibraryThatCannotBeLinkedFailsTheInitialize() throws Exception {
		// A temporary file of plain text named like a library, so the wrapper finds the file but
		// cannot link it.
		File lib = File.createTempFile("libvendor", ".so");
		lib.deleteOnExit();
		Files.write(lib.toPath(), "built for another CPU".getBytes());
		Context context = RuntimeEnvironment.getApplication();
		String xml = "<crypto version=\"2.0\"><pkcs11 name=\"p11\" deviceName=\"令牌\" version=\"1.0\"><wrapper path=\""
				+ lib.getPath() + "\"/></pkcs11></crypto>";
		assertFalse(CryptoConfigFactory.getInstance(context).create(context, new ByteArrayInputStream(xml.getBytes("UTF-8")))
				.createProviders().get(0).initialize());
	}
}
