/*
 * Exercises ClientTestDemo and InterfaceServiceImpl against a PreservationServer that is started
 * on a free loopback port before each test and stopped after it. The data and query helpers build
 * DataSecurity, FileSecurity and QueryData protobuf messages. Each reply is a JSONObject, and the
 * tests compare its returnCode: 0000 on success, 0001 for a fingerprint mismatch, 9998 for a
 * record not found, 9997 for a wrong interface code or mac key, and 9999 when the server is
 * unreachable. A stored record comes back in returnMessage as Base64 of the serialized message.
 * The demo methods reach the server through the JVM's HTTP proxy properties, so their own URLs
 * stay unchanged.
 */
package com.pelraRen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelraRen.model.DataSecurityProto.DataSecurity;
import com.pelraRen.model.FileSecurityProto.FileSecurity;
import com.pelraRen.model.QueryDataProto.QueryData;
import com.pelraRen.service.InterfaceServiceI;
import com.pelraRen.service.impl.InterfaceServiceImpl;
import com.pelraRen.util.FileUitl;
import com.pelraRen.util.StringUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.preservation.PreservationServer;

/** The demo and InterfaceServiceImpl against the preservation stand-in (stubs/) on a free loopback port. */
public class ClientTestDemoTest {

	/**
	 * Lets a demo method that throws checked exceptions be passed to runThroughProxy as a lambda
	 * or method reference.
	 */
	private interface Demo {
		void run() throws Exception;
	}

	private final InterfaceServiceI service = new InterfaceServiceImpl();
	private HttpServer server;
	private String base;

	@Before
	public void startStandIn() throws Exception {
		// Port 0 asks for any free port. Every request below carries this mac key and app id, and
		// a request with another mac key is refused with 9997.
		server = PreservationServer.start(0, "YOUR_MAC_KEY", "YOUR_APP_ID");
		// base ends in a slash, so each call only appends the endpoint name, as in base +
		// "queryData".
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/preservation/appService/";
	}

	@After
	public void stopStandIn() {
		server.stop(0);
	}

	@Test
	public void mainStoresTheSealRecordThroughTheProxySetting() throws Exception {
		// main gets no arguments; only its printed output is checked for a success reply.
		String out = runThroughProxy(() -> ClientTestDemo.main(new String[0]));
		assertTrue(out, out.contains("{\"returnCode\":\"0000\""));
	}

	@Test
	public void queryDemoDecodesTheStoredRecord() throws Exception {
		// The record is stored directly through the service first, so the query demo has business
		// id 64764151 to find.
		service.DataSecurityProtoService(base + "dataSecurity", data("64764151", "sample"));
		String out = runThroughProxy(ClientTestDemo::getDataSecurityDemo);
		assertTrue(out, out.contains("businessId: \"64764151\"") && out.contains("sourcedata: \"sample\""));
	}

	@Test
	public void dataRecordRoundTripAndFingerprint() throws Exception {
		String businessId = StringUtil.getRandomCode(8, 0);
		// The regex requires getRandomCode(8, 0) to yield exactly eight decimal digits.
		assertTrue(businessId, businessId.matches("\\d{8}"));
		DataSecurity sent = data(businessId, "测试");
		assertEquals("0000", service.DataSecurityProtoService(base + "dataSecurity", sent).getString("returnCode"));
		JSONObject reply = service.QueryDataProto(base + "queryData", query("1001", businessId, null));
		// A 1001 query puts the stored DataSecurity in returnMessage, serialized and
		// Base64-encoded. Decoding and parsing it must give a message equal to the one sent.
		assertEquals(sent, DataSecurity.parseFrom(Base64.getDecoder().decode(reply.getString("returnMessage"))));
		// 1002 is the query that fetches file records, as in fileRecordRoundTrip, so a data record
		// is not found that way and 9998 comes back.
		assertEquals("9998", code(service.QueryDataProto(base + "queryData", query("1002", businessId, null))));
		// 1003 checks a fingerprint against the stored source data: the exact text gives 0000, and
		// the same text with one extra character gives 0001.
		assertEquals("0000", code(service.VerifyDataProto(base + "verifyData", query("1003", businessId, "测试"))));
		assertEquals("0001", code(service.VerifyDataProto(base + "verifyData", query("1003", businessId, "测试!"))));
		// ceshi posts to the dataSecuritycs endpoint and must also answer 0000.
		assertEquals("0000", code(service.ceshi(base + "dataSecuritycs", data("1", "x"))));
	}

	@Test
	public void fileRecordRoundTrip() throws Exception {
		byte[] content = new byte[3000];
		// A fixed seed yields the same 3000 bytes on every run, so a failure can be reproduced.
		new Random(7).nextBytes(content);
		File file = File.createTempFile("doc", ".doc");
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		// File records use interface code 0002 and carry the file as the Base64 text returned by
		// FileUitl.encodeBase64File.
		FileSecurity sent = FileSecurity.newBuilder().setInterfaceCode("0002").setMackey("YOUR_MAC_KEY").setAppId("YOUR_APP_ID")
				.setFileSubject(FileSecurity.FileSubject.newBuilder().setBusinessId("42").setFileType("doc")
						.setFileData(FileUitl.encodeBase64File(file.getPath())))
				.build();
		assertEquals("0000", code(service.FileSecurityProto(base + "fileSecurity", sent)));
		JSONObject reply = service.QueryDataProto(base + "queryData", query("1002", "42", null));
		FileSecurity stored = FileSecurity.parseFrom(Base64.getDecoder().decode(reply.getString("returnMessage")));
		assertEquals(sent, stored);
		// Besides message equality, the Base64 inside the stored record must decode back to the
		// original bytes.
		assertArrayEquals(content, Base64.getDecoder().decode(stored.getFileSubject().getFileData()));
	}

	@Test
	public void unknownRecordsAndRefusals() throws Exception {
		// Business id 00000000 was never stored, so both the fetch and the fingerprint check
		// report 9998.
		assertEquals("9998", code(service.QueryDataProto(base + "queryData", query("1001", "00000000", null))));
		assertEquals("9998", code(service.VerifyDataProto(base + "verifyData", query("1003", "00000000", "x"))));
		// Verifying with interface code 1001 instead of 1003 is refused with 9997. So is a store
		// whose mac key differs from the one the server was started with.
		assertEquals("9997", code(service.VerifyDataProto(base + "verifyData", query("1001", "00000000", "x"))));
		assertEquals("9997", code(service.DataSecurityProtoService(base + "dataSecurity",
				data("1", "x").toBuilder().setMackey("other").build())));
		// With the server stopped the connection fails, and the service is expected to report 9999
		// in a reply rather than throw.
		server.stop(0);
		assertEquals("9999", code(service.QueryDataProto(base + "queryData", query("1001", "1", null))));
	}

	@Test
	public void queryDataDescriptorAndText() {
		QueryData query = query("1003", "7", "fp");
		// Checks the generated descriptor's full name and the text format of the nested subject,
		// then reads dataFingerPrint by reflection through its field descriptor.
		assertEquals("com.pelraRen.model.QueryData", QueryData.getDescriptor().getFullName());
		assertTrue(query.toString(), query.toString().contains("querySubject {\n  businessId: \"7\""));
		QueryData.QuerySubject subject = query.getQuerySubject();
		assertEquals("fp", subject.getField(QueryData.QuerySubject.getDescriptor().findFieldByName("dataFingerPrint")));
	}

	private static DataSecurity data(String businessId, String sourcedata) {
		// Interface code 0001 marks a data record; the credentials match those the server was
		// started with.
		return DataSecurity.newBuilder().setInterfaceCode("0001").setMackey("YOUR_MAC_KEY").setAppId("YOUR_APP_ID")
				.setDataSubject(DataSecurity.DataSubject.newBuilder().setBusinessId(businessId).setSourcedata(sourcedata))
				.build();
	}

	private static QueryData query(String interfaceCode, String businessId, String fingerPrint) {
		QueryData.QuerySubject.Builder subject = QueryData.QuerySubject.newBuilder().setBusinessId(businessId);
		// A null fingerprint leaves the field unset, so fetch calls carry only the business id.
		if (fingerPrint != null) {
			subject.setDataFingerPrint(fingerPrint);
		}
		return QueryData.newBuilder().setInterfaceCode(interfaceCode).setMackey("YOUR_MAC_KEY").setAppId("YOUR_APP_ID")
				.setQuerySubject(subject).build();
	}

	private static String code(JSONObject reply) throws Exception {
		// getString throws if the reply has no returnCode key, which fails the test instead of
		// comparing null.
		return reply.getString("returnCode");
	}

	/** Runs a demo with every HTTP request sent to the stand-in as proxy (the demo's own hosts stay as written); returns what it printed. */
	private String runThroughProxy(Demo demo) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The standard http.proxy* properties send plain-HTTP connections through the server on
		// this port. An empty nonProxyHosts means no host bypasses the proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		// Output is captured with autoflush and as UTF-8, so the decode at the end reads non-ASCII
		// text back correctly.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			demo.run();
		} finally {
			// Restored in finally, so a failing demo does not leave System.out redirected or the
			// proxy properties set for later tests.
			System.setOut(out);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
		return printed.toString(StandardCharsets.UTF_8);
	}
}
