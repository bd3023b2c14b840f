/*
 * Supplies the multipart form for the Alipay notification request.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 支付宝通知：以 multipart 表单提交（字段未定，尚无调用者设置）
 */
public class AlipayCallBackRequest implements MultipartForm {

	@Override
	public MultipartEntity getForm() throws HttpException, UnsupportedEncodingException {
		// A new entity is built on each call and nothing is added to it, so the form has no parts.
		return new MultipartEntity();
	}
}
