package com.tellafen.crypto.enroll.server.request;

/**
 * 业务类型：受理号以其代码开头
 */
public interface BusinessType {
	//解锁
	String doUnlock = "00";
	//新办
	String doNew = "04";
	//延期
	String doPostpone = "05";
	//补办
	String doRegain = "06";
	//续费
	String doReNew = "07";
}
