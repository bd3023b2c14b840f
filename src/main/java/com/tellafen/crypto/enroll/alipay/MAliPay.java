/*
 * Pays for a certificate service order through the AliPay SDK. It builds an order from an
 * acceptance number and fees, signs the order text with RSA and hands it to the SDK. The returned
 * text becomes a Result, whose parse throws on any non-success status.
 */
package com.tellafen.crypto.enroll.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.alipay.android.app.sdk.AliPay;
import com.tellafen.crypto.enroll.OnlineException;

import java.net.URLEncoder;

public class MAliPay {

	private Activity mContext;
	private Handler mHandler;

	public MAliPay(Context context, Handler handler) {
		// The context must be an Activity, or this cast throws ClassCastException.
		mContext = (Activity) context;

		mHandler = handler;
	}

	public Result pay(String onlineUrl, String acceptNo, float serviceFee, float mediumFee) throws ResultDataParseException, OnlineException {

		AliPay aliPay = new AliPay(mContext, mHandler);

		Order order = new Order(onlineUrl);
		order.setOutTradeNo(acceptNo);
		order.setSubject(getSubject(acceptNo));
		order.setBody(getBody(acceptNo, serviceFee));
		// The total is the float sum of both fees, e.g. 10.0 and 2.5 give "12.5".
		order.setTotalFee(String.valueOf(serviceFee + mediumFee));

		String info = order.getOrderInfo();

		String sign = RSA.sign(info, "YOUR_RSA_PRIVATE_KEY");
		// The signature is URL-encoded, then appended after the order fields together with a
		// quoted sign_type field.
		sign = URLEncoder.encode(sign);
		info += "&sign=\"" + sign + "\"&sign_type=\"RSA\"";

		// start the pay.
		String payResult = aliPay.pay(info);

		return Result.parse(payResult);
	}

	public String getSubject(String acceptNo) throws OnlineException {
		String subject;
		// The first two characters of the acceptance number select the business type: 04 new, 05
		// renewal, 06 reissue, 00 unlock. Anything else throws OnlineException.
		String type = acceptNo.substring(0, 2);
		if ("04".equals(type)) {
			subject = "新办证书";
		} else if ("05".equals(type)) {
			subject = "延期证书";
		} else if ("06".equals(type)) {
			subject = "补办证书";
		} else if ("00".equals(type)) {
			subject = "解锁证书";
		} else {
			OnlineException exception = new OnlineException();
			exception.setDetailMessage("业务类型不正确！");
			throw exception;
		}
		return subject;
	}

	public String getBody(String acceptNo, float serviceFee) throws OnlineException {
		StringBuilder buffer = new StringBuilder();
		// Produces the subject followed by the service-fee label, the fee and the yuan unit; an
		// unknown business type throws just as in getSubject.
		buffer.append(getSubject(acceptNo)).append("证书服务费用：").append(serviceFee).append("元");
		return buffer.toString();
	}

}
