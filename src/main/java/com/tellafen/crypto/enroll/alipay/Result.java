/*
 * Turns the raw text returned by the AliPay SDK into a Result. It strips the braces, reads the
 * status code and accepts only code 9000, then verifies the RSA signature of the result part with
 * an embedded public key. After that it copies body, subject and success from the result part.
 * Every failure surfaces as ResultDataParseException, carrying either the mapped status message or
 * the underlying error's text.
 */
package com.tellafen.crypto.enroll.alipay;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {

	/**
	 * Maps known status codes to user-facing messages. Only 9000 counts as success, and any code
	 * not listed is reported as an unknown error.
	 */
	private static final Map<String, String> sResultStatus = new HashMap<String, String>();
	static {
		sResultStatus.put("9000", "操作成功");// 订单支付成功
		sResultStatus.put("4000", "系统异常");// 订单支付失败
		sResultStatus.put("4001", "数据格式不正确");// 订单支付失败
		sResultStatus.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");// 订单支付失败
		sResultStatus.put("4004", "该用户已解除绑定");// 订单支付失败
		sResultStatus.put("4005", "绑定失败或没有绑定");// 订单支付失败
		sResultStatus.put("4006", "订单支付失败");// 订单支付失败
		sResultStatus.put("4010", "重新绑定账户");// 订单支付失败
		sResultStatus.put("6000", "支付服务正在进行升级操作");
		sResultStatus.put("6001", "用户中途取消支付操作");

		sResultStatus.put("7001", "网页支付失败");
	}

	private String subject;

	private String body;

	private boolean success;

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public static Result parse(String rawResult) throws ResultDataParseException {
		try {
			Result result = new Result();
			if (rawResult == null) {
				ResultDataParseException exception = new ResultDataParseException("订单支付失败");
				throw exception;
			}

			// 去除{}
			String src = rawResult.replace("{", "");
			src = src.replace("}", "");

			// After brace removal, "resultStatus={9000};memo={};result={...}" becomes
			// "resultStatus=9000;memo=;result=...", so the text between the two tags yields
			// "9000".
			String resultStatusCode = result.getContent(src, "resultStatus=", ";memo");
			if (!sResultStatus.containsKey(resultStatusCode))
				throw new ResultDataParseException("出现未知错误");

			if ("操作成功".equals(sResultStatus.get(resultStatusCode))) {
				JSONObject json = result.checkSign(result.getContent(src, "result=", null));
				result.setBody(json.getString("body"));
				result.setSubject(json.getString("subject"));
				result.setSuccess(Boolean.parseBoolean(json.getString("success")));
			} else {
				throw new ResultDataParseException(sResultStatus.get(resultStatusCode));
			}
			return result;
		} catch (ResultDataParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResultDataParseException(e.getMessage());
		}

	}

	/**
	 * The signed content is everything before "&sign_type=", with its quotes intact, while the
	 * sign and sign_type values come from the parsed fields. A non-RSA type or a failed check
	 * throws.
	 */
	private JSONObject checkSign(String result) throws ResultDataParseException {
		try {
			JSONObject json = string2JSON(result, "&");

			int pos = result.indexOf("&sign_type=");
			String signContent = result.substring(0, pos);

			String signType = json.getString("sign_type");
			signType = signType.replace("\"", "");

			String sign = json.getString("sign");
			sign = sign.replace("\"", "");

			if (!signType.equalsIgnoreCase("RSA")) {
				throw new ResultDataParseException("签名算法错误");
			}

			boolean result1 = RSA.doCheck(signContent, sign, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB");
			if (!result1) {
				throw new ResultDataParseException("验签失败");
			}
			return json;

		} catch (JSONException e) {
			throw new ResultDataParseException(e.getMessage());
		}
	}

	/**
	 * Splits on the separator and takes each piece's key as the text before its first "=". The
	 * value is the rest with quotes removed, so sign="ab==" stores ab==, and a piece without "="
	 * fails and is wrapped.
	 */
	private JSONObject string2JSON(String src, String split) throws ResultDataParseException {
		JSONObject json = new JSONObject();
		try {
			String[] arr = src.split(split);
			for (int i = 0; i < arr.length; i++) {
				String[] arrKey = arr[i].split("=");
				// 值中可能含有"="（如BASE64），因此按键名长度截取，并去掉两端的引号
				json.put(arrKey[0], arr[i].substring(arrKey[0].length() + 1).replace("\"", ""));
			}
			return json;
		} catch (Exception e) {
			throw new ResultDataParseException(e);
		}
	}

	/**
	 * Returns the text after the first startTag up to the first endTag, or to the end when endTag
	 * is null.
	 */
	private String getContent(String src, String startTag, String endTag) {
		int start = src.indexOf(startTag);
		start += startTag.length();
		String content;
		if (endTag != null) {
			int end = src.indexOf(endTag);
			content = src.substring(start, end);
		} else {
			content = src.substring(start);
		}
		return content;
	}

}
