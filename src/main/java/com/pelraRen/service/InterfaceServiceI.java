package com.pelraRen.service;

import com.pelraRen.model.DataSecurityProto;
import com.pelraRen.model.FileSecurityProto;
import com.pelraRen.model.QueryDataProto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据保全服务接口：每个方法把 protobuf 报文提交到 url，返回服务端的 JSON 应答（returnCode、returnMessage）。
 */
public interface InterfaceServiceI {

	/** 数据保全（接口码 0001） */
	JSONObject DataSecurityProtoService(String url, DataSecurityProto.DataSecurity dataSecurity) throws Exception;

	/** 电子文档保全（接口码 0002） */
	JSONObject FileSecurityProto(String url, FileSecurityProto.FileSecurity fileSecurity) throws Exception;

	/** 获取保全数据（接口码 1001 数据、1002 文档） */
	JSONObject QueryDataProto(String url, QueryDataProto.QueryData queryData) throws Exception;

	/** 数据指纹验证（接口码 1003） */
	JSONObject VerifyDataProto(String url, QueryDataProto.QueryData queryData) throws Exception;

	/** 测试接口（接口码 0001） */
	JSONObject ceshi(String url, DataSecurityProto.DataSecurity dataSecurity) throws Exception;

	/** 签名服务：取申请单 appNo 的待签文档，应答 signSize 与 signJson0…（每个为 {attachId, signSources} 的 JSON 文本） */
	JSONObject getSignContent(String url, String appNo, String idcard) throws JSONException;

	/** 签名服务：提交签名（appNo、signerCertID、signSize、signCert、signJson0…） */
	JSONObject saveSignature(String url, JSONObject json) throws JSONException;
}
