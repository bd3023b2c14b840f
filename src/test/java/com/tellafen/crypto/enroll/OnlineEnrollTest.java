/*
 * Runs OnlineEnroll end to end against an enrolment server started on a free loopback port, with a
 * newly written empty BKS keystore opened and logged in as device 0. Each test gets an accept
 * number from a request* call fed by form. It may fetch the SMS check code, which smsLog captures
 * from the server's log into sms, and then runs the matching do* call to install certificates on
 * the device. Results are checked through ProviderManager: counts, subject names, signing,
 * decryption and server status. setUp and tearDown run around every test, so each test gets its
 * own server, keystore file and log handler registration.
 */
package com.tellafen.crypto.enroll;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll.OnlineStatus;
import com.tellafen.crypto.enroll.server.ServerManager;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptInfo;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;
import com.tellafen.crypto.enroll.webkit.WKCertEnroll;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.webkit.WKDevice;
import com.tellafen.crypto.webkit.WKManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.enroll.EnrollServer;

/**
 * Online enrolment as the app runs it, against the stand-in CA server on a free loopback port:
 * applications, check codes, certificates issued into a file device, and the later businesses.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineEnrollTest {

	/**
	 * Shared payload for assertSigns and assertDecrypts; the same bytes are signed and verified,
	 * or encrypted and decrypted, so the charset chosen by getBytes does not matter.
	 */
	private static final byte[] DATA = "待签名的数据".getBytes();
	/**
	 * The keystore is stored with this password and the device is logged in with it, so the file
	 * provider's keystore password doubles as the device PIN.
	 */
	private static final String PIN = ProviderFile.KEYSTORE_PASSWORD;

	private Activity activity;
	private ProviderManager manager;
	private HttpServer server;
	private String url;
	private OnlineEnroll enroll;
	private Device device;
	/**
	 * Last check code read from the server's log; it stays null until a log record arrives, and
	 * each new record overwrites it.
	 */
	private String sms;

	/**
	 * Keeps the text after the last space of each record, e.g. "... 123456" gives "123456"; a
	 * message with no space is kept whole, since lastIndexOf gives -1 and substring(0) returns
	 * everything.
	 */
	private final java.util.logging.Handler smsLog = new java.util.logging.Handler() {
		@Override
		public void publish(LogRecord record) {
			sms = record.getMessage().substring(record.getMessage().lastIndexOf(' ') + 1);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).create().get();
		manager = ProviderManager.Factory.getInstance(activity);
		// The manager is a per-context singleton, so reset and clearProviders drop devices and
		// providers left by earlier tests before crypto.xml is loaded again.
		manager.reset();
		manager.clearProviders();
		manager.addProvidersFromLocal(activity, "crypto.xml");
		// Port 0 lets the system pick a free port, and the URL is built from the port the server
		// actually bound.
		server = EnrollServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/Service/interface";
		enroll = new OnlineEnroll(activity, url);
		// Registered before any request so that the check code logged by the server during
		// getCheckCode reaches smsLog.
		Logger.getLogger("standin.enroll").addHandler(smsLog);

		// an empty keystore file as the device, logged in
		KeyStore ks = KeyStore.getInstance("BKS", "BC");
		// Loading with null input creates an empty keystore, so the device starts with no
		// containers or certificates.
		ks.load(null, null);
		File root = new File(activity.getFilesDir(), "tellafen");
		root.mkdirs();
		// The file must be written before getDevice(0), which the tests then treat as this
		// keystore.
		FileOutputStream out = new FileOutputStream(new File(root, "alice.keystore"));
		ks.store(out, PIN.toCharArray());
		out.close();
		device = manager.getDevice(0);
		device.open();
		device.login(PIN);
	}

	@After
	public void tearDown() {
		Logger.getLogger("standin.enroll").removeHandler(smsLog);
		server.stop(0);
	}

	/**
	 * Builds the application fields shared by every test; tokenType "0" yields an RSA certificate
	 * and "1" an SM2 one, as the first two tests assert.
	 */
	private RequestForm form(String tokenType) {
		RequestForm form = new RequestForm();
		form.SetStringItem("ProjectID", "P1");
		form.SetStringItem("DivID", "个人");
		form.SetStringItem("UserName", "张三");
		form.SetStringItem("OperatorName", "李四");
		form.SetStringItem("OperatorPhone", "13800000000");
		form.SetStringItem("IdentityCard", "110101199003070017");
		form.SetStringItem("appopenmoney", "0");
		form.SetStringItem("TOKENTYPE", tokenType);
		return form;
	}

	private static String today() {
		// Six digits in the order day, month, two-digit year; the server accepts this as the check
		// code when no SMS code has been requested.
		return new SimpleDateFormat("ddMMyy").format(new Date());
	}

	/** The app's blank-device flow: no SMS, today's date as the check code */
	private String enrolSm2() throws Exception {
		String acceptNo = enroll.requestNew(form("1"));
		enroll.doNew(acceptNo, device, today(), "张三", false);
		return acceptNo;
	}

	private static void assertSigns(Cert cert) throws Exception {
		byte[] signature = cert.sign(DATA);
		assertTrue(cert.verifySignature(cert.isSM2Cert() ? "SM3WithSM2" : "SHA1WithRSA", DATA, signature));
	}

	private static void assertDecrypts(Cert cert) throws Exception {
		// crypt(false, ...) decrypts, so this is a round trip through the certificate's public-key
		// encryption and the device's private key.
		assertArrayEquals(DATA, cert.crypt(false, cert.extAsymEnCrypt(DATA)));
	}

	private String certcn(String acceptNo) throws Exception {
		// Asking for the "certcn" column returns one entry whose data is the subject name the
		// server assigned to the application.
		return ((ApplyData) enroll.getApplyData(acceptNo, "certcn").getApplyDatas().get(0)).getColumnData();
	}

	@Test
	public void newRsaCertWithTheSmsCodeIsInstalledListedAndUsable() throws Exception {
		String acceptNo = enroll.requestNew(form("0"));
		// New-certificate accept numbers carry the business prefix "04"; postpone numbers carry
		// "05".
		assertTrue(acceptNo.startsWith("04"));
		enroll.getCheckCode(acceptNo);
		// getCheckCode makes the server log the code, which smsLog has copied into sms by the time
		// the call returns.
		assertNotNull(sms);
		enroll.certInstallCheck(acceptNo, sms);
		enroll.doNew(acceptNo, device, sms, "张三", true);

		// One application installs a sign and an encryption certificate, so each count goes from 0
		// to 1.
		assertEquals(1, manager.getSignCertCount());
		assertEquals(1, manager.getEncryptCertCount());
		Cert sign = manager.getSignCert(0);
		assertTrue(sign.isRSACert());
		// The installed subject item must equal the server's certcn for this accept number, which
		// ties the certificate to the application.
		assertEquals(certcn(acceptNo), sign.getSubjectItem(7, 0));
		assertSigns(sign);
		assertDecrypts(manager.getEncryptCert(0));
		assertEquals(OnlineStatus.Completed, enroll.getStatus(acceptNo));
	}

	@Test
	public void newSm2CertFromThePublicKeyBlobIsInstalledListedAndUsable() throws Exception {
		String acceptNo = enrolSm2();
		assertEquals(1, manager.getSignCertCount());
		Cert sign = manager.getSignCert(0);
		assertTrue(sign.isSM2Cert());
		assertTrue(certcn(acceptNo).startsWith("张三"));
		assertEquals(certcn(acceptNo), sign.getSubjectItem(7, 0));
		assertSigns(sign);
		assertDecrypts(manager.getEncryptCert(0));
	}

	@Test
	public void postponeReissuesForTheKeysOnTheDevice() throws Exception {
		enrolSm2();
		Cert old = manager.getSignCert(0);
		// The first enrolment's container is the one holding the keys that postpone reissues
		// certificates for.
		Container container = manager.listContainer().get(0);
		String acceptNo = enroll.requestPostpone(form("1"));
		assertTrue(acceptNo.startsWith("05"));
		enroll.doPostpone(acceptNo, today(), container, "张三", false);

		// reset makes the manager list certificates again from the device, so the counts show
		// replacement rather than addition.
		manager.reset();
		assertEquals(1, manager.getSignCertCount()); // the reissued certs replace the old ones
		assertEquals(1, manager.getEncryptCertCount());
		Cert renewed = manager.getSignCert(0);
		// The reissued certificate has a new serial but the old public key and subject, so
		// postpone kept the key pair and only renewed the certificate.
		assertNotEquals(old.getSerialNumber(), renewed.getSerialNumber());
		assertEquals(old.getPubKeyB64(), renewed.getPubKeyB64());
		assertEquals(old.getSubjectItem(7, 0), renewed.getSubjectItem(7, 0));
		renewed.getContainer().getDevice().login(PIN); // reset closed the device
		assertSigns(renewed);
		assertDecrypts(manager.getEncryptCert(0));
		assertEquals(OnlineStatus.Completed, enroll.getStatus(acceptNo));
	}

	@Test
	public void regainAndRenewIssueNewKeysUnderTheSameName() throws Exception {
		String first = enrolSm2();
		String regain = enroll.requestRegain(form("1"));
		enroll.doRegain(regain, device, today(), "张三", false);
		String renew = enroll.requestRenew(form("1"));
		enroll.doRenew(renew, device, today(), "张三", true);

		// Each of the three enrolments on the same device adds a sign certificate: 1 + 1 + 1 = 3.
		assertEquals(3, manager.getSignCertCount());
		assertEquals(certcn(first), certcn(regain));
		assertEquals(certcn(first), certcn(renew));
		for (int i = 0; i < 3; i++) {
			assertEquals(certcn(first), manager.getSignCert(i).getSubjectItem(7, 0));
		}
		// Regain generated a new key pair, so its public key differs from the first enrolment's.
		assertNotEquals(manager.getSignCert(0).getPubKeyB64(), manager.getSignCert(1).getPubKeyB64());
	}

	@Test
	public void unlockResetsThePin() throws Exception {
		enrolSm2();
		String acceptNo = enroll.requestUnlock(form("1"));
		// An unlock application starts out as UnInstall and becomes Completed only after doUnlock.
		assertEquals(OnlineStatus.UnInstall, enroll.getStatus(acceptNo));
		enroll.doUnlock(acceptNo, today(), device, "654321");
		// Logging in with the new PIN and then signing shows that doUnlock replaced the PIN and
		// kept the keys.
		device.login("654321");
		assertSigns(manager.getSignCert(0));
		assertEquals(OnlineStatus.Completed, enroll.getStatus(acceptNo));
	}

	@Test
	public void refusalsCarryTheServersMessage() throws Exception {
		String acceptNo = enroll.requestNew(form("0"));
		enroll.getCheckCode(acceptNo);
		try {
			// Picks a code that cannot equal the real one: "000000" unless that is the SMS code,
			// otherwise "111111".
			enroll.certInstallCheck(acceptNo, "000000".equals(sms) ? "111111" : "000000");
			fail();
		} catch (OnlineException e) {
			assertEquals("验证码错误", e.getDetailMessage());
		}
		try {
			// No application with this number has been made in this test, so the status query must
			// be refused.
			enroll.getStatus("04999");
			fail();
		} catch (OnlineException e) {
			assertEquals("受理号不存在", e.getDetailMessage());
		}
		try {
			// Postpone with no enrolment done in this test has no certificate to act on, and the
			// server's refusal text must be passed through.
			enroll.requestPostpone(form("1"));
			fail();
		} catch (OnlineException e) {
			assertEquals("没有可办理的证书", e.getDetailMessage());
		}
	}

	@Test
	public void formsQueriesAndChargePlans() throws Exception {
		String acceptNo = enrolSm2();
		// For project P1 and business "04", entry 4 of the form list is the DivID column, which
		// offers two values.
		assertEquals("DivID", enroll.getApplyForm("P1", "04").getFormlist().get(4).getColumnName());
		assertEquals(2, enroll.getApplyForm("P1", "04").getFormlist().get(4).getColumnValues().size());
		boolean hasName = false;
		for (Object data : enroll.getApplyDataAll(acceptNo).getApplyDatas()) {
			hasName |= "张三".equals(((ApplyData) data).getColumnData());
		}
		assertTrue(hasName);
		// Columns come back in the order requested, so entry 1 is UserName.
		assertEquals("张三", ((ApplyData) enroll.getApplyData(acceptNo, "certcn, UserName").getApplyDatas().get(1)).getColumnData());

		AcceptNoQueryRequest query = new AcceptNoQueryRequest();
		query.setProjectID("P1");
		query.setOperatorName("李四");
		query.setOperatorPhone("13800000000");
		query.setIdentityCard("110101199003070017");
		// Without a business type the query matches every application of this person; only one was
		// made, so the size is 1.
		assertEquals(1, enroll.acceptNoQuery(query).getInfo().size()); // no business type: all of the person's
		query.setBusinessType("04");
		List<AcceptInfo> infos = enroll.acceptNoQuery(query).getInfo();
		assertEquals(1, infos.size());
		assertEquals("3", infos.get(0).getCertStatus());
		AcceptNoQueryBySerialRequest bySerial = new AcceptNoQueryBySerialRequest();
		// The serial of the installed sign certificate maps back to the accept number that issued
		// it.
		bySerial.setSerialNumber(manager.getSignCert(0).getSerialNumber().toString());
		assertEquals(acceptNo, enroll.acceptNoQueryBySerial(bySerial).getInfos().get(0).getAcceptNo());
		// getCertList lists the subject names issued for a user name, and an unknown name gives an
		// empty list rather than an error.
		assertEquals(java.util.Arrays.asList(manager.getSignCert(0).getSubjectItem(7, 0)), enroll.getCertList("张三"));
		assertTrue(enroll.getCertList("王五").isEmpty());

		ChargePlanResponse plans = enroll.getChargePlan(acceptNo);
		assertEquals("一年", plans.getPlanInfo().get(0).getPlanName());
		// Plan "2" exists and is applied quietly; plan "9" does not and brings the server's
		// refusal.
		enroll.applyChargePlan(acceptNo, "2");
		try {
			enroll.applyChargePlan(acceptNo, "9");
			fail();
		} catch (OnlineException e) {
			assertEquals("收费套餐不存在", e.getDetailMessage());
		}
	}

	@Test
	public void alipayEndsUnpaid() throws Exception {
		String acceptNo = enroll.requestNew(form("1"));
		try {
			// Under the test runner no payment completes, so alipay must end in an OnlineException
			// carrying the cancellation message.
			enroll.alipay(new Handler(), acceptNo, 100f, 20f);
			fail();
		} catch (OnlineException e) {
			assertEquals("用户中途取消支付操作", e.getDetailMessage());
		}
	}

	@Test
	public void webPageRequestAndInstall() throws Exception {
		// A one-element array lets the anonymous WKManager store the message that WKCertEnroll
		// reports.
		final String[] error = new String[1]; // what WKCertEnroll reports to the page's manager
		WKManager wk = new WKManager(activity) {
			@Override
			public void setError(String message) {
				error[0] = message;
			}
		};
		WKCertEnroll web = new WKCertEnroll(activity);
		// Installing a reply "x" before any request must report no error through the manager.
		web.installCertResponse("PKCS7_A_PFX", "x");
		assertNull(error[0]);

		// the container type comes from the page as a string of its own
		String request = web.createCertRequest(new WKDevice(wk, device), new String("RSA"), 1024, "PKCS10", "CN=web,C=CN");
		// Passing the error as the message makes a failed assertion show the reported text.
		assertNull(error[0], error[0]);
		String acceptNo = enroll.requestNew(form("1"));
		// The install request is built by hand and sent through ServerManager so that the raw
		// reply in getLrainfo can be handed to the web installer.
		CertInstallRequest install = new CertInstallRequest();
		install.setAcceptNo(acceptNo);
		install.setCheckCode(today());
		install.setSignAlgorithm("0");
		install.setCertReq(request);
		String reply = ServerManager.getManager(activity, url).certInstall(install).getLrainfo();
		web.installCertResponse("PKCS7_A_PFX", reply);
		assertNull(error[0], error[0]);

		// The CN comes from the subject passed to createCertRequest, "CN=web,C=CN", not from the
		// server's certcn.
		assertEquals("web", manager.getSignCert(0).getSubjectItem("CN", 0));
		assertSigns(manager.getSignCert(0));
		assertDecrypts(manager.getEncryptCert(0));
		// The same reply with the format "PKCS7" is refused, and the message names the unsupported
		// format.
		web.installCertResponse("PKCS7", reply);
		assertEquals("不支持的证书回应格式:PKCS7", error[0]);
	}
}
