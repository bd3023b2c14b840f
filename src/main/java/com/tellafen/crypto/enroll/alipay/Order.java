/*
 * Collects trade fields and renders them as one order string for signing.
 */
package com.tellafen.crypto.enroll.alipay;

/**
 * 支付宝订单：签名前的订单信息，k="v" 以 & 连接
 */
public class Order {

	// 商户的合作者身份与收款账号
	private static final String PARTNER = "YOUR_PARTNER";
	private static final String SELLER = "YOUR_SELLER";

	private String notifyUrl;
	private String outTradeNo;
	private String subject;
	private String body;
	private String totalFee;

	/**
	 * @param onlineUrl 在线办证地址，支付结果通知到其 alipayCallBack.action
	 */
	public Order(String onlineUrl) {
		// The notify address is formed by plain concatenation, so an onlineUrl ending in a slash
		// yields a double slash before alipayCallBack.action.
		this.notifyUrl = onlineUrl + "/alipayCallBack.action";
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setTotalFee(String totalFee) {
		this.totalFee = totalFee;
	}

	/**
	 * Fields appear in a fixed order; a field never set prints as null inside its quotes.
	 */
	public String getOrderInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(PARTNER).append("\"");
		sb.append("&seller=\"").append(SELLER).append("\"");
		sb.append("&out_trade_no=\"").append(outTradeNo).append("\"");
		sb.append("&subject=\"").append(subject).append("\"");
		// Values go in as-is with no escaping, so a quote or ampersand inside a value becomes part
		// of the string's structure.
		sb.append("&body=\"").append(body).append("\"");
		sb.append("&total_fee=\"").append(totalFee).append("\"");
		sb.append("&notify_url=\"").append(notifyUrl).append("\"");
		return sb.toString();
	}
}
