/*
 * Drives MainActivity's Cordova page under Robolectric the way cordova.js would, feeding prompt()
 * calls into the WebView's chrome client and polling for the native side's answers. setUp starts a
 * SignatureServer that is reached through the JVM HTTP proxy properties, simulates the page load,
 * resets the ProviderManager and obtains the bridge secret. exec then sends service calls tagged
 * with that secret and a fresh callback id, and answer idles the main looper and polls until that
 * id's message appears. The tests follow the Judge plugin through JudgeActivity, ApplyActivity,
 * CertDeliverActivity and StateActivity. Where needed, an EnrollServer is started whose SMS codes
 * are read from its logger, and BKS keystores are written where the file device looks for them.
 */
package com.quasadex.yizhengqian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvalin.cordova.urlopener.OpenerActivity;
import com.quasadex.yizhengqian.activities.ApplyActivity;
import com.quasadex.yizhengqian.activities.ApplyBlankActivity;
import com.quasadex.yizhengqian.activities.CertDeliverActivity;
import com.quasadex.yizhengqian.activities.JudgeActivity;
import com.quasadex.yizhengqian.activities.StateActivity;
import com.quasadex.yizhengqian.utils.CertUtil;
import com.quasadex.yizhengqian.utils.PreferenceUtils;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.quasadex.yizhengqian.http.MyUrl;
import com.sun.net.httpserver.HttpServer;
import com.tellafen.identity.TxSDKActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org2.bouncycastle.jce.X509KeyUsage;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.x509.X509V3CertificateGenerator;
import standin.enroll.EnrollServer;
import standin.signature.SignatureServer;

/** The app as its Cordova page calls it: through the prompt bridge of the WebView into PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Reported as the page's URL by the simulated load callbacks and by every prompt.
	 */
	private static final String PAGE = "file:///android_asset/www/index.html";
	/**
	 * signatureServer.signed looks up the stored signing results by this number, and signJson
	 * sends it as source.
	 */
	private static final String APP_NO = "YZQ20240001"; // in the stand-in's sample documents

	private SignatureServer signatureServer;
	private HttpServer enrollServer;
	/**
	 * Written by smsLog on whichever thread logs, and polled by the apply test; it stays null
	 * until a code is logged.
	 */
	private String smsCode;
	private final Handler smsLog = new Handler() { // the enrolment stand-in "sends" SMS codes to its log
		@Override
		public void publish(LogRecord record) {
			// Only messages with this prefix carry a code. The greedy regex drops everything up to
			// the last ": ", keeping what follows it.
			if (record.getMessage().startsWith("SMS check code")) {
				smsCode = record.getMessage().replaceAll(".*: ", "");
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	private MainActivity activity;
	private WebView webView;
	/**
	 * The bridge secret returned by gap_init; every exec and poll must carry it.
	 */
	private String secret;
	/**
	 * A counter that makes each callback id unique: the first Judge call gets Judge1, the next
	 * Judge2, and so on.
	 */
	private int calls;
	private final StringBuilder messages = new StringBuilder(); // from the native side, not yet read

	@Before
	public void setUp() throws Exception {
		signatureServer = new SignatureServer(SignatureServer.sampleDocuments());
		// CertCheckAndSign names a fixed address: it reaches the stand-in as a proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + signatureServer.start(0));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(100);
		// the page loads as in a WebView (Robolectric's loads nothing), so Cordova's load timeout stays quiet
		shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
		ProviderManager manager = ProviderManager.Factory.getInstance(activity);
		// Called in every setUp, so each test starts from the same provider manager state.
		manager.reset();
		manager.clearProviders();
		// An empty message with gap_init:0 answers with the secret as a numeric string, which exec
		// later parses with Integer.parseInt.
		secret = prompt("", "gap_init:0");
	}

	@After
	public void tearDown() {
		// The proxy properties are JVM-wide, so they are cleared after each test. signatureServer
		// is always stopped; enrollServer only exists if startEnrolment ran.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		signatureServer.stop();
		if (enrollServer != null) {
			enrollServer.stop(0);
			Logger.getLogger("standin.enroll").removeHandler(smsLog);
		}
	}

	private void startEnrolment() throws Exception {
		enrollServer = EnrollServer.start(0);
		// The handler is attached so smsCode gets filled. ONLINE_URL is assigned through the
		// class, so every reader of MyUrl.ONLINE_URL sees the server's port from here on.
		Logger.getLogger("standin.enroll").addHandler(smsLog);
		MyUrl.ONLINE_URL = "http://127.0.0.1:" + enrollServer.getAddress().getPort() + "/Service/interface";
	}

	/** What cordova.js does with prompt(): the bridge answers through the chrome client */
	private String prompt(String message, String defaultValue) {
		// answer[0] is read right after onJsPrompt returns, so it holds a value only if the
		// receiver was called before then; otherwise null is returned.
		final String[] answer = new String[1];
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, message, defaultValue,
				new JsPromptResult(new JsResult.ResultReceiver() {
					@Override
					public void onJsResultComplete(JsResult result) {
						answer[0] = ((JsPromptResult) result).getStringResult();
					}
				}));
		return answer[0];
	}

	/** cordova.exec(service, action, args): answers the callback id */
	private String exec(String service, String action, Object... args) {
		// The pre-increment makes the first id of a service its name followed by 1.
		String id = service + ++calls;
		// The message is the args as a JSON array, and the default value is gap: followed by
		// [secret, service, action, id]. The prompt's return value is kept in messages, since an
		// immediate reply may already carry an answer.
		messages.append(prompt(new JSONArray(java.util.Arrays.asList(args)).toString(),
				"gap:" + new JSONArray().put(Integer.parseInt(secret)).put(service).put(action).put(id)));
		return id;
	}

	/** The encoded message for callback id (S…: success, F…: error), waiting for it while the main looper runs */
	private String answer(String id) throws InterruptedException {
		// Up to 300 rounds with a 50 ms sleep each, roughly 15 s, before the test fails.
		for (int i = 0; i < 300; i++) {
			// Runs the tasks posted to the main looper before each poll, so answers produced there
			// can be collected.
			shadowOf(Looper.getMainLooper()).idle();
			messages.append(prompt("", "gap_poll:" + secret));
			// Callback ids are framed by spaces in the encoded messages. The answer starts after
			// the space before the id, at the token holding its S or F status, and runs to the end
			// of the buffer.
			int at = messages.indexOf(" " + id + " ");
			if (at >= 0) {
				return messages.substring(messages.lastIndexOf(" ", at - 1) + 1);
			}
			Thread.sleep(50);
		}
		fail("no answer for " + id + ": " + messages);
		return null;
	}

	private ShadowActivity.IntentForResult startedForResult(Class<?> screen) {
		ShadowActivity.IntentForResult started;
		do { // Judge's permission request comes first
			// Started-for-result intents without a component are skipped. The first one that names
			// an activity must be the expected screen.
			started = shadowOf(activity).getNextStartedActivityForResult();
		} while (started.intent.getComponent() == null);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	@Test
	public void start() throws Exception {
		startEnrolment();
		// The bundled page was loaded into the WebView when the activity was set up.
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		// Judge is loaded at start: settings open with the licence, the reply receiver registered
		assertEquals("YOUR_LICENSE_STRING", PreferenceUtils.getString("LICENSE", null));
		assertFalse(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		InputStream in = activity.getAssets().open("www/index.html");
		String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("cordova.js"));
		in.close();
		activity.getAssets().open("www/cordova.js").close();
		// Prints a text view of the page: head, scripts and textareas are dropped, buttons are
		// shown as [label], remaining tags become spaces, and runs of whitespace are collapsed.
		System.out.println("MainActivity shows " + shadowOf(webView).getLastLoadedUrl() + ": "
				+ page.replaceAll("(?s)<head>.*</head>|<script>.*?</script>|<textarea.*?</textarea>", "")
						.replaceAll("<button[^>]*>", "[").replaceAll("</button>", "]")
						.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()
				+ " (Judge initialised, licence " + PreferenceUtils.getString("LICENSE", "") + ")");
	}

	@Test
	public void judgeOpensJudgeActivityWhichRoutesToEachWayOfApplying() throws Exception {
		// Robolectric only records the intent the plugin starts, so JudgeActivity is built from
		// that intent below.
		exec("Judge", "judge", "13800000000");
		Intent intent = startedForResult(JudgeActivity.class).intent;
		assertEquals("13800000000", intent.getStringExtra("telno"));

		JudgeActivity judge = Robolectric.buildActivity(JudgeActivity.class, intent).setup().get();
		// Building JudgeActivity from the intent has stored its telno in the preferences.
		assertEquals("13800000000", PreferenceUtils.getString("telno", ""));
		// Before Name and IDCard are saved, the blank-apply button is disabled. Once they are
		// saved, a rebuilt activity lets the button start ApplyBlankActivity.
		assertFalse(judge.findViewById(R.id.btn_apply_blank).isEnabled());
		judge.findViewById(R.id.btn_identity).performClick();
		Intent identity = shadowOf(judge).getNextStartedActivity();
		assertEquals(TxSDKActivity.class.getName(), identity.getComponent().getClassName());
		// The identity screen gets type 1 and the app id, and JudgeActivity finishes behind it.
		assertEquals("1", identity.getStringExtra("type"));
		assertEquals("YOUR_APP_ID", identity.getStringExtra("interface_appID"));
		assertTrue(judge.isFinishing());

		PreferenceUtils.setString("Name", "张三");
		PreferenceUtils.setString("IDCard", "110101199003077777");
		// Each route uses a freshly built JudgeActivity, since a click can finish the one it
		// happens on.
		judge = Robolectric.buildActivity(JudgeActivity.class, intent).setup().get();
		judge.findViewById(R.id.btn_apply_blank).performClick();
		assertEquals(ApplyBlankActivity.class.getName(), shadowOf(judge).getNextStartedActivity().getComponent().getClassName());
		judge = Robolectric.buildActivity(JudgeActivity.class, intent).setup().get();
		judge.findViewById(R.id.btn_apply_sms).performClick();
		assertEquals(ApplyActivity.class.getName(), shadowOf(judge).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void judgeRefusesAnEmptyArgumentAndAnUnknownAction() throws Exception {
		// Each refusal comes back through the callback; only the message text is checked.
		assertTrue(answer(exec("Judge", "judge", "")).contains("telno不能为空"));
		assertTrue(answer(exec("Judge", "sign", "")).contains("json不能为空"));
		assertTrue(answer(exec("Judge", "other", "x")).contains("不存在的action"));
	}

	@Test
	public void stateActivityAnswersThePendingJudgeCall() throws Exception {
		// A StateActivity built with result extras answers the Judge call still pending from exec,
		// putting resultMsg and certG in a success message.
		String id = exec("Judge", "judge", "13800000000");
		Robolectric.buildActivity(StateActivity.class, new Intent(activity, StateActivity.class)
				.putExtra("resultCode", "1").putExtra("resultMsg", "身份认证成功").putExtra("certG", "G0001")).setup();
		String answer = answer(id);
		assertTrue(answer, answer.startsWith("S"));
		assertTrue(answer, answer.contains("G0001") && answer.contains("身份认证成功"));
	}

	/** A BKS keystore with a signing key, as an enrolled file device leaves it */
	private void placeSignCert(String certG) throws Exception {
		// Builds a 1024-bit RSA key with a self-signed certificate whose GIVENNAME holds certG,
		// valid from one minute ago for one day, with serial 4242. The sign call looks the
		// certificate up by certG, and its serial becomes the first field of signResult.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(1024);
		KeyPair pair = g.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(4242));
		X509Principal dn = new X509Principal("CN=张三, GIVENNAME=" + certG + ", O=Example, C=CN");
		gen.setIssuerDN(dn);
		gen.setSubjectDN(dn);
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(pair.getPublic());
		gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
		gen.addExtension("2.5.29.15", true, new X509KeyUsage(X509KeyUsage.digitalSignature));
		KeyStore ks = KeyStore.getInstance("BKS", "BC");
		ks.load(null, null);
		// The key entry and the store both use ProviderFile.KEYSTORE_PASSWORD, the password the
		// device is later logged into with.
		char[] password = ProviderFile.KEYSTORE_PASSWORD.toCharArray();
		ks.setKeyEntry("sign", pair.getPrivate(), password, new X509Certificate[] { gen.generate(pair.getPrivate(), "BC") });
		placeKeyStore(ks);
	}

	/** The keystore as the file device that the app finds under its files */
	private void placeKeyStore(KeyStore ks) throws Exception {
		File root = new File(activity.getFilesDir(), "tellafen");
		// mkdirs creates the folder so that the first store into a fresh files directory can open
		// its file.
		root.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(root, "enrolled.keystore"));
		// Overwrites any earlier keystore at this path; the refusal test relies on this when it
		// swaps the key.
		ks.store(out, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
		out.close();
	}

	private String signJson(String certG) throws Exception {
		// source is APP_NO, so signing works on that number's documents; the other fields are
		// fixed sample values.
		return new JSONObject().put("certG", certG).put("source", APP_NO).put("idcard", "110101199003077777")
				.put("telno", "13800000000").put("appid", "a1").put("userid", "u1").put("name", "张三").toString();
	}

	@Test
	public void signSignsTheServiceDocumentsWithTheEnrolledCert() throws Exception {
		placeSignCert("G0001");
		String answer = answer(exec("Judge", "sign", signJson("G0001")));
		assertTrue(answer, answer.startsWith("S"));
		// The success message carries the result JSON after its status prefix, so parsing starts
		// at the first brace.
		JSONObject result = new JSONObject(answer.substring(answer.indexOf('{')));
		assertEquals(APP_NO, result.getString("source"));
		// signResult holds the serial followed by one signature per document, joined by ';'. With
		// the sample documents it splits into 4242 and two signatures.
		String[] signResult = result.getString("signResult").split(";");
		assertEquals("4242", signResult[0]);
		assertEquals(3, signResult.length); // the serial and one signature per document
		JSONObject saved = signatureServer.signed(APP_NO); // stored only after each signature verified
		// The first signature must equal what the server stored as signJson0's signature, and
		// certB64 must equal the stored signCert.
		assertEquals(signResult[1], saved.getJSONObject("signJson0").getString("signature"));
		assertEquals(result.getString("certB64"), saved.getString("signCert"));
	}

	@Test
	public void signAnswersEachRefusalOrMalformedDocumentOnceAndLeavesNoThread() throws Exception {
		placeSignCert("G0001");
		File file = new File(activity.getFilesDir(), "tellafen/enrolled.keystore");
		KeyStore ks = KeyStore.getInstance("BKS", "BC");
		ks.load(new java.io.FileInputStream(file), ProviderFile.KEYSTORE_PASSWORD.toCharArray());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(1024); // a key the certificate is not of: the service refuses its signatures
		// The chain read from the earlier store is kept with the new key, so the certificate and
		// the key no longer belong together.
		ks.setKeyEntry("sign", g.generateKeyPair().getPrivate(), ProviderFile.KEYSTORE_PASSWORD.toCharArray(), ks.getCertificateChain("sign"));
		placeKeyStore(ks);
		String answer = answer(exec("Judge", "sign", signJson("G0001")));
		// The refusal is reported as an error naming the first document.
		assertTrue(answer, answer.startsWith("F") && answer.contains("第1份文档签名验证失败"));

		signatureServer.stop(); // a document without its attachId
		// The new server holds one document for APP_NO that has signSources but no attachId. The
		// proxy port is moved to it before the next call.
		signatureServer = new SignatureServer(new JSONObject().put(APP_NO, new JSONArray().put(new JSONObject().put("signSources", "协议"))));
		System.setProperty("http.proxyPort", "" + signatureServer.start(0));
		answer = answer(exec("Judge", "sign", signJson("G0001")));
		assertTrue(answer, answer.startsWith("F") && answer.contains("签名失败"));
		boolean left = true;
		for (int i = 0; i < 100 && left; i++) { // the signing threads end with their answer
			Thread.sleep(50);
			left = false;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				// A thread counts as left while any frame of its stack names CertCheckAndSign. The
				// loop allows up to about 5 s for all of them to end.
				left |= java.util.Arrays.toString(stack).contains("CertCheckAndSign");
			}
		}
		assertFalse(left);
	}

	@Test
	public void signWithNoMatchingCertOffersRecovery() throws Exception {
		placeSignCert("G0001");
		// G0002 matches no certificate in the keystore, so no callback answer is awaited; the
		// recovery dialog is checked instead.
		exec("Judge", "sign", signJson("G0002"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("手机本地无签名证书，为保证业务安全，请先进行安装恢复！", shadowOf(dialog).getMessage().toString());
		// Confirming the dialog starts CertDeliverActivity for result with request code 10, type 1
		// and the requested certG.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = startedForResult(CertDeliverActivity.class);
		assertEquals(10, started.requestCode);
		assertEquals(1, started.intent.getIntExtra("type", 0));
		assertEquals("G0002", started.intent.getStringExtra("certG"));
	}

	@Test
	public void applyActivityRequestsAndChecksTheSmsCodeThenMeetsTheLicenceRefusal() throws Exception {
		startEnrolment();
		// The preferences are set before the activity is built.
		PreferenceUtils.setString("telno", "13800000000");
		PreferenceUtils.setString("Name", "张三");
		PreferenceUtils.setString("IDCard", "110101199003077777");
		ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class).setup().get();
		apply.findViewById(R.id.tv_apply_send_code).performClick();
		// The code only arrives through the log handler, so the test waits up to about 10 s for
		// it.
		for (int i = 0; i < 200 && smsCode == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(smsCode);
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the send button stays unclickable while it counts down.
		assertFalse(apply.findViewById(R.id.tv_apply_send_code).isClickable()); // counting down

		android.widget.EditText code = apply.findViewById(R.id.et_apply_code);
		// Picks a code that is sure to be wrong: 111111 if the sent code happens to be 000000,
		// otherwise 000000.
		code.setText("000000".equals(smsCode) ? "111111" : "000000");
		assertEquals("验证码错误", toastAfterNext(apply));
		code.setText(smsCode);
		// the code passes; then createFileDevice refuses, as no licence passes its check
		assertEquals("com.tellafen.crypto.exception.DeviceException: 设备异常", toastAfterNext(apply));
	}

	@Test
	public void applyActivitySuccessEndsAtStateActivityWhichAnswersJudge() throws Exception {
		// The Judge call is made first, so StateActivity has a pending callback to answer.
		String id = exec("Judge", "judge", "13800000000");
		PreferenceUtils.setString("Name", "张三");
		PreferenceUtils.setString("IDCard", "110101199003077777");
		ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class).setup().get();
		apply.sendBroadcast(new Intent("apply.success")); // as equipmentApply sends it, behind the licence
		shadowOf(Looper.getMainLooper()).idle();
		Intent state = shadowOf(apply).getNextStartedActivity();
		// On apply.success, ApplyActivity starts StateActivity with resultCode 1 and the saved
		// IDCard as cardNum, then finishes.
		assertEquals(StateActivity.class.getName(), state.getComponent().getClassName());
		assertEquals("1", state.getStringExtra("resultCode"));
		assertEquals("110101199003077777", state.getStringExtra("cardNum"));
		assertTrue(apply.isFinishing());
		// Building the StateActivity from that intent answers the Judge call with a success
		// message that includes the saved name.
		Robolectric.buildActivity(StateActivity.class, state).setup();
		String answer = answer(id);
		assertTrue(answer, answer.startsWith("S") && answer.contains("张三"));
	}

	@Test
	public void certDeliverPostponesTheServiceIssuedCertAndSignUsesTheNewOne() throws Exception {
		startEnrolment();
		KeyStore ks = KeyStore.getInstance("BKS", "BC");
		// An empty keystore gives the file device a place to hold the key pair that enrolment
		// creates.
		ks.load(null, null);
		placeKeyStore(ks);
		Device device = CertUtil.getProviderManager(activity).getDevice(0);
		// Device 0 is opened and logged into with the keystore password before enrolling.
		device.open();
		device.login(ProviderFile.KEYSTORE_PASSWORD);
		RequestForm form = new RequestForm();
		form.SetStringItem("UserName", "张三");
		form.SetStringItem("IdentityCard", "110101199003077777");
		form.SetStringItem("TOKENTYPE", "1");
		OnlineEnroll enroll = new OnlineEnroll(activity, MyUrl.ONLINE_URL);
		// Enrols against the EnrollServer; today's date goes in as six digits in ddMMyy form.
		enroll.doNew(enroll.requestNew(form), device, new SimpleDateFormat("ddMMyy").format(new Date()), "张三", false);
		Cert old = device.getSignCert(0);
		// certG is read from the new certificate's given-name item, the field placeSignCert also
		// fills.
		String certG = old.getSubjectItem(DN.ID_GIVEN_NAME, 0);

		String id = exec("Judge", "judge", "13800000000"); // the Judge call that StateActivity answers
		CertDeliverActivity deliver = Robolectric.buildActivity(CertDeliverActivity.class, new Intent(activity, CertDeliverActivity.class)
				.putExtra("type", 2).putExtra("certG", certG).putExtra("UserName", "张三")
				.putExtra("IdentityCard", "110101199003077777").putExtra("telno", "13800000000")).setup().get();
		// Loops until StateActivity is started, up to 1200 tries of 50 ms each, discarding any
		// other activities started meanwhile.
		Intent state = null;
		ComponentName screen = new ComponentName(activity, StateActivity.class);
		for (int i = 0; i < 1200 && (state == null || !screen.equals(state.getComponent())); i++) { // the postponement runs on its own thread,
			Thread.sleep(50); // after JudgeActivity and the permission request
			state = shadowOf(deliver).getNextStartedActivity();
		}
		StateActivity shown = Robolectric.buildActivity(StateActivity.class, state).setup().get();
		// The renewal is reported as successful and keeps certG but yields a different
		// certificate, and the pending Judge call is answered with success.
		assertEquals("办理成功：证书延期成功", ((TextView) shown.findViewById(R.id.tv_state_result)).getText().toString());
		assertEquals(certG, state.getStringExtra("certG"));
		assertNotEquals(old.getCertB64(), state.getStringExtra("certB64"));
		assertTrue(answer(id).startsWith("S"));

		// A later sign call must use the renewed certificate, as its certB64 shows.
		String answer = answer(exec("Judge", "sign", signJson(certG)));
		assertTrue(answer, answer.startsWith("S"));
		assertEquals(state.getStringExtra("certB64"), new JSONObject(answer.substring(answer.indexOf('{'))).getString("certB64"));
	}

	private String toastAfterNext(ApplyActivity apply) throws InterruptedException {
		// Resetting first lets the loop tell a new toast from an earlier one; it waits up to about
		// 10 s.
		ShadowToast.reset();
		apply.findViewById(R.id.tv_apply_next).performClick();
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void urlOpenerOpensOpenerActivity() throws Exception {
		// open starts OpenerActivity with the URL, which becomes its title; an empty URL is
		// answered with an error.
		exec("UrlOpener", "open", "http://127.0.0.1/help");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(OpenerActivity.class.getName(), intent.getComponent().getClassName());
		OpenerActivity opener = Robolectric.buildActivity(OpenerActivity.class, intent).setup().get();
		assertEquals("http://127.0.0.1/help", opener.getTitle().toString());
		assertTrue(answer(exec("UrlOpener", "open", "")).startsWith("F"));
	}
}
