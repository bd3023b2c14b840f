// Stand-in for the identity verification service that the identity screens post to (string resource
// interface_url_base). It listens on loopback and serves one app: requests are the URL-encoded JSON
// {data, appId, interfaceCode, codeType}; replies are the URL-encoded JSON {data, macValue}, where data
// is the URL-encoded result {returnCode, returnMessage, secondVerifyCode, returnUrl} and macValue its
// HmacSHA256 (hex) under the app's MAC key. GET /certify stands in for the Zhima page that the 0002
// route opens in Alipay: it sends the browser back to the app's deep link.
//   java standin.identity.IdentityServer <appId> <macKey> [port, default 8090]
package standin.identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

public class IdentityServer {
    /** The deep link of ZMSdkEndActivity (see the app's manifest). */
    public static final String DEEP_LINK = "yzqidentity://zmsdkend";
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_DIGITS = "10X98765432";

    private final String appId;
    private final String macKey;
    private final Map<String, String[]> issued = new ConcurrentHashMap<>(); // bizNo -> name, number
    private final Set<String> certified = ConcurrentHashMap.newKeySet();
    private final Set<String> reviews = ConcurrentHashMap.newKeySet(); // second verify codes
    private HttpServer server;

    public IdentityServer(String appId, String macKey) {
        this.appId = appId;
        this.macKey = macKey;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: IdentityServer <appId> <macKey> [port]");
            System.exit(2);
        }
        int port = new IdentityServer(args[0], args[1]).start(args.length > 2 ? Integer.parseInt(args[2]) : 8090);
        System.out.println("identity stand-in on http://127.0.0.1:" + port + "/identity");
    }

    /** Listens on loopback (port 0: a free one) and answers the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/identity", this::serve);
        server.createContext("/certify", this::certify);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (!appId.equals(request.optString("appId"))) {
                reply(exchange, 403, "unknown appId");
                return;
            }
            String data = request.optString("data").trim();
            JSONObject in = new JSONObject(data.startsWith("{") ? data : decode(data));
            String result = answer(request.optString("interfaceCode"), request.optString("codeType"), in).toString();
            String mac = hmac(URLEncoder.encode(result, "utf-8"));
            JSONObject out = new JSONObject().put("data", URLEncoder.encode(result, "utf-8")).put("macValue", mac);
            reply(exchange, 200, URLEncoder.encode(out.toString(), "utf-8"));
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e));
        }
    }

    private JSONObject answer(String code, String codeType, JSONObject in) throws Exception {
        if (!"SHA256".equals(codeType)) {
            return result("9998", "不支持的codeType: " + codeType);
        }
        switch (code) {
            case "0000": {
                String error = checkPerson(in.optString("fullName"), in.optString("cardNumber"));
                if (error != null) {
                    return result("1003", error);
                }
                if (!isImage(in.optString("zjPicData")) || !isImage(in.optString("picData"))) {
                    return result("1004", "照片无法识别，请重新拍摄");
                }
                String number = in.getString("cardNumber");
                String sex = (number.charAt(16) - '0') % 2 == 1 ? "1" : "0";
                if (!sex.equals(in.optString("sex"))) {
                    String review = UUID.randomUUID().toString().replace("-", "");
                    reviews.add(review);
                    return result("1001", "性别与身份证号码不符，转人工审核").put("secondVerifyCode", review);
                }
                return result("0000", "认证成功");
            }
            case "0002": {
                String error = checkPerson(in.optString("cert_name"), in.optString("cert_no"));
                if (error != null) {
                    return result("1003", error);
                }
                String bizNo = UUID.randomUUID().toString().replace("-", "");
                issued.put(bizNo, new String[] {in.getString("cert_name"), in.getString("cert_no")});
                String base = "http://127.0.0.1:" + server.getAddress().getPort();
                return result("0000", "成功").put("returnUrl", base + "/certify?bizNo=" + bizNo);
            }
            case "1002": {
                String[] person = issued.get(in.optString("bizNo"));
                if (person == null || !person[0].equals(in.optString("fullName")) || !person[1].equals(in.optString("cardNumber"))) {
                    return result("2001", "业务号不存在或与身份信息不符");
                }
                return certified.contains(in.getString("bizNo")) ? result("0000", "认证成功") : result("2003", "用户未完成认证");
            }
            case "0001":
                return reviews.contains(in.optString("secondVerifyCode"))
                        ? result("1001", "人工审核中") : result("2002", "核验码不存在");
            default:
                return result("9999", "接口代码不存在: " + code);
        }
    }

    private void certify(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String bizNo = query == null ? "" : decode(query.replaceFirst("^bizNo=", ""));
        String[] person = issued.get(bizNo);
        if (person == null) {
            reply(exchange, 404, "unknown bizNo");
            return;
        }
        // Any bizNo issued by route 0002 is marked certified by one GET, with no user step; the
        // Zhima page it stands in for has the user complete certification in Alipay before query
        // 1002 can report success.
        certified.add(bizNo);
        exchange.getResponseHeaders().set("Location", DEEP_LINK + "?bizNo=" + bizNo + "&certName="
                + URLEncoder.encode(person[0], "utf-8") + "&certNo=" + person[1]);
        reply(exchange, 302, "");
    }

    /** Null when the name and the ID number (length and GB 11643 check digit) hold, else the reason. */
    static String checkPerson(String name, String number) {
        if (name.trim().isEmpty()) {
            return "姓名不能为空";
        }
        if (!number.matches("\\d{17}[\\dX]")) {
            return "身份证号码应为18位";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_DIGITS.charAt(sum % 11) == number.charAt(17) ? null : "身份证号码校验位错误";
    }

    private static boolean isImage(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject result(String code, String message) throws Exception {
        return new JSONObject().put("returnCode", code).put("returnMessage", message).put("secondVerifyCode", "");
    }

    private String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "utf-8");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
