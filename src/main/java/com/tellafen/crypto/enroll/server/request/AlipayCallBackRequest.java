package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 支付宝通知的字段，原样作为 UTF-8 文本项提交
 */
public class AlipayCallBackRequest implements MultipartForm {
	private static final Charset Encoding = Charset.forName("UTF-8");

	private Map<String, String> fields = new LinkedHashMap<String, String>();

	public void addField(String name, String value) {
		fields.put(name, value);
	}

	@Override
	public MultipartEntity getForm() throws HttpException, UnsupportedEncodingException {
		MultipartEntity form = new MultipartEntity();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			form.addPart(field.getKey(), new StringBody(field.getValue(), Encoding));
		}
		return form;
	}
}
