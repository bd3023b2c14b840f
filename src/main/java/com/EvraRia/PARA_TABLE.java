package com.EvraRia;

/**
 * 模块参数表，由 NETLH_E.CmdReadParaTable 填写。
 */
public class PARA_TABLE {
	public int dwFingerNum;        // 指纹库大小
	public String cproductModel;   // 产品型号
	public String cSWVersion;      // 软件版本
	public String cManuFacture;    // 生产厂商
}
