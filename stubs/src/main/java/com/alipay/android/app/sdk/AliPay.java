/*
 * Stand-in for the Alipay mobile SDK's payment entry (com.alipay.android.app.sdk.AliPay). A payment
 * service can't be had here: every order ends unpaid, answered as the user cancelling (6001).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	public AliPay(Activity activity, Handler handler) {
	}

	/** Takes the signed order string and answers in the SDK's result format: always unpaid. */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户中途取消支付操作};result={}";
	}
}
