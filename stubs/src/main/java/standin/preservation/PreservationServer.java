/*
 * Stand-in for the data-preservation service that com.pelraRen.ClientTestDemo talks to
 * (…/appService/dataSecurity, fileSecurity, queryData, verifyData, dataSecuritycs). It listens on
 * loopback, reads the protobuf bodies by field number (the numbers of src/main/proto/*.proto),
 * checks mackey, appId and the interface code, keeps data and file records in memory by
 * businessId, and answers JSON {returnCode, returnMessage}, URL-encoded as HttpUtil decodes it.
 */
package standin.preservation;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PreservationServer implements HttpHandler {

	/** Answers: stored / verified, fingerprint differs, refused, no such record. */
	static final String OK = "0000", MISMATCH = "0001", REFUSED = "9997", NO_DATA = "9998";

	/** Request fields (all messages) and the subject fields of each message. */
	private static final int MACKEY = 1, APP_ID = 2, INTERFACE_CODE = 3, SUBJECT = 4;
	private static final int DATA_BUSINESS_ID = 2, DATA_SOURCEDATA = 10;
	private static final int FILE_BUSINESS_ID = 1, FILE_DATA = 4;
	private static final int QUERY_BUSINESS_ID = 1, QUERY_FINGERPRINT = 3;

	/** A stored record: the message as it came, what a fingerprint is compared with, and whether it is a file. */
	private static final class Record {
		final byte[] message;
		final String content;
		final boolean file;

		Record(byte[] message, String content, boolean file) {
			this.message = message;
			this.content = content;
			this.file = file;
		}
	}

	private final String mackey;
	private final String appId;
	private final Map<String, Record> records = new ConcurrentHashMap<>();

	public PreservationServer(String mackey, String appId) {
		this.mackey = mackey;
		this.appId = appId;
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port); its address tells the port. */
	public static HttpServer start(int port, String mackey, String appId) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new PreservationServer(mackey, appId));
		server.start();
		return server;
	}

	/** Arguments: port mackey appId. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("preservation stand-in on " + server.getAddress());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String reply;
		try {
			reply = answer(path.substring(path.lastIndexOf('/') + 1), exchange.getRequestBody().readAllBytes());
		} catch (InvalidProtocolBufferException e) {
			reply = json(REFUSED, "报文无法解析");
		}
		byte[] body = URLEncoder.encode(reply, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String service, byte[] body) throws InvalidProtocolBufferException {
		UnknownFieldSet request = UnknownFieldSet.parseFrom(body);
		if (!mackey.equals(text(request, MACKEY)) || !appId.equals(text(request, APP_ID))) {
			return json(REFUSED, "mackey或appId错误");
		}
		String code = String.valueOf(text(request, INTERFACE_CODE));
		UnknownFieldSet subject = UnknownFieldSet.parseFrom(bytes(request, SUBJECT));
		switch (service + " " + code) {
		case "dataSecurity 0001":
		case "dataSecuritycs 0001":
			return store(text(subject, DATA_BUSINESS_ID), new Record(body, text(subject, DATA_SOURCEDATA), false));
		case "fileSecurity 0002":
			return store(text(subject, FILE_BUSINESS_ID), new Record(body, text(subject, FILE_DATA), true));
		case "queryData 1001":
		case "queryData 1002":
			Record found = records.get(String.valueOf(text(subject, QUERY_BUSINESS_ID)));
			if (found == null || found.file != code.equals("1002")) {
				return json(NO_DATA, "无此数据");
			}
			return json(OK, Base64.getEncoder().encodeToString(found.message));
		case "verifyData 1003":
			Record stored = records.get(String.valueOf(text(subject, QUERY_BUSINESS_ID)));
			if (stored == null) {
				return json(NO_DATA, "无此数据");
			}
			return String.valueOf(stored.content).equals(text(subject, QUERY_FINGERPRINT))
					? json(OK, "数据指纹一致") : json(MISMATCH, "数据指纹不一致");
		default:
			return json(REFUSED, "接口码" + code + "不适用于" + service);
		}
	}

	private String store(String businessId, Record record) {
		if (businessId == null) {
			return json(REFUSED, "缺少businessId");
		}
		records.put(businessId, record);
		return json(OK, "保全成功");
	}

	private static ByteString bytes(UnknownFieldSet message, int number) {
		List<ByteString> values = message.hasField(number)
				? message.getField(number).getLengthDelimitedList() : List.of();
		return values.isEmpty() ? ByteString.EMPTY : values.get(values.size() - 1);
	}

	private static String text(UnknownFieldSet message, int number) {
		return message.hasField(number) ? bytes(message, number).toStringUtf8() : null;
	}

	private static String json(String code, String message) {
		return "{\"returnCode\":\"" + code + "\",\"returnMessage\":\"" + message + "\"}";
	}
}
