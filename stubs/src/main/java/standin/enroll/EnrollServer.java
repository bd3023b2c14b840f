/*
 * Stand-in for the CA's online enrolment service that com.tellafen.crypto.enroll.OnlineEnroll and
 * ServerManager talk to (…/certApply.action, getCheckCode, certInstallCheck, certInstall, …). It
 * listens on loopback, keeps applications in memory (accept numbers start with the business-type
 * code), sends check codes by logging them (TOKENTYPE 1: the day's ddMMyy), and issues real
 * certificates from its own RSA and SM2 CAs with GIVENNAME = the application's certcn.
 * Replies are one flat JSON object: "success" "true"/"false", "msg", and the data keys beside them.
 */
package standin.enroll;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public final class EnrollServer implements HttpHandler {

	static final Logger LOG = Logger.getLogger("standin.enroll");

	/** Business types (the client's BusinessType) and certificate states (0 unpaid … 3 installed). */
	private static final String NEW = "04", UNINSTALL = "2", COMPLETED = "3";
	private static final String[] TYPES = { "00", "04", "05", "06", "07" };
	private static final String PFX_PASSWORD = "123456";

	/** The application form of every project: column, Chinese name, type; DivID offers its values. */
	private static final String FORM = "[{columnName:'UserName',columnNameCN:'姓名',columnType:'text',isNull:'0'},"
			+ "{columnName:'IdentityCard',columnNameCN:'身份证号',columnType:'text',isNull:'0'},"
			+ "{columnName:'OperatorName',columnNameCN:'经办人',columnType:'text',isNull:'1'},"
			+ "{columnName:'OperatorPhone',columnNameCN:'经办人电话',columnType:'text',isNull:'1'},"
			+ "{columnName:'DivID',columnNameCN:'证书类别',columnType:'select',isNull:'0',"
			+ "columnValue:[{codeId:'个人',codeName:'个人'},{codeId:'单位',codeName:'单位'}]}]";
	private static final String PLANS = "[{planID:'1',planName:'一年',charges:'100',validTime:'1',validTimeUnit:'年'},"
			+ "{planID:'2',planName:'两年',charges:'180',validTime:'2',validTimeUnit:'年'}]";
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** An application: its form (keys in lower case), state, check code and the keys it was issued for. */
	private static final class Application {
		final String acceptNo;
		final Map<String, String> form;
		String status = UNINSTALL, checkCode, certcn, cn, planID;
		boolean sm2;
		SubjectPublicKeyInfo signKey, encryptKey;
		BigInteger signSerial, encryptSerial;

		Application(String acceptNo, Map<String, String> form) {
			this.acceptNo = acceptNo;
			this.form = form;
		}
	}

	/** A refusal: answered as "success":"false" with the message. */
	private static final class Refused extends Exception {
		Refused(String msg) {
			super(msg);
		}
	}

	private final Provider bc = new BouncyCastleProvider();
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Application> applications = new ConcurrentHashMap<>();
	private final X9ECParameters sm2Curve = GMNamedCurves.getByName("sm2p256v1");
	private final X500Name rsaCaName = new X500Name("CN=Stand-in CA RSA, O=Example, C=CN");
	private final X500Name sm2CaName = new X500Name("CN=Stand-in CA SM2, O=Example, C=CN");
	private final KeyPair rsaCa, sm2Ca;

	public EnrollServer() throws Exception {
		rsaCa = rsaPair(2048);
		sm2Ca = sm2Pair();
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port); its address tells the port. */
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new EnrollServer());
		server.start();
		return server;
	}

	/** Argument: the port. */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("enrolment stand-in on http://" + server.getAddress().getHostString() + ":"
				+ server.getAddress().getPort() + "/Service/interface");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String reply;
		try {
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				params.putAll(multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim()));
			}
			reply = answer(path.substring(path.lastIndexOf('/') + 1), params).put("success", "true").put("msg", "成功").toString();
		} catch (Exception e) {
			String msg = e instanceof Refused ? e.getMessage() : String.valueOf(e);
			reply = "{\"success\":\"false\",\"msg\":" + JSONObject.quote(msg) + "}";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject answer(String action, Map<String, String> p) throws Exception {
		JSONObject out = new JSONObject();
		switch (action) {
			case "certApply.action":
				return out.put("acceptNo", apply(p).acceptNo);
			case "getCheckCode.action": {
				Application a = find(p);
				if (!"1".equals(a.form.get("tokentype"))) {
					a.checkCode = String.format("%06d", random.nextInt(1000000));
					LOG.info("SMS check code for " + a.acceptNo + ": " + a.checkCode);
				}
				return out;
			}
			case "certInstallCheck.action":
				checked(p);
				return out;
			case "certInstall.action":
			case "certDownLoad.action":
				return install(checked(p), p.get("certreq"), "1".equals(p.get("signalgorithm")));
			case "certInstallCallBack.action": {
				Application a = find(p);
				if ("1".equals(p.get("issuccess"))) {
					a.status = COMPLETED;
				}
				return out;
			}
			case "certStatusQuery.action":
				return out.put("certStatus", find(p).status);
			case "getApplyForm.action":
				return out.put("applyForm", new JSONArray(FORM));
			case "getApplyData.action":
				return out.put("applyData", data(find(p), p.getOrDefault("columnnames", "").split(",")));
			case "getApplyDataAll.action": {
				Application a = find(p);
				return out.put("applyData", data(a, a.form.keySet().toArray(new String[0])).put(item(a, "certcn")));
			}
			case "getChargePlan.action":
				find(p);
				return out.put("type", "0").put("planInfo", new JSONArray(PLANS));
			case "chargeplanApply.action": {
				Application a = find(p);
				if (!PLANS.contains("planID:'" + p.get("planid") + "'")) {
					throw new Refused("收费套餐不存在");
				}
				a.planID = p.get("planid");
				return out;
			}
			case "acceptNoQuery.action":
			case "acceptNoQueryBySerial.action":
				return out.put("acceptInfo", accepted(p, action.equals("acceptNoQuery.action")));
			case "certListQuery.action": {
				JSONArray list = new JSONArray();
				for (Application a : applications.values()) {
					if (a.signSerial != null && a.form.getOrDefault("username", "").equals(p.get("fullname"))) {
						list.put(a.certcn);
					}
				}
				return out.put("certList", list);
			}
			case "alipayCallBack.action":
				return out;
			default:
				throw new Refused("不支持的业务: " + action);
		}
	}

	/** A new application: a new certificate gets a new certcn; the others go on with the person's last issued one. */
	private Application apply(Map<String, String> form) throws Refused {
		String type = form.getOrDefault("businesstype", "");
		if (!Arrays.asList(TYPES).contains(type)) {
			throw new Refused("业务类型不正确");
		}
		Application a = new Application(String.format("%s%08d", type, counter.incrementAndGet()), form);
		if (NEW.equals(type)) {
			a.certcn = form.getOrDefault("username", "") + String.format("%06d", random.nextInt(1000000));
		} else {
			Application last = null;
			for (Application b : applications.values()) {
				if (b.signKey != null && b.form.getOrDefault("identitycard", "").equals(form.get("identitycard"))
						&& (last == null || b.acceptNo.compareTo(last.acceptNo) > 0)) {
					last = b;
				}
			}
			if (last == null) {
				throw new Refused("没有可办理的证书");
			}
			a.certcn = last.certcn;
			a.cn = last.cn;
			a.sm2 = last.sm2;
			a.signKey = last.signKey;
			a.encryptKey = last.encryptKey;
		}
		applications.put(a.acceptNo, a);
		return a;
	}

	private Application find(Map<String, String> p) throws Refused {
		Application a = applications.get(p.getOrDefault("acceptno", ""));
		if (a == null) {
			throw new Refused("受理号不存在");
		}
		return a;
	}

	/** The application, when the check code is its SMS code (TOKENTYPE 1: today's ddMMyy). */
	private Application checked(Map<String, String> p) throws Refused {
		Application a = find(p);
		String code = "1".equals(a.form.get("tokentype")) ? new SimpleDateFormat("ddMMyy").format(new Date()) : a.checkCode;
		if (code == null || !code.equals(p.get("checkcode"))) {
			throw new Refused("验证码错误");
		}
		return a;
	}

	/**
	 * Issues the signing certificate for the request's key (RSA: a PKCS#10; SM2: the public-key blob) and
	 * an encryption pair made here; without a request, reissues both for the keys on record (postpone).
	 */
	private JSONObject install(Application a, String certReq, boolean sm2) throws Exception {
		String lrainfo = "";
		KeyPair encrypt = null;
		if (certReq != null) {
			byte[] req = Base64.getDecoder().decode(certReq);
			a.sm2 = sm2;
			if (sm2) {
				if (req.length != 132) {
					throw new Refused("证书请求格式不正确");
				}
				a.signKey = sm2Key(new BigInteger(1, Arrays.copyOfRange(req, 4, 68)), new BigInteger(1, Arrays.copyOfRange(req, 68, 132)));
				a.cn = a.form.getOrDefault("username", a.certcn);
				encrypt = sm2Pair();
				ECPublicKey pub = (ECPublicKey) encrypt.getPublic();
				a.encryptKey = sm2Key(pub.getQ().getAffineXCoord().toBigInteger(), pub.getQ().getAffineYCoord().toBigInteger());
			} else {
				PKCS10CertificationRequest csr = new PKCS10CertificationRequest(req);
				if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(bc).build(csr.getSubjectPublicKeyInfo()))) {
					throw new Refused("证书请求验签失败");
				}
				a.signKey = csr.getSubjectPublicKeyInfo();
				a.cn = IETFUtils.valueToString(csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
				encrypt = rsaPair(1024);
				a.encryptKey = SubjectPublicKeyInfo.getInstance(encrypt.getPublic().getEncoded());
			}
		} else if (a.signKey == null) {
			throw new Refused("缺少证书请求");
		}
		X509CertificateHolder sign = issue(a, a.signKey, true);
		X509CertificateHolder crypt = issue(a, a.encryptKey, false);
		a.signSerial = sign.getSerialNumber();
		a.encryptSerial = crypt.getSerialNumber();
		Base64.Encoder b64 = Base64.getEncoder();
		if (encrypt != null && sm2) {
			lrainfo = "SM2|" + b64.encodeToString(sm2Blob(a.encryptKey, (ECPrivateKey) encrypt.getPrivate()));
		} else if (encrypt != null) {
			CMSSignedDataGenerator p7 = new CMSSignedDataGenerator();
			p7.addCertificate(sign);
			KeyStore pfx = KeyStore.getInstance("PKCS12", bc);
			pfx.load(null, null);
			pfx.setKeyEntry(a.cn, encrypt.getPrivate(), PFX_PASSWORD.toCharArray(),
					new Certificate[] { new JcaX509CertificateConverter().setProvider(bc).getCertificate(crypt) });
			java.io.ByteArrayOutputStream pfxBytes = new java.io.ByteArrayOutputStream();
			pfx.store(pfxBytes, PFX_PASSWORD.toCharArray());
			lrainfo = b64.encodeToString(p7.generate(new CMSAbsentContent(), false).getEncoded()) + "|"
					+ b64.encodeToString(pfxBytes.toByteArray());
		}
		return new JSONObject().put("signCert", b64.encodeToString(sign.getEncoded()))
				.put("encryptCert", b64.encodeToString(crypt.getEncoded())).put("lrainfo", lrainfo);
	}

	/** A certificate from the CA of the key's kind: CN, GIVENNAME = certcn, C; signing or encryption key usage. */
	private X509CertificateHolder issue(Application a, SubjectPublicKeyInfo key, boolean sign) throws Exception {
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "CN").addRDN(BCStyle.GIVENNAME, a.certcn)
				.addRDN(BCStyle.CN, a.cn).build();
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(a.sm2 ? sm2CaName : rsaCaName,
				new BigInteger(63, random), new Date(now - 60000), new Date(now + 365L * 86400000), subject, key);
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(sign ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation
				: KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
		return builder.build(new JcaContentSignerBuilder(a.sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(bc)
				.build(a.sm2 ? sm2Ca.getPrivate() : rsaCa.getPrivate()));
	}

	/** An SM2 public key with the curve's parameters written out (the client's BC 1.46 knows no SM2 curve name). */
	private SubjectPublicKeyInfo sm2Key(BigInteger x, BigInteger y) {
		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new X962Parameters(sm2Curve)),
				sm2Curve.getCurve().createPoint(x, y).getEncoded(false));
	}

	/** ECCPUBLICKEYBLOB (bit length, X, Y in 64-byte fields) followed by ECCPRIVATEKEYBLOB (bit length, d). */
	private static byte[] sm2Blob(SubjectPublicKeyInfo pub, ECPrivateKey priv) {
		byte[] blob = new byte[200], point = pub.getPublicKeyData().getBytes();
		blob[1] = blob[133] = 1; // 256, little-endian
		System.arraycopy(point, 1, blob, 36, 32);
		System.arraycopy(point, 33, blob, 100, 32);
		byte[] d = priv.getD().toByteArray();
		int n = Math.min(d.length, 32);
		System.arraycopy(d, d.length - n, blob, 200 - n, n);
		return blob;
	}

	private JSONArray data(Application a, String[] columns) throws Exception {
		JSONArray out = new JSONArray();
		for (String column : columns) {
			out.put(item(a, column.trim().toLowerCase()));
		}
		return out;
	}

	private JSONObject item(Application a, String column) throws Exception {
		String cn = "certcn".equals(column) ? "证书名称" : column;
		JSONArray form = new JSONArray(FORM);
		for (int i = 0; i < form.length(); i++) {
			if (form.getJSONObject(i).getString("columnName").equalsIgnoreCase(column)) {
				cn = form.getJSONObject(i).getString("columnNameCN");
			}
		}
		String value = "certcn".equals(column) ? a.certcn : a.form.getOrDefault(column, "");
		return new JSONObject().put("columnName", column).put("columnNameCN", cn).put("columnData", value);
	}

	/** Applications of a person (projectid, identitycard and, when given, businesstype) or of a certificate's serial. */
	private JSONArray accepted(Map<String, String> p, boolean byPerson) throws Exception {
		JSONArray out = new JSONArray();
		for (Application a : applications.values()) {
			boolean match = byPerson
					? a.form.getOrDefault("projectid", "").equals(p.get("projectid"))
							&& a.form.getOrDefault("identitycard", "").equals(p.get("identitycard"))
							&& (p.getOrDefault("businesstype", "").isEmpty() || a.acceptNo.startsWith(p.get("businesstype")))
					: p.containsKey("serialnumber") && (new BigInteger(p.get("serialnumber")).equals(a.signSerial)
							|| new BigInteger(p.get("serialnumber")).equals(a.encryptSerial));
			if (match) {
				out.put(new JSONObject().put("acceptNo", a.acceptNo).put("projectName", a.form.getOrDefault("projectid", ""))
						.put("userName", a.form.getOrDefault("username", "")).put(byPerson ? "certStatus" : "certstatus", a.status));
			}
		}
		return out;
	}

	private KeyPair rsaPair(int bits) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", bc);
		g.initialize(bits, random);
		return g.generateKeyPair();
	}

	private KeyPair sm2Pair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", bc);
		g.initialize(new ECGenParameterSpec("sm2p256v1"), random);
		return g.generateKeyPair();
	}

	/** Query parameters, names in lower case. */
	private static Map<String, String> query(String raw) {
		Map<String, String> out = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				out.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return out;
	}

	/** The parts of a multipart/form-data body as UTF-8 text, names in lower case. */
	private static Map<String, String> multipart(byte[] body, String boundary) {
		Map<String, String> out = new HashMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
			if (name.find() && part.endsWith("\r\n")) {
				out.put(utf8(name.group(1)).toLowerCase(), utf8(part.substring(head + 4, part.length() - 2)));
			}
		}
		return out;
	}

	private static String utf8(String latin1) {
		return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}
}
