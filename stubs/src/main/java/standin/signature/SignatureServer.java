// Stand-in for the signing service (…/xinbibao/signatureService/) that the app's CertCheckAndSign calls. It
// listens on loopback and keeps the documents to sign per application number, loaded from a JSON data file
// {"<appNo>": [{"attachId": 1, "signSources": "..."}, ...]}. getSignContent {appNo, idcard} answers returnCode
// 0000, signSize and signJson<i> (each the JSON text {attachId, signSources}); saveSignature {appNo,
// signerCertID, signSize, signCert, signJson<i>: {attachId, signSources, signature, signTime}} checks each
// document and verifies each signature with signCert (SM2: SM3withSM2, else SHA1withRSA), then stores them.
// Replies are URL-encoded JSON, as the app's HttpUtil decodes them. The app names a fixed address: run it
// with http.proxyHost/http.proxyPort pointing here, and the requests arrive with that address as their URI.
//   java standin.signature.SignatureServer [documents.json, default the bundled sample] [port, default 8081]
package standin.signature;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureServer {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final JSONObject documents;
    private final Map<String, JSONObject> signed = new ConcurrentHashMap<>(); // appNo -> saved request
    private HttpServer server;

    public SignatureServer(JSONObject documents) {
        this.documents = documents;
    }

    /** The sample documents shipped beside this class. */
    public static JSONObject sampleDocuments() throws IOException {
        try (InputStream in = SignatureServer.class.getResourceAsStream("documents.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        JSONObject documents = args.length > 0
                ? new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8))
                : sampleDocuments();
        int port = new SignatureServer(documents).start(args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("signature stand-in on http://127.0.0.1:" + port + "/xinbibao/signatureService/");
    }

    /** Listens on loopback (port 0: a free one) and answers the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/xinbibao/signatureService/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The saveSignature request stored for appNo, or null. */
    public JSONObject signed(String appNo) {
        return signed.get(appNo);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            reply = (path.endsWith("/getSignContent") ? content(request)
                    : path.endsWith("/saveSignature") ? save(request) : result("9997", "接口不存在")).toString();
        } catch (Exception e) {
            reply = "{\"returnCode\":\"9998\",\"returnMessage\":" + JSONObject.quote("请求无法解析: " + e) + "}";
        }
        byte[] body = URLEncoder.encode(reply, "utf-8").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject content(JSONObject request) throws Exception {
        JSONArray docs = documents.optJSONArray(request.optString("appNo"));
        if (docs == null) {
            return result("0001", "申请单不存在");
        }
        JSONObject reply = result("0000", "成功").put("signSize", docs.length());
        for (int i = 0; i < docs.length(); i++) {
            reply.put("signJson" + i, docs.getJSONObject(i).toString());
        }
        return reply;
    }

    private JSONObject save(JSONObject request) throws Exception {
        String appNo = request.optString("appNo");
        JSONArray docs = documents.optJSONArray(appNo);
        if (docs == null) {
            return result("0001", "申请单不存在");
        }
        if (request.optInt("signSize", -1) != docs.length()) {
            return result("0002", "签名数量与文档数量不符");
        }
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(request.getString("signCert"))));
        boolean sm2 = "EC".equals(cert.getPublicKey().getAlgorithm());
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            JSONObject sign = request.optJSONObject("signJson" + i);
            if (sign == null || sign.optInt("attachId") != doc.getInt("attachId")
                    || !doc.getString("signSources").equals(sign.optString("signSources"))) {
                return result("0002", "第" + (i + 1) + "份文档与待签文档不符");
            }
            Signature verifier = Signature.getInstance(sm2 ? "SM3withSM2" : "SHA1withRSA", BC);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(doc.getString("signSources").getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getMimeDecoder().decode(sign.optString("signature")))) {
                return result("0003", "第" + (i + 1) + "份文档签名验证失败");
            }
        }
        signed.put(appNo, request);
        return result("0000", "签名已保存");
    }

    private static JSONObject result(String code, String message) throws org.json.JSONException {
        return new JSONObject().put("returnCode", code).put("returnMessage", message);
    }
}
