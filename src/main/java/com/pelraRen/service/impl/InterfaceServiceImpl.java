/*
 * Sends each service request to the given URL and parses the reply text as a JSONObject. The
 * protobuf methods serialize their message with toByteArray and go through post, which lets its
 * exceptions propagate unchanged. The signing methods send JSON text through httpPost.
 */
package com.pelraRen.service.impl;

import com.google.protobuf.MessageLite;
import com.pelraRen.model.DataSecurityProto;
import com.pelraRen.model.FileSecurityProto;
import com.pelraRen.model.QueryDataProto;
import com.pelraRen.service.InterfaceServiceI;
import com.pelraRen.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class InterfaceServiceImpl implements InterfaceServiceI {

	@Override
	public JSONObject DataSecurityProtoService(String url, DataSecurityProto.DataSecurity dataSecurity) throws Exception {
		return post(url, dataSecurity);
	}

	@Override
	public JSONObject FileSecurityProto(String url, FileSecurityProto.FileSecurity fileSecurity) throws Exception {
		return post(url, fileSecurity);
	}

	@Override
	public JSONObject QueryDataProto(String url, QueryDataProto.QueryData queryData) throws Exception {
		return post(url, queryData);
	}

	@Override
	public JSONObject VerifyDataProto(String url, QueryDataProto.QueryData queryData) throws Exception {
		return post(url, queryData);
	}

	@Override
	public JSONObject ceshi(String url, DataSecurityProto.DataSecurity dataSecurity) throws Exception {
		return post(url, dataSecurity);
	}

	@Override
	public JSONObject getSignContent(String url, String appNo, String idcard) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("appNo", appNo);
		json.put("idcard", idcard);
		return httpPost(url, json);
	}

	@Override
	public JSONObject saveSignature(String url, JSONObject json) throws JSONException {
		return httpPost(url, json);
	}

	/** JSON 报文提交，应答解析为 JSON；连接失败时 HttpUtil 应答 9999 */
	private static JSONObject httpPost(String url, JSONObject json) throws JSONException {
		// Any failure other than a JSONException is wrapped in a JSONException that carries the
		// original exception's text. Callers of getSignContent and saveSignature therefore only
		// have to handle JSONException, and parse errors are rethrown as they are.
		try {
			return new JSONObject(HttpUtil.httpPost(url, json.toString()));
		} catch (JSONException e) {
			throw e;
		} catch (Exception e) {
			throw new JSONException(e.toString());
		}
	}

	/** 报文序列化后提交，应答解析为 JSON */
	private static JSONObject post(String url, MessageLite message) throws Exception {
		// Posts the raw serialized bytes. A reply that is not JSON text makes the JSONObject
		// constructor throw.
		return new JSONObject(HttpUtil.post(url, message.toByteArray()));
	}
}
